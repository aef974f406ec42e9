package dorrarix.appstats.helper;

import static org.junit.Assert.assertNotNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowLog;

import dorrarix.appstats.Screens;
import dorrarix.appstats.model.App;
import dorrarix.appstats.test.PlayStoreTest;

/**
 * PlayStoreTest's details and rating checks, which read https store pages with a plain
 * DefaultHttpClient, as on a device whose trust store holds the store's certificate (surefire's
 * javax.net.ssl.trustStore is the replacement server's keystore).
 */
@RunWith(PlayStoreChecksTest.HttpClientRunner.class)
public class PlayStoreChecksTest {

    /**
     * The device's legacy org.apache.http is Apache HttpClient whole; android-all holds only a few of
     * its classes, which don't fit the served httpclient 4.5, so these come from httpclient alone.
     */
    public static class HttpClientRunner extends RobolectricTestRunner {
        public HttpClientRunner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // The class named too keeps this sandbox apart from the other tests' (Robolectric shares a
            // sandbox between configurations that differ in packages only).
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http")
                    .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
                    .build();
        }
    }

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
