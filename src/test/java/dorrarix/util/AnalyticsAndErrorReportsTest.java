/*
 * Tests AnalyticsUtil, ExceptionLogger and L by reading back what they write to android.util.Log
 * through Robolectric's ShadowLog. Amplitude's debug messages show logged events, entries under
 * the "Crashlytics" tag show error reports, and this class's simple name is the tag for L's lines.
 * Development mode comes from FLAG_DEBUGGABLE on the application info, so each test sets that flag
 * before calling init for the change to take effect. ExceptionLogger keeps its counts in static
 * fields, which are cleared before every test.
 */
package dorrarix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.amplitude.api.Amplitude;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import dorrarix.HttpClientRunner;
import dorrarix.appstats.Screens;
import dorrarix.errors.ErrorListeners;

/**
 * Analytics events through Amplitude, error reports through the crash-reporting stand-in (which
 * writes each report to the log under "Crashlytics"), and L's log levels. The app under test is
 * not debuggable, so it is not in development mode unless a test makes it so.
 */
@RunWith(HttpClientRunner.class)
public class AnalyticsAndErrorReportsTest {

    /**
     * Tag Amplitude's client logs under. Once a test sets Log.DEBUG, each event it logs shows up
     * here.
     */
    static final String AMPLITUDE_TAG = "com.amplitude.api.AmplitudeClient";

    /**
     * Without this reset, caps reached in one test would silence reports in the next, because the
     * counts are static.
     */
    @Before
    public void noReportsYet() {
        ExceptionLogger.mExceptionCount = 0;
        ExceptionLogger.mExceptionCountMap = null;
    }

    @Test
    public void eventsAreLoggedThroughAmplitudeOutsideDevelopmentMode() {
        Application app = Screens.device();
        AnalyticsUtil.init(app, "analytics-key");
        Amplitude.getInstance().setLogLevel(Log.DEBUG);

        AnalyticsUtil.logPromoPopupShown(7);
        AnalyticsUtil.logCheckingInButtonClicked("close");
        // Events reach the log off the test thread, hence the wait until all four are there. Each
        // call logs a general event and a specific one, in the order the expected list gives.
        Screens.waitFor(() -> amplitudeEvents().size() == 4);
        assertEquals(List.of("promoPopup-shown-7", "promoPopup-shown", "checkingInPopup-click",
                "checkingInPopup-click-close"), amplitudeEvents());
    }

    @Test
    public void inDevelopmentModeNoEventIsLogged() throws Exception {
        Application app = Screens.device();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        AnalyticsUtil.init(app, "analytics-key");
        Amplitude.getInstance().setLogLevel(Log.DEBUG);

        AnalyticsUtil.logLeftMenuClick("settings");
        // Gives any background logging time to appear, so an empty list afterwards means nothing
        // was logged.
        Thread.sleep(300);
        assertEquals(List.of(), amplitudeEvents());
    }

    @Test
    public void aSilentErrorIsReportedOnce() {
        Application app = RuntimeEnvironment.getApplication();
        ExceptionLogger.init(app);
        IllegalStateException error = new IllegalStateException("token refresh failed");

        // The silent-error path hands the same Throwable to the report, once and unwrapped.
        ErrorListeners.handleSilentException(app, error);
        assertEquals(List.of(error), reports());
    }

    @Test
    public void reportsStopAtTheCapsPerThrowSiteAndInAll() {
        ExceptionLogger.init(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 6; i++) {
            ExceptionLogger.log(thrownAt("sync", 12));
        }
        assertEquals(4, reports().size());

        for (int line = 1; line <= ExceptionLogger.MAX_NUM_EXCEPTIONS; line++) {
            ExceptionLogger.log(thrownAt("load", line));
        }
        // The expected total means all six sync calls count against MAX_NUM_EXCEPTIONS, even the
        // two that were dropped. With a cap of, say, 10: 4 sync reports plus 10 - 6 = 4 load
        // reports gives 8.
        assertEquals(4 + ExceptionLogger.MAX_NUM_EXCEPTIONS - 6, reports().size());
    }

    @Test
    public void anExceptionWhoseStackCannotBeReadIsReportedOnce() {
        ExceptionLogger.init(RuntimeEnvironment.getApplication());
        RuntimeException unreadable = new RuntimeException("unreadable stack") {
            @Override
            public StackTraceElement[] getStackTrace() {
                throw new IllegalStateException("no stack");
            }
        };
        // A stack that throws on read must neither stop the report nor cause a second one.
        ExceptionLogger.log(unreadable);
        assertEquals(List.of(unreadable), reports());
    }

    @Test
    public void nothingIsReportedWithReportsOffOrInDevelopmentMode() {
        Application app = RuntimeEnvironment.getApplication();
        PrefsUtil.setDevReportsEnable(app, false);
        ExceptionLogger.init(app);
        ExceptionLogger.log(new IllegalStateException("off"));

        PrefsUtil.setDevReportsEnable(app, true);
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // init is called again so the logger reads the changed report preference and debuggable
        // flag.
        ExceptionLogger.init(app);
        ExceptionLogger.log(new IllegalStateException("developing"));
        assertEquals(List.of(), reports());
    }

    @Test
    public void lLogsWhatTheLevelInitSetAllows() {
        Application app = RuntimeEnvironment.getApplication();
        L.init(app, "AppStats");
        // Not debuggable yet, so this debug line must not appear.
        L.d("not in development mode");

        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        L.init(app, "AppStats");
        L.d("synced %s of %s", 3, 10);
        L.e(2, "level two");
        // After re-init in development mode, L.e at level 2 is written but L.w at level 3 is not.
        L.w(3, "level three");

        List<String> logged = new ArrayList<>();
        // L tags lines with the calling class's simple name, not the "AppStats" passed to init.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(getClass().getSimpleName())) {
            logged.add(item.msg);
        }
        assertEquals(2, logged.size());
        // Debug lines are prefixed "[method:line] " and formatted with their arguments.
        assertTrue(logged.get(0), logged.get(0).matches("\\[lLogsWhatTheLevelInitSetAllows:\\d+\\] synced 3 of 10"));
        assertTrue(logged.get(1), logged.get(1).endsWith("] level two"));
    }

    private static Throwable thrownAt(String method, int line) {
        Throwable error = new IllegalStateException(method + " failed");
        // A single fixed frame makes the class, method and line of the throw site known, so
        // different line numbers give different sites.
        error.setStackTrace(new StackTraceElement[] {new StackTraceElement("dorrarix.cloudprefs.Caller", method, "Caller.java", line)});
        return error;
    }

    private static List<Throwable> reports() {
        List<Throwable> reports = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
            // Only logException writes this message. Lines from log, setString and setInt are left
            // out.
            if (item.msg.equals("Non-fatal exception")) {
                reports.add(item.throwable);
            }
        }
        return reports;
    }

    private static List<String> amplitudeEvents() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AMPLITUDE_TAG)) {
            if (item.msg.startsWith("Logged event to Amplitude: ")) {
                events.add(item.msg.substring("Logged event to Amplitude: ".length()));
            }
        }
        return events;
    }
}
