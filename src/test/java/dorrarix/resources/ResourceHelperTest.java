package dorrarix.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A caller looking up one of its strings by the name it has, e.g. from a server or a setting. */
@RunWith(RobolectricTestRunner.class)
public class ResourceHelperTest {

    @Test
    public void findsAStringByNameAndRefusesAnUnknownName() {
        ResourceHelper resources = new ResourceHelper(RuntimeEnvironment.getApplication());

        assertEquals("AppStats", resources.getString("app_name"));
        assertThrows(IllegalArgumentException.class, () -> resources.getString("no_such_string"));
    }
}
