/*
 * Launches the app through its launcher intent and grants the GET_ACCOUNTS request the first
 * activity makes. It follows that activity's next intent to MainActivity, waits for the watched
 * apps from the stub backend, prints the screen's texts and saves a PNG of it. The fixed screen
 * qualifiers give the screen a known size. Native graphics mode makes drawing produce real pixels
 * for the picture.
 */
package dorrarix.appstats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;

import dorrarix.HttpClientRunner;
import dorrarix.appstats.activities.MainActivity;

/**
 * The start: the app launched the way a user launches it, from its launcher entry, to the first
 * screen of MainActivity. It prints that screen's text and saves a picture of it under target/.
 */
@RunWith(HttpClientRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppStartTest {

    @Test
    public void startsFromTheLauncherOnTheWatchedApps() throws Exception {
        // Starts the stub servers afresh and adds the test account.
        Application app = Screens.device();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launcher intent, so the test starts whichever activity the
        // manifest marks as the launcher.
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        assertEquals(Manifest.permission.GET_ACCOUNTS, asked.requestedPermissions[0]);
        // Grants the permission, then delivers the answer the system dialog would give when the
        // user accepts.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // Once the first activity finishes, the activity it started next can be read from its
        // shadow.
        Screens.waitFor(() -> splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        View screen = main.getWindow().getDecorView();
        // Waits for the list loaded from the backend, not just for the layout.
        Screens.waitFor(screen, () -> Screens.findText(screen, "Garden Solitaire Plus") != null);

        List<String> text = Screens.visibleText(screen);
        System.out.println("Screen shown: " + String.join(" | ", text));
        File png = Screens.savePng(screen, "start-screen");
        System.out.println("Picture: " + png.getAbsolutePath());
        // The watched-apps heading comes from the app's resources, so it is compared in whatever
        // language they give.
        assertTrue(text.contains(app.getString(com.appstats.android.R.string.watched_apps)));
        assertNotNull(Screens.findText(screen, "Sky Weather"));
        assertNotNull(Screens.findText(screen, "Sky Weather Pro"));
    }
}
