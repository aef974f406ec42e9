/*
 * Starts SplashActivity with the package's launch intent and checks both outcomes of the account
 * permission. When the permission is refused, the splash finishes without starting MainActivity.
 * When it is already granted, the splash asks for nothing and hands off to MainActivity with an
 * intent that has no extras, even though the launch intent carried one.
 */
package dorrarix.appstats.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import dorrarix.HttpClientRunner;
import dorrarix.appstats.Screens;

/** Job 1: the launch screen and the account permission it asks for. */
@RunWith(HttpClientRunner.class)
public class LaunchTest {

    @Test
    public void refusingTheAccountPermissionClosesTheApp() {
        Application app = Screens.device();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();

        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        // GET_ACCOUNTS is the first permission the splash asks for; the denial is recorded on the
        // app and then reported back under the splash's own request code.
        assertEquals(Manifest.permission.GET_ACCOUNTS, asked.requestedPermissions[0]);
        shadowOf(app).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        assertTrue(splash.isFinishing());
        // The always-true wait lets queued work run before the started intents are read, so a late
        // start of MainActivity would still be caught.
        Screens.waitFor(() -> true);
        // Only the permission dialog was started, never MainActivity.
        for (Intent started; (started = shadowOf(splash).getNextStartedActivity()) != null; ) {
            assertFalse(String.valueOf(started.getComponent()).contains(MainActivity.class.getName()));
        }
    }

    @Test
    public void aPermissionGrantedBeforeOpensHomeAtOnceWithoutOtherExtras() {
        Application app = Screens.device();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra("FROM_SHORTCUT", true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();

        Screens.waitFor(() -> splash.isFinishing());
        // No permission request is made when the permission is already held.
        assertNull(shadowOf(splash).getLastRequestedPermission());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNull(next.getExtras());
    }
}
