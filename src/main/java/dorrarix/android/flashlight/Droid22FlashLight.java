package dorrarix.android.flashlight;

import android.hardware.Camera;

import dorrarix.util.ExceptionLogger;

import java.util.List;

/**
 * FlashLight of the Motorola Droid models on Android 2.2: FroyoFlashLight's torch flash mode, set
 * without starting a preview
 *
 */
public class Droid22FlashLight extends FroyoFlashLight
{

    /**
     * Detect if the camera lists the torch flash mode
     * 
     * @return true if supported
     */
    @Override
    public boolean isSupported()
    {
        boolean result = false;
        Camera camera = null;
        try
        {
            camera = Camera.open();
            List<String> modes = camera.getParameters().getSupportedFlashModes();
            result = modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
        }
        catch (Exception e)
        {
            ExceptionLogger.log(e);
        }
        finally
        {
            if (camera != null)
                camera.release();
        }
        return result;
    }

    /**
     * Turn flash light on. The camera stays open while the torch is on.
     * 
     * @return Success if turned on
     */
    @Override
    protected boolean flashOn()
    {
        boolean result = false;
        try
        {
            if (mCamera == null)
                mCamera = Camera.open();

            Camera.Parameters p = mCamera.getParameters();
            p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(p);
            result = true;
        }
        catch (Exception e)
        {
            ExceptionLogger.log(e);
            if (mCamera != null)
            {
                mCamera.release();
                mCamera = null;
            }
        }
        return result;
    }

    /**
     * Turn flash light off and release the camera
     */
    @Override
    protected void flashOff()
    {
        if (mCamera != null)
        {
            try
            {
                Camera.Parameters p = mCamera.getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(p);
            }
            catch (Exception e)
            {
                ExceptionLogger.log(e);
            }
            mCamera.release();
            mCamera = null;
        }
    }
}
