package dorrarix;

import static org.junit.Assert.assertSame;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A caller's application built on DorrarixAppImpl (here the app's own) hands out itself and its context. */
@RunWith(RobolectricTestRunner.class)
public class DorrarixAppImplTest {

    @Test
    public void givesTheStartedAppAndItsContext() {
        Application app = RuntimeEnvironment.getApplication();

        assertSame(app, DorrarixAppImpl.getApp());
        assertSame(app.getApplicationContext(), DorrarixAppImpl.getAppContext());
    }
}
