package dorrarix.android.flashlight;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

/**
 * FlashLight controlled through the brightness file of the flashlight LED
 *
 */
public class HtcFlashLight implements IFlashLight
{
    
    private static final String  PATH = "/sys/devices/platform/flashlight.0/leds/flashlight/brightness";
    private static final String  ON   = "126";
    private static final String  OFF  = "0";

    private File mFile;
    
    public HtcFlashLight()
    {
        mFile = new File(PATH);
    }

    /**
     * Detect if the device has a flash light via the existence of a special file
     * 
     * @return true if supported
     */
    @Override 
    public boolean isSupported()
    {
        // Writes on, reads back, then writes off, so the light flashes briefly. Support means the
        // read-back value was non-empty and not "0".
        boolean result = mFile.exists();
        if (result)
        {
            setOn(true);
            result = isOn();
            setOn(false);
        }
        return result;
    }

    /**
     * Toggle the flash light on/off
     * Writes a value into a special file
     * 
     * @return true if the light is switched on
     */
    @Override
    public boolean toggle()
    {
        boolean result = false;
        // State comes from the file, not a cached flag, so changes made elsewhere are seen.
        if (isOn())
        {
            setOn(false);
        }
        else
        {
            setOn(true);
            result = true;
        }
        return result;
    }

    /**
     * Is the flash light switched on?
     * 
     * @return the flash light state
     */
    @Override
    public boolean isOn()
    {
        boolean result = false;
        String value = readValue();
        if (value != null)
        {
            // An unreadable or empty file counts as off. Any value other than "0", such as "126",
            // counts as on.
            if (!(value.length() == 0))
                result = !OFF.equals(value);
        }
        return result;
    }
    
    public void setOn(boolean on)
    {
        writeValue(on ? ON : OFF);
    }

    /**
     * Read a value from the flash light file and trim all spaces
     * 
     * @return the string value of the file's content or null
     */
    private String readValue()
    {
        String result = null;
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new FileReader(mFile));
            // readLine() returns null on an empty file. The resulting exception is caught and null
            // is returned. trim() drops a trailing newline or spaces.
            result = reader.readLine().trim();
        }
        catch (Exception e)
        {
            ExceptionLogger.log(e);
            result = null;
        }
        finally
        {
            if (reader != null)
                try { reader.close(); } catch (Exception e) {}
        }
        return result;
    }

    /**
     * Write a value into the flash light file
     * 
     * @return true if writing was successful
     */
    private boolean writeValue(String value)
    {
        boolean result = false;
        FileWriter writer = null;
        try
        {
            // FileWriter replaces the file's content with just the new value.
            writer = new FileWriter(mFile);
            writer.write(value);
            L.d("set brightness: %s", value);
            result = true;
        }
        catch(Exception e)
        {
            ExceptionLogger.log(e);
            result = false;
        }
        finally
        {
            if (writer != null)
                try {  writer.close(); } catch (Exception e) {}
        }
        return result;
    }
}
