/*
 * Switches a flash light by reflection on a service object held by the system vibrator: the
 * vibrator's declared "$service" field is read once and cached, then its getFlashlightEnabled and
 * setFlashlightEnabled methods are called. isSupported probes by switching on, reading the state
 * back and switching off. Any failure is logged and read as off.
 */
package dorrarix.android.flashlight;

import android.content.Context;
import android.os.Vibrator;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * FlashLight controlled through the hidden service behind the vibrator. No Camera required
 *
 */

public class Moto21FlashLight implements IFlashLight {

    protected Context   mContext;
    /**
     * Cached service; stays null if the lookup fails, so each later call tries again.
     */
    protected Object    mService;
    
    public Moto21FlashLight(Context context) {
        mContext = context;
    }
    
    @Override
    public boolean isSupported() {
        boolean result;
        setOn(true);
        result = isOn();
        setOn(false);
        return result;
    }

    protected Object getFlashlightService(final Context context) throws Exception {
        if (mService == null) {
            try {
                Vibrator vibrator = (Vibrator) context.getSystemService("vibrator");
                // getDeclaredField searches only the vibrator's own runtime class, not its
                // superclasses.
                Field serviceField = Class.forName(vibrator.getClass().getName())
                        .getDeclaredField("$service");
                serviceField.setAccessible(true);
                mService = serviceField.get(vibrator);
            }
            catch (Exception e) {
                ExceptionLogger.log(e);
            }
        }
        return mService;
    }

    @Override
    public boolean isOn() {
        boolean result = false;
        try {
            Object service = getFlashlightService(mContext);
            // A null service throws NullPointerException here, which is caught below, so the
            // result stays false.
            Method flashlightEnabled = service.getClass().getMethod("getFlashlightEnabled");
            Boolean res = (Boolean) flashlightEnabled.invoke(service);
            result = res.booleanValue();
        }
        catch (Exception e) {
            L.e("cannot get flashlight state");
            ExceptionLogger.log(e);
        }
        return result;
    }

    @Override
    public boolean toggle() {
        boolean result = false;
        // Reads the current state from the service first, so the result follows the hardware
        // rather than a stored flag.
        if (isOn()) {
            setOn(false);
        }
        else {
            setOn(true);
            result = true;
        }
        return result;
    }
    
    protected void setOn(boolean on) {
        try {
            Object service = getFlashlightService(mContext);
            Method flashlightEnabled = service.getClass().getMethod("setFlashlightEnabled", Boolean.TYPE);
            // The boolean is autoboxed, which reflection accepts for the Boolean.TYPE parameter.
            flashlightEnabled.invoke(service, on);
        }
        catch (Exception e) {
            L.e("cannot enable flashlight");
            ExceptionLogger.log(e);
        }
    }

}
