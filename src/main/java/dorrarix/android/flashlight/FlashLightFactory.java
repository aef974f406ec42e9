package dorrarix.android.flashlight;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

/**
 * The flash light factory implements detection of flash light hardware of different
 * Android based devices.
 * It caches and persist the flash light's type for later use.
 * All implemented flash lights will be detected when not found in cache.
 * Call this static factory method to get a flash light:
 * 
 * IFlashLight led = FlashLightFactory.getFlashLight(context);
 * if (led != null)
 *     led.toggle();
 * 
 * 
 *
 */
public class FlashLightFactory {

    public static final String PREFS_NAME = "dorrarix-flashlight";
    
    /**
     * Returns the flash light of this device, or null if none is supported
     * 
     * @param context is the context in which to detect the flash light
     */
    public static IFlashLight getFlashLight(Context context) {
        // A cached type is returned without calling isSupported(). An "unsupported" entry matches
        // no suffix, so detection runs again on every call.
        IFlashLight flashlight = getFlashlight(context);
        
        if (flashlight == null) {
            // device unknown, mark for detecting...

            // detect from build
            flashlight = detectFromBuild();
            
            // detection failed, do runtime checks...
            if (flashlight == null) {
                // The bound 4 covers cases 0 to 3 of checkFlashlight. The first candidate whose
                // isSupported() is true wins, in the order HTC, Froyo, Droid22, Moto21.
                for (int i = 0; i < 4; i++) {
                    flashlight = checkFlashlight(context, i);
                    // isSupported() may briefly switch the light on and off, or open and release
                    // the camera.
                    if (flashlight != null && flashlight.isSupported())
                        break;
                    else
                        flashlight = null;
                }
            }
            
            if (flashlight == null)
                L.w("FlashLight is not supported");

            // A null result is stored as "unsupported". A storage failure is logged, and the
            // detected light is still returned.
            try {
                // Write detected value to preferences
                saveFlashlight(context, flashlight);
            }
            catch (Exception e) {
                ExceptionLogger.log(e);
            }
        }
        return flashlight;
    }

    protected static void saveFlashlight(Context context, IFlashLight value) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        // getClass().toString() yields "class " plus the full name. getFlashlight matches by
        // suffix, so the prefix and package do not matter, but a renamed class no longer matches
        // its stored entry.
        editor.putString("type", value == null ? "unsupported" : value.getClass().toString());
        editor.commit();
    }
    
    protected static IFlashLight getFlashlight(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        String flashlighttype = prefs.getString("type", null);
        IFlashLight light = null;
        if (flashlighttype != null) {
            if (flashlighttype.endsWith("HtcFlashLight")) 
                light = new HtcFlashLight();
            else if (flashlighttype.endsWith("FroyoFlashLight")) 
                light = new FroyoFlashLight();
            else if (flashlighttype.endsWith("Droid22FlashLight")) 
                light = new Droid22FlashLight(); 
            else if (flashlighttype.endsWith("Moto21FlashLight")) 
                light = new Moto21FlashLight(context); 
        }
        return light;
    }
    
    protected static IFlashLight detectFromBuild() {
        IFlashLight light = null;
        // Device and board matches are returned without any isSupported() check.
        if (Build.VERSION.SDK_INT >= 8 && ("sholes".equals(Build.DEVICE) || 
                "shadow".equals(Build.BOARD) || "droid2".equals(Build.BOARD))) 
            light = new Droid22FlashLight();  
	      else  if (Build.VERSION.SDK_INT >= 7 && ("U20a".equals(Build.DEVICE) || "E10a".equals(Build.DEVICE))) 
	          light = new FroyoFlashLight();
        return light;
    }
    
    private static IFlashLight checkFlashlight(Context context, int i) {
        // A constructor failure is logged and treated as no light, so the loop tries the next
        // index.
        switch (i) {
            case 0:
                try {
                    return new HtcFlashLight();
                }
                catch (Exception e) {
                    L.e("led not supported: %s", e);
                    ExceptionLogger.log(e);
                    return null;
                }
            case 1:
                try {
                    return new FroyoFlashLight();
                }
                catch (Exception e) {
                    L.e("led not supported: %s", e);
                    ExceptionLogger.log(e);
                    return null;
                }
            case 2:
                try {
                    return new Droid22FlashLight();
                }
                catch (Exception e) {
                    L.e("led not supported: %s", e);
                    ExceptionLogger.log(e);
                    return null;
                }
            case 3:
                try {
                    return new Moto21FlashLight(context);
                }
                catch (Exception e) {
                    L.e("led not supported: %s", e);
                    ExceptionLogger.log(e);
                    return null;
                }
            default: return null;
        }
    }

}
