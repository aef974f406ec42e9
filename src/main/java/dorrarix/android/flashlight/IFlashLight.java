package dorrarix.android.flashlight;

/**
 * A device's flash light
 *
 */
public interface IFlashLight
{
    /**
     * @return true if the device has this kind of flash light
     */
    boolean isSupported();

    /**
     * Toggle the flash light on/off
     * 
     * @return true if the light is switched on
     */
    boolean toggle();

    /**
     * @return the flash light state
     */
    boolean isOn();
}
