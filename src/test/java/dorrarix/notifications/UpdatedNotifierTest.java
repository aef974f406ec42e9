/*
 * Checks, under Robolectric, when the notifier's rate-us dialog appears and what its buttons open.
 * installVersion rewrites the version name that the package manager reports for this app, and
 * start builds a fresh notifier that is asked to show the dialog. The first test runs these steps
 * in a fixed order on one activity, so whatever the notifier stores between calls decides whether
 * a dialog appears. The second test opens the dialog directly and checks its what's-new button.
 */
package dorrarix.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import dorrarix.lib.R;

/** The rate-us dialog a caller's activity offers once after the app was updated. */
@RunWith(RobolectricTestRunner.class)
public class UpdatedNotifierTest {

    private Activity activity;

    private void installVersion(String versionName) {
        // Changes the package info that Robolectric hands back for this package, so the next
        // notifier reads the new name as the installed version.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName
                = versionName;
    }

    private void start() {
        // A new notifier is built on every call, so the test only passes if the last version seen
        // is kept somewhere other than the notifier object.
        new UpdatedNotifier(activity).showRateUsDialog(activity, "http://example.com/whats-new");
    }

    @Test
    public void asksOnceAfterAnUpdateButNotOnTheFirstRun() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        installVersion("1.0");
        // Two runs on the first version seen: neither the first run nor the repeat shows a dialog.
        start();
        start();
        assertNull(ShadowDialog.getLatestDialog());

        // A changed version name is what brings up the dialog, and its title carries the new name,
        // here "Version 1.1".
        installVersion("1.1");
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Version 1.1", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // OK opens the store page for this package through a market: URI and closes the dialog.
        dialog.findViewById(R.id.ok).performClick();
        assertEquals("market://details?id=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(dialog.isShowing());

        // Clears the recorded latest dialog, so the null check below covers only the next start:
        // the same version is asked about once.
        ShadowDialog.reset();
        start();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void tappingWhatsNewOpensTheGivenPage() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Opened directly, with no version set beforehand, so the dialog appears without the
        // update check.
        new UpdatedNotifier(activity).openRateUsDialog(activity, "http://example.com/whats-new");
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.whatsnew).performClick();
        assertEquals("http://example.com/whats-new", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(dialog.isShowing());
    }
}
