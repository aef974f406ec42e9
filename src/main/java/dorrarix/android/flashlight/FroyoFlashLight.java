package dorrarix.android.flashlight;

import android.annotation.SuppressLint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;

import dorrarix.util.ExceptionLogger;

/**
 * FlashLight using the camera's torch flash mode
 *
 */
public class FroyoFlashLight implements IFlashLight
{
    
    protected Camera        mCamera;
    
    /**
     * Tracks only what this instance switched. It is not read back from the camera.
     */
    protected Boolean   mIsFlashOn = false;

    /**
     * Detect if the device has a flash light via the supported camera flash modes
     * 
     * @return true if supported
     */
    @Override
    public boolean isSupported()
    {
        boolean result = false;
        // Build.VERSION.SDK is the API level as a string. Detection requires level 8 or higher.
        int version = Integer.parseInt(Build.VERSION.SDK);
        Camera camera = null;
        try
        {
            camera = Camera.open();
            if (version >= 8 && camera.getParameters().getFlashMode() != null)
                result = true;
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
     * Toggle the flash light on/off
     * 
     * @return true if the light is switched on
     */
    @Override
    public boolean toggle()
    {
        // toggle the flash light
        if (mIsFlashOn)
        {
            flashOff();
            mIsFlashOn = false;
        }
        else
            mIsFlashOn = flashOn();
        
        return mIsFlashOn;
    }
    
    /**
     * Is the flash light switched on?
     * 
     * @return the flash light state
     */
    @Override
    public boolean isOn()
    {
        return mIsFlashOn;
    }
    
    /**
     * Turn flash light on
     * 
     * @return Success if turned on
     */
    @SuppressLint("NewApi")
    protected boolean flashOn()
    {
        boolean result = false;
        try
        {
            // The camera stays open while the torch is on and is released in flashOff(), or
            // below if switching the torch on fails.
            if (mCamera == null)
            {
                mCamera = Camera.open();
            }

            Camera.Parameters p = mCamera.getParameters();
            p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(p);
            // SurfaceTexture exists only from API 11, hence the version check and the NewApi
            // suppression.
            if (Build.VERSION.SDK_INT >= 11)
                mCamera.setPreviewTexture(new SurfaceTexture(10));
            mCamera.startPreview();
            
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
    protected void flashOff()
    {
        if (mCamera != null)
        {
            Camera.Parameters p = mCamera.getParameters();
            p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            // A failed mode change is logged, and the preview is still stopped and the camera
            // released. Nulling it makes the next flashOn() reopen it.
            try
            {
                mCamera.setParameters(p);
            }
            catch (Exception e)
            {
                ExceptionLogger.log(e);
            }
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
}
