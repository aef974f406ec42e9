package dorrarix.appstats.helper;

import static org.junit.Assert.assertNotNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

import dorrarix.HttpClientRunner;
import dorrarix.appstats.Screens;
import dorrarix.appstats.model.App;
import dorrarix.appstats.test.PlayStoreTest;

/**
 * PlayStoreTest's details and rating checks, which read https store pages with a plain
 * DefaultHttpClient, as on a device whose trust store holds the store's certificate (surefire's
 * javax.net.ssl.trustStore is the replacement server's keystore).
 */
@RunWith(HttpClientRunner.class)
public class PlayStoreChecksTest {

    @Before
    public void setUp() {
        Screens.device();
    }

    @Test
    public void detailsAndRatingChecksReadTheirPages() {
        App app = new App();
        app.setPackageName("com.example.skyweather");
        PlayStoreTest.testCreateApp(app);
        PlayStoreTest.testGetRating(app);
        Screens.waitFor(() -> logged("New App : ") != null && logged("rating : ") != null);
        assertNotNull(logged("\"Sky Weather\""));
    }

    private static String logged(String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(PlayStoreTest.TAG)) {
            if (item.msg != null && item.msg.contains(start)) {
                return item.msg;
            }
        }
        return null;
    }
}
