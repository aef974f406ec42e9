/*
 * Exercises EditAppListActivity as Home starts it for a result, using the stub backend's watched
 * and notified package lists as the record of each edit. Home is then driven by hand through
 * restart and receiveResult to check the outcome. openEditList is the first step of each test: it
 * fills mMain, mEditRequest, mEdit and mEditScreen, which the tests and later waits read. setUp
 * clears the cached watched list and sets the cached maximum to 0, so the limit test can tell when
 * the backend's value arrives. drag feeds raw touch events to a row's handle to reorder the list.
 */
package dorrarix.appstats.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import dorrarix.HttpClientRunner;
import dorrarix.appstats.AppStatsAppImpl;
import dorrarix.appstats.Screens;
import dorrarix.appstats.global.AppStatsCacher;
import dorrarix.appstats.helper.network.ServerManager;
import dorrarix.appstats.model.App;
import stubserver.StubServer;

import com.appstats.android.R;

/** Job 7: Home's button opens the watched list to edit; back shows the change on Home. */
@RunWith(HttpClientRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class EditWatchedListTest {

    /**
     * Home's controller, kept so the test can restart and resume Home after the edit screen
     * closes.
     */
    private ActivityController<MainActivity> mMain;
    /**
     * The request Home made; its intent builds the edit screen and is handed back to Home together
     * with the result.
     */
    private ShadowActivity.IntentForResult mEditRequest;
    private EditAppListActivity mEdit;
    private View mEditScreen;

    @Before
    public void setUp() {
        Screens.device();
        AppStatsCacher.clearWatching(RuntimeEnvironment.getApplication());
        // Setting 0 here lets theAddButtonIsRefusedAtTheSubscriptionsLimit wait until the cached
        // maximum turns into the backend's 3.
        AppStatsCacher.setMaxWatched(0);
    }

    @Test
    public void theEditedListIsSavedAndHomeShowsIt() {
        openEditList();
        RecyclerView list = mEdit.findViewById(R.id.editAppList);

        // Notifications off for Sky Weather, then, in edit mode, Sky Weather dragged to the end and
        // Sky Weather Pro removed once confirmed.
        ((CheckBox) list.getChildAt(0).findViewById(R.id.notify)).performClick();
        shadowOf(mEdit).clickMenuItem(R.id.menuEdit);
        Screens.waitFor(() -> true);
        // Row 0 (Sky Weather) is dragged onto row 2, the last of three, so the backend's order
        // becomes Pro, Garden Solitaire Plus, Sky Weather.
        drag(list, 0, 2);
        Screens.waitFor(mEditScreen, () -> StubServer.watchedPackages(Screens.ACCOUNT).equals(Arrays.asList(
                "com.example.skyweather.pro", "com.example.gardensolitaire.plus", "com.example.skyweather")));
        // After the drag, row 0 is Sky Weather Pro, so its delete button opens a confirmation
        // titled with that name; only the positive button removes it.
        list.getChildAt(0).findViewById(R.id.delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mEdit.getString(R.string.remove_app_name, "Sky Weather Pro"), shadowOf(confirm).getTitle());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(mEditScreen, () -> StubServer.watchedPackages(Screens.ACCOUNT).equals(Arrays.asList(
                "com.example.gardensolitaire.plus", "com.example.skyweather")));
        // Only Garden Solitaire Plus is still notified: Sky Weather's notifications were turned
        // off and Sky Weather Pro was removed.
        assertEquals(Arrays.asList("com.example.gardensolitaire.plus"), StubServer.notifiedPackages(Screens.ACCOUNT));
        shadowOf(mEdit).clickMenuItem(R.id.menuSave);

        // Back to Home, which now lists the two apps left, in their new order.
        mEdit.onBackPressed();
        // The result is delivered by hand. Home is restarted, given the edit screen's result code
        // and intent for the original request, and then resumed, in the order Android would
        // follow.
        mMain.restart();
        shadowOf(mMain.get()).receiveResult(mEditRequest.intent, shadowOf(mEdit).getResultCode(),
                shadowOf(mEdit).getResultIntent());
        mMain.resume();
        View home = mMain.get().getWindow().getDecorView();
        Screens.waitFor(home, () -> Screens.findText(home, "Sky Weather") != null
                && Screens.findText(home, "Sky Weather Pro") == null);
        assertEquals(Activity.RESULT_OK, shadowOf(mEdit).getResultCode());
        String rows = String.join("|", Screens.visibleText(home));
        // Joining the texts with | lets "Sky Weather|" match that row exactly rather than the
        // start of a longer title, so the index compares the two remaining apps.
        assertTrue(rows, rows.indexOf("Garden Solitaire Plus") < rows.indexOf("Sky Weather|"));
    }

    @Test
    public void aChangeTheBackendRefusedIsSentAgainOnBack() {
        openEditList();
        // While the stub answers 500, both the notify change and the save below are refused by the
        // backend.
        StubServer.setFailure(500);
        ((CheckBox) ((RecyclerView) mEdit.findViewById(R.id.editAppList)).getChildAt(0)
                .findViewById(R.id.notify)).performClick();
        shadowOf(mEdit).clickMenuItem(R.id.menuEdit);
        shadowOf(mEdit).clickMenuItem(R.id.menuSave);
        // An update sent after the save, refused once the save has been refused.
        AtomicBoolean refused = new AtomicBoolean();
        // This extra update waits for its own refusal, which makes sure the refused requests have
        // run before the failure is turned off. Only onFailure matters here.
        new ServerManager().updateWatchedApps((AppStatsAppImpl) mEdit.getApplication(), new ArrayList<>(),
                new ServerManager.OnGetWatchedAppsListener() {
                    @Override
                    public void onSuccess(List<App> apps) {
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        refused.set(true);
                    }
                });
        Screens.waitFor(refused::get);

        StubServer.setFailure(0);
        // Once the stub accepts again, pressing back must resend the refused change, leaving Sky
        // Weather out of the notified list.
        mEdit.onBackPressed();
        Screens.waitFor(mEditScreen, () -> StubServer.notifiedPackages(Screens.ACCOUNT).equals(Arrays.asList(
                "com.example.skyweather.pro", "com.example.gardensolitaire.plus")));
    }

    @Test
    public void theAddButtonIsRefusedAtTheSubscriptionsLimit() {
        // The stub's limit of 3 equals the three rows openEditList checks for, so the list is
        // already full.
        StubServer.setMaxWatched(3);
        openEditList();
        // Waiting for the cached limit makes sure the add tap sees the backend's value and not the
        // 0 set in setUp.
        Screens.waitFor(() -> AppStatsCacher.getMaxWatched() == 3);

        // At the limit, the add button shows the max_limit toast and starts no screen.
        mEdit.findViewById(R.id.floating_add).performClick();
        assertEquals(mEdit.getString(R.string.max_limit), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mEdit).getNextStartedActivityForResult());
    }

    /** Starts at Home and taps its button, which opens the watched list to edit. */
    private void openEditList() {
        mMain = Screens.home("Garden Solitaire Plus");
        mMain.get().findViewById(R.id.floating_button).performClick();
        // The started-for-result intent is captured first. Home is then paused and stopped, as it
        // would be behind the edit screen.
        mEditRequest = shadowOf(mMain.get()).getNextStartedActivityForResult();
        mMain.pause().stop();
        mEdit = Robolectric.buildActivity(EditAppListActivity.class, mEditRequest.intent).setup().get();
        mEditScreen = mEdit.getWindow().getDecorView();
        // The edit list shows package names, so the wait looks for a package rather than a title,
        // then checks that all three rows are bound.
        Screens.waitFor(mEditScreen, () -> Screens.findText(mEditScreen, "com.example.gardensolitaire.plus") != null);
        assertEquals(3, ((RecyclerView) mEdit.findViewById(R.id.editAppList)).getChildCount());
    }

    /** Drags the row at from by its handle onto the row at to. */
    private static void drag(RecyclerView list, int from, int to) {
        View row = list.getChildAt(from);
        View handle = row.findViewById(R.id.sortBtn);
        float x = handle.getLeft() + handle.getWidth() / 2f;
        // The touch starts at the handle's centre; adding row.getTop() turns the handle's
        // row-relative y into list coordinates.
        float y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        // target is the destination row's vertical centre; for example, with 100-pixel rows
        // starting at 0, dragging row 0 to row 2 ends at y 250.
        float target = list.getChildAt(to).getTop() + list.getChildAt(to).getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // One down, two moves (halfway, then the target) and one up, 50 ms apart and sharing a
        // down time, so the list reads them as one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, x, (y + target) / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, x, target, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 150, MotionEvent.ACTION_UP, x, target, 0));
    }
}
