/*
 * Runs TorchActivity under Robolectric. It saves a date format, gives the camera a torch flash
 * mode, builds the activity and taps its button. It then checks the date shown, the button text,
 * the flash mode and the reminder alarm.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.hardware.Camera;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import dorrarix.HttpClientRunner;
import dorrarix.appstats.Screens;
import dorrarix.util.PrefsUtil;

/** Runs the library's example: the user opens the torch screen and taps its button. */
@RunWith(HttpClientRunner.class)
public class TorchActivityTest {

    @Test
    public void showsTheDateSwitchesTheTorchAndSetsTheReminder() {
        Context context = RuntimeEnvironment.getApplication();
        PrefsUtil.saveDateDisplayType(context, "yyyy-MM-dd");
        // Torch support has to be in the camera parameters before the activity is built, so the
        // torch lookup in onCreate finds it.
        Camera camera = Camera.open();
        Camera.Parameters flash = camera.getParameters();
        shadowOf(flash).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        flash.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.release();

        // setup() drives the activity through its lifecycle, so onCreate has set the date text,
        // the button and the alarm.
        TorchActivity torch = Robolectric.buildActivity(TorchActivity.class).setup().get();
        View screen = torch.getWindow().getDecorView();

        // The expected text uses the same pattern saved above, for today's date.
        assertNotNull(Screens.findText(screen, new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
        Screens.findText(screen, "Switch on").performClick();
        assertNotNull(Screens.findText(screen, "Switch off"));
        // The flash mode is read from the parameters object set up above.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flash.getFlashMode());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        assertEquals(TorchActivity.SWITCH_OFF_REMINDER,
                shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getAction());
        System.out.println("Example screen: " + String.join(" | ", Screens.visibleText(screen)));
    }
}
