/*
 * Builds activities straight from explicit intents carrying the extras they read, then checks what
 * each shows and starts. The account and subscriptions screens are checked against the stub
 * backend's answers, and BlockWarningDialog against the preference it writes.
 * OldDifferenceActivity is checked against an app that openOldDifference first watches on the
 * backend and saves to Realm, because the screen can only open on a stored app. There is no shared
 * setUp, so each path calls Screens.device itself.
 */
package dorrarix.appstats.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import com.appstats.android.R;

import java.util.concurrent.atomic.AtomicReference;

import dorrarix.HttpClientRunner;
import dorrarix.appstats.AppStatsAppImpl;
import dorrarix.appstats.Screens;
import dorrarix.appstats.helper.data.PrefsDataStore;
import dorrarix.appstats.helper.data.RealmHelper;
import dorrarix.appstats.helper.network.ServerManager;
import dorrarix.appstats.model.App;
import dorrarix.appstats.model.AppStatsTab;

/**
 * The screens no code opens, each started by an explicit intent to the activity the manifest
 * registers.
 */
@RunWith(HttpClientRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ExplicitIntentScreensTest {

    @Test
    public void addAccountShowsTheAccountAndTheBackendsAnswer() {
        Application app = Screens.device();
        TestAddAccountActivity screen = Robolectric.buildActivity(TestAddAccountActivity.class).setup().get();
        View root = screen.getWindow().getDecorView();
        // The account screen shows Screens.ACCOUNT, the same account the stub backend's lists are
        // read under in the other tests.
        assertEquals(Screens.ACCOUNT, ((TextView) screen.findViewById(R.id.accountText)).getText().toString());

        Screens.tap(root, app.getString(R.string.layout_get_apps));
        TextView answer = screen.findViewById(R.id.tokenText);
        // The backend's answer is written into tokenText, so the test waits until it contains a
        // package from the stub's list.
        Screens.waitFor(root, () -> answer.getText().toString().contains("com.example.gardensolitaire.plus"));
    }

    @Test
    public void subscriptionsShowsTheStatusAndSubscribeOpensTheBuyPage() {
        Application app = Screens.device();
        TestSubscriptionsActivity screen = Robolectric.buildActivity(TestSubscriptionsActivity.class).setup().get();
        View root = screen.getWindow().getDecorView();
        TextView status = screen.findViewById(R.id.subscribedText);
        // The status is a fixed prefix followed by the user id. The test waits for the prefix and
        // then takes the rest as the id.
        Screens.waitFor(root, () -> status.getText().toString().startsWith("user is NOT subscribed "));
        assertTrue(screen.findViewById(R.id.subscribeBtn).isEnabled());

        // For example, the status "user is NOT subscribed abc" gives userId "abc", and the buy
        // page must then be BASE_URL + "/subscribe/buy?uid=abc".
        String userId = status.getText().toString().substring("user is NOT subscribed ".length());
        Screens.tap(root, app.getString(R.string.layout_subscribe));
        Intent buy = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals(ServerManager.BASE_URL + "/subscribe/buy?uid=" + userId, buy.getDataString());
    }

    @Test
    public void blockWarningSavesItsCheckboxOnOkAndNotOnCancel() {
        Application app = Screens.device();
        PrefsDataStore prefs = new PrefsDataStore(app, "dorrarix.appstats_preferences");
        // BLOCK_KEY names the key under which the dialog stores this warning's on or off state.
        Intent intent = new Intent(app, BlockWarningDialog.class).putExtra("BLOCK_KEY", "blockWarningKey");

        BlockWarningDialog dialog = Robolectric.buildActivity(BlockWarningDialog.class, intent).setup().get();
        CheckBox show = dialog.findViewById(R.id.dialogShow);
        // The checkbox starts checked while the warning is on. Unchecking it and pressing OK turns
        // the warning off and finishes with RESULT_OK.
        assertTrue(show.isChecked());
        show.performClick();
        dialog.findViewById(R.id.ok).performClick();
        assertFalse(prefs.isBlockWarningOn("blockWarningKey"));
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertTrue(dialog.isFinishing());

        // A second dialog for the same key starts unchecked, showing the saved value. Checking it
        // and pressing Cancel leaves the warning off, so Cancel stores nothing.
        dialog = Robolectric.buildActivity(BlockWarningDialog.class, intent).setup().get();
        show = dialog.findViewById(R.id.dialogShow);
        assertFalse(show.isChecked());
        show.performClick();
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(prefs.isBlockWarningOn("blockWarningKey"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
    }

    @Test
    public void oldDifferenceShowsTheAppsDifferenceTable() {
        OldDifferenceActivity screen = openOldDifference();
        View root = screen.getWindow().getDecorView();
        assertEquals(screen.getString(R.string.difference), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertNotNull(Screens.findText(root, "Rain Radar"));
        TableLayout table = screen.findViewById(R.id.differencTable);
        // Row 0 is the one-day difference and row 1 the seven-day one; the rating must have two
        // decimals, such as 4.43.
        assertEquals("1D", ((TextView) table.getChildAt(0).findViewById(R.id.differenceDay)).getText().toString());
        assertEquals("7D", ((TextView) table.getChildAt(1).findViewById(R.id.differenceDay)).getText().toString());
        assertTrue(((TextView) table.getChildAt(0).findViewById(R.id.averageRating)).getText().toString().matches("\\d\\.\\d\\d"));
    }

    @Test
    public void oldDifferenceRowsExpandOneAtATime() {
        TableLayout table = openOldDifference().findViewById(R.id.differencTable);
        View first = table.getChildAt(0);
        View second = table.getChildAt(1);

        // Opening a second row closes the first, and tapping an open row closes it, so at most one
        // expandView is visible at a time.
        first.findViewById(R.id.differenceRow).performClick();
        assertEquals(View.VISIBLE, first.findViewById(R.id.expandView).getVisibility());
        second.findViewById(R.id.differenceRow).performClick();
        assertEquals(View.GONE, first.findViewById(R.id.expandView).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.expandView).getVisibility());
        second.findViewById(R.id.differenceRow).performClick();
        assertEquals(View.GONE, second.findViewById(R.id.expandView).getVisibility());
    }

    @Test
    public void oldDifferenceOfAnAppNotStoredIsLeft() {
        Application app = Screens.device();
        // No app with this id is stored, so the screen has nothing to show and is already
        // finishing after setup.
        Intent intent = new Intent(app, OldDifferenceActivity.class)
                .putExtra("SELECTED_APP_ID", 424242)
                .putExtra("SELECTED_TAB", AppStatsTab.WATCHING);
        OldDifferenceActivity screen = Robolectric.buildActivity(OldDifferenceActivity.class, intent).setup().get();
        assertTrue(screen.isFinishing());
    }

    /** Opens OldDifferenceActivity on an app stored as adding it does: watched on the backend, then saved to Realm. */
    private static OldDifferenceActivity openOldDifference() {
        Application app = Screens.device();
        AtomicReference<App> watched = new AtomicReference<>();
        // The app is saved to Realm only from inside watchApp's success callback, the order that
        // adding an app follows. watched is set only once the save reports back.
        new ServerManager().watchApp((AppStatsAppImpl) app, "com.example.rainradar", new ServerManager.OnWatchAppsListener() {
            @Override
            public void onSuccess(App added) {
                RealmHelper.saveApp(added, new RealmHelper.onSaveAppListener() {
                    @Override
                    public void onAppSaved(App saved) {
                        watched.set(saved);
                    }

                    @Override
                    public void onFailed(String error) {
                    }
                });
            }

            @Override
            public void onFailure(int code, String message) {
            }
        });
        Screens.waitFor(() -> watched.get() != null);

        Intent intent = new Intent(app, OldDifferenceActivity.class)
                .putExtra("SELECTED_APP_ID", watched.get().getID())
                .putExtra("SELECTED_TAB", AppStatsTab.WATCHING);
        OldDifferenceActivity screen = Robolectric.buildActivity(OldDifferenceActivity.class, intent).setup().get();
        TableLayout table = screen.findViewById(R.id.differencTable);
        // More than one row means the table holds at least the 1D and 7D rows that the tests read.
        Screens.waitFor(screen.getWindow().getDecorView(), () -> table.getChildCount() > 1);
        return screen;
    }
}
