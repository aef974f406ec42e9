/*
 * Drives the check-in popup the way a caller does, building a new CheckingInNotifier on each
 * simulated open and asking it to show the popup. Every instance uses the "caller-prefs" store, so
 * the open count and the rated flag carry over between instances. One listener per instance writes
 * into the shared heard list, which keeps events in the order they occurred. After a dialog button
 * is clicked, the main looper is idled, and the latest alert dialog is then the next step of the
 * flow.
 */
package dorrarix.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dorrarix.lib.R;

/**
 * The "enjoying the app?" popup as a caller's activity asks for it on each open: at the set open
 * count it asks, then leads to the rate-us or the feedback dialog and remembers the answer.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckingInNotifierTest {

    private Activity activity;
    /**
     * Every notifier from newNotifier appends here, so the list spans all simulated opens in a
     * test.
     */
    private final List<String> heard = new ArrayList<>();
    private CheckingInNotifier notifier;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Used only to read the shared store and count; tests simulate opens through openApp.
        notifier = newNotifier();
    }

    /** A notifier as the caller builds one on each open: asking at the third open. */
    private CheckingInNotifier newNotifier() {
        return new CheckingInNotifier(activity, new CheckingInNotifier.CheckingInNotiferListener() {
            @Override
            public void popupShown() {
                heard.add("shown");
            }

            @Override
            public void popupNotShown() {
                heard.add("not shown");
            }

            @Override
            public void buttonClicked(String category, String action) {
                heard.add(action);
            }

            @Override
            public void sendFeedbackClicked() {
                heard.add("feedback");
            }
        }, 2, 50, 1, "caller-prefs");
    }

    private void openApp(boolean isNewUser) {
        // Each open uses a fresh instance, so anything the notifier remembers between opens must
        // come from the shared store.
        newNotifier().attemptToShowPopup(activity, "Sky Weather", isNewUser);
    }

    /** Taps a button of the dialog; the dialog answers through the main looper. */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // The click's handling is posted to the main looper. Idling runs it, so the next dialog or
        // started intent exists before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog shown() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void asksAtTheSetOpenThenOffersTheStoreAndAsksNoMore() {
        openApp(true);
        openApp(true);
        // After two opens, no dialog has been created yet.
        assertNull(shown());
        openApp(true);

        AlertDialog asking = shown();
        assertEquals("Checking in", shadowOf(asking).getTitle().toString());
        assertTrue(((TextView) asking.findViewById(R.id.message)).getText().toString()
                .contains("Are you enjoying Sky Weather?"));
        // "Yes" to enjoying leads to the rate-us dialog, and the listener hears "enjoying-yes".
        click(asking, AlertDialog.BUTTON_POSITIVE);

        AlertDialog rateUs = shown();
        assertEquals("Rate us", shadowOf(rateUs).getTitle().toString());
        click(rateUs, AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        // The store intent opens the market details page for the activity's own package.
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());

        // Clearing the latest dialog makes the null below mean the fourth open created no dialog,
        // not that an earlier one is still being reported.
        ShadowAlertDialog.reset();
        openApp(true);
        assertNull(shown());
        // Two early opens are not shown, then shown, the two button actions, and finally not shown
        // because the answer was remembered.
        assertEquals(Arrays.asList("not shown", "not shown", "shown", "enjoying-yes", "rate-us:yes", "not shown"), heard);
    }

    @Test
    public void notEnjoyingLeadsToFeedback() {
        openApp(true);
        openApp(true);
        openApp(true);
        // "No" to enjoying leads to the sorry dialog instead of rate-us.
        click(shown(), AlertDialog.BUTTON_NEGATIVE);

        AlertDialog notEnjoying = shown();
        assertEquals("Sorry to hear that", shadowOf(notEnjoying).getTitle().toString());
        click(notEnjoying, AlertDialog.BUTTON_POSITIVE);

        assertTrue(heard.contains("feedback"));
        // A fresh notifier built with a null listener reads the shared store. Choosing feedback
        // sets hasRated too, so the user is not asked again.
        assertTrue(new CheckingInNotifier(activity, null, "caller-prefs").mDataStore.getBoolean("hasRated", false));
    }

    @Test
    public void cancellingTheRateUsCountsAsRatedWhileNoThanksDoesNot() {
        openApp(true);
        openApp(true);
        openApp(true);
        click(shown(), AlertDialog.BUTTON_POSITIVE);
        // Positive on asking, then negative ("no thanks") on rate-us, leaves hasRated false.
        click(shown(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(notifier.mDataStore.getBoolean("hasRated", false));

        notifier.showRateUsDialog(activity);
        // Cancelling the dialog, rather than pressing a button, runs its cancel handler once the
        // looper is idled, and that handler sets hasRated.
        shown().cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(notifier.mDataStore.getBoolean("hasRated", false));
    }

    @Test
    public void anExistingUserIsNotAskedAndTheCountWaits() {
        openApp(false);
        openApp(false);
        openApp(false);
        openApp(false);

        assertNull(shown());
        // Four opens by an existing user leave the count at 2, one short of the asking open, so no
        // dialog appears.
        assertEquals(2, notifier.getAcitivtyOpenCount());
    }

    @Test
    public void aUserWhoOptedOutIsNotCounted() {
        // Opting out in the prefs stops counting altogether: the count stays 0 and every open
        // reports not shown.
        notifier.getPrefs(activity).setNotificationsEnabled(false);

        openApp(true);
        openApp(true);
        openApp(true);

        assertNull(shown());
        assertEquals(0, notifier.getAcitivtyOpenCount());
        assertEquals(Arrays.asList("not shown", "not shown", "not shown"), heard);
    }
}
