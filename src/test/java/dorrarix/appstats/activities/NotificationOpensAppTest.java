/*
 * Launches SplashActivity with an intent carrying SELECTED_APP_ID, as a notification's intent
 * does. It then builds MainActivity from the intent the splash starts and checks which fragment is
 * on top. setUp grants the account permission so the splash hands on without asking, and clears
 * the cached watched list. The stored app comes from AddNewAppDialogActivity, so the dashboard
 * test first adds it the way a user would.
 */
package dorrarix.appstats.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.appstats.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import dorrarix.HttpClientRunner;
import dorrarix.appstats.Screens;
import dorrarix.appstats.fragments.DashboardFragment;
import dorrarix.appstats.fragments.HomeFragment;
import dorrarix.appstats.global.AppStatsCacher;

/** Job 14: a tapped notification names its app by SELECTED_APP_ID, and the app opens on that app's dashboard. */
@RunWith(HttpClientRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class NotificationOpensAppTest {

    private Application app;

    @Before
    public void setUp() {
        app = Screens.device();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        AppStatsCacher.clearWatching(app);
    }

    /** Launches the app as the notification's intent does, and opens what the launch screen hands on to. */
    private MainActivity tapNotificationOf(int appId) {
        Intent notification = new Intent(app, SplashActivity.class).putExtra("SELECTED_APP_ID", appId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, notification).setup().get();
        Screens.waitFor(() -> splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The splash must pass the id on unchanged; 0 is the default returned when the extra is
        // missing, so a dropped id fails this check.
        assertEquals(appId, next.getIntExtra("SELECTED_APP_ID", 0));
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    @Test
    public void theNotifiedAppOpensOnItsDashboard() {
        // The user once added Rain Radar by its package name.
        Activity add = Robolectric.buildActivity(AddNewAppDialogActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.txtAppName)).setText("com.example.rainradar");
        add.findViewById(R.id.btnFind).performClick();
        // The add screen finishes with RESULT_OK after finding the package; the test waits for it
        // to finish before reading the result.
        Screens.waitFor(() -> add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        // The dashboard opens for the id in the notification, and its page must show Rain Radar.
        MainActivity main = tapNotificationOf(105);
        View screen = main.getWindow().getDecorView();
        Screens.waitFor(screen, () -> Screens.findText(screen, "Rain Radar") != null);
        assertTrue(main.getTopFragment() instanceof DashboardFragment);
        assertNotNull(Screens.findText(screen, "Tidy Tools"));

        // Back leaves the dashboard for the watched apps.
        main.onBackPressed();
        Screens.waitFor(screen, () -> Screens.findText(screen, "Garden Solitaire Plus") != null);
        assertTrue(main.getTopFragment() instanceof HomeFragment);
    }

    @Test
    public void anAppTheDeviceDoesNotHoldLeavesTheAppOnHome() {
        // This id matches no app the device holds, so MainActivity stays on HomeFragment and shows
        // the watched list.
        MainActivity main = tapNotificationOf(999);
        View screen = main.getWindow().getDecorView();
        Screens.waitFor(screen, () -> Screens.findText(screen, "Garden Solitaire Plus") != null);
        assertTrue(main.getTopFragment() instanceof HomeFragment);
    }
}
