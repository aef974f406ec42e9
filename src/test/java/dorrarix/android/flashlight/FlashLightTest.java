/*
 * Checks how FlashLightFactory picks a flashlight from the camera Robolectric provides. A camera
 * listing the torch with a flash mode set gets FroyoFlashLight, and one listing it with no flash
 * mode gets Droid22FlashLight. A device named "sholes" also gets Droid22FlashLight, and a camera
 * with no torch gets null. The pick is stored under "type" in the factory's shared preferences.
 * setUp strips the flash settings from the shared camera parameters, and tearDown restores
 * Build.DEVICE, so no test sees another's device.
 */
package dorrarix.android.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The flashlight as a caller switches it: FlashLightFactory.getFlashLight(context), then toggle()
 * and isOn(). The device's camera is Robolectric's; each test gives it the flash it needs.
 */
@RunWith(RobolectricTestRunner.class)
public class FlashLightTest {

    private Application app;
    /**
     * The real Build.DEVICE, kept so that overwriting it in a test does not leak into later tests.
     */
    private String device;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        device = Build.DEVICE;
        // The camera's parameters outlive a test in Robolectric: start each from a camera without a flash.
        Camera.Parameters parameters = cameraParameters();
        parameters.remove("flash-mode");
        parameters.remove("flash-mode-values");
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.class, "DEVICE", device);
    }

    /** The parameters the device's camera hands to whoever opens it. */
    private static Camera.Parameters cameraParameters() {
        // Opened only to read its parameters, then released right away.
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        camera.release();
        return parameters;
    }

    private static void giveCameraFlash(boolean withFlashMode) {
        // The edits go on the object cameraParameters returns and are seen by later opens, the
        // same persistence setUp's removal relies on.
        Camera.Parameters parameters = cameraParameters();
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        // Without this, the supported modes list the torch but getFlashMode returns null, the case
        // that leads to Droid22FlashLight.
        if (withFlashMode) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
    }

    private String storedType() {
        // Mode 0 is MODE_PRIVATE; "type" holds the picked class name or "unsupported".
        return app.getSharedPreferences(FlashLightFactory.PREFS_NAME, 0).getString("type", null);
    }

    @Test
    public void switchesTheCameraTorchOnAndOff() {
        giveCameraFlash(true);

        IFlashLight light = FlashLightFactory.getFlashLight(app);

        assertTrue(light instanceof FroyoFlashLight);
        // toggle returns the light's new state: true once the torch is on.
        assertTrue(light.toggle());
        assertTrue(light.isOn());
        // A fresh open shows the light wrote the torch mode into the camera's parameters.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, cameraParameters().getFlashMode());
        assertFalse(light.toggle());
        assertFalse(light.isOn());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, cameraParameters().getFlashMode());
    }

    @Test
    public void remembersItsPickWithoutCheckingTheDeviceAgain() {
        giveCameraFlash(true);
        FlashLightFactory.getFlashLight(app);
        assertTrue(storedType().endsWith("FroyoFlashLight"));

        // Without flash-mode a new probe would not give FroyoFlashLight, so getting one proves the
        // stored pick was used.
        cameraParameters().remove("flash-mode");

        assertTrue(FlashLightFactory.getFlashLight(app) instanceof FroyoFlashLight);
    }

    @Test
    public void aCameraListingTheTorchWithoutAFlashModeGetsTheDroidTorch() {
        giveCameraFlash(false);

        IFlashLight light = FlashLightFactory.getFlashLight(app);

        assertTrue(light instanceof Droid22FlashLight);
        assertTrue(light.toggle());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, cameraParameters().getFlashMode());
    }

    @Test
    public void aDroidIsKnownByItsBuildWithoutProbing() {
        // setUp left the camera without a flash, so only the device name can lead to this pick.
        ReflectionHelpers.setStaticField(Build.class, "DEVICE", "sholes");

        assertTrue(FlashLightFactory.getFlashLight(app) instanceof Droid22FlashLight);
    }

    @Test
    public void aDeviceWithoutATorchGivesNullAndIsProbedAgainNextTime() {
        assertNull(FlashLightFactory.getFlashLight(app));
        // The stored "unsupported" does not stop the factory from probing again: once the torch
        // appears, the next call finds it.
        assertEquals("unsupported", storedType());

        giveCameraFlash(true);

        assertTrue(FlashLightFactory.getFlashLight(app) instanceof FroyoFlashLight);
    }
}
