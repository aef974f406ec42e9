package dorrarix.appstats;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import dorrarix.appstats.activities.MainActivity;
import dorrarix.appstats.helper.data.SqliteDatabase;
import dorrarix.appstats.helper.util.AppStatsUtil;
import dorrarix.util.L;
import stubserver.StubServer;

/** What the tests do as the device and its user: the backend, the account, waiting, reading the screen. */
public final class Screens {

    public static final String ACCOUNT = "user@example.com";

    private Screens() {
    }

    /** Starts the replacement servers afresh and puts one Google account on the device. */
    public static Application device() {
        if (System.getenv("APP_LOG") != null) {
            ShadowLog.stream = System.out;
            L.init("AppStats", 2);
        }
        StubServer.start();
        StubServer.reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        return app;
    }

    /**
     * Opens the app's main screen as SplashActivity does once GET_ACCOUNTS is granted, and waits
     * until Home shows the watched app named shownApp.
     */
    public static ActivityController<MainActivity> home(String shownApp) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        View screen = main.get().getWindow().getDecorView();
        waitFor(screen, () -> findText(screen, shownApp) != null);
        return main;
    }

    /** Lets the main looper and the app's own threads run until the condition holds (at most 60 s). */
    public static void waitFor(BooleanSupplier condition) {
        waitFor(null, condition);
    }

    /** As waitFor(condition), telling what the screen under root shows when it times out. */
    public static void waitFor(View root, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting on the screen; it shows: " + visibleText(root));
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts shown on the screen under root, in layout order. */
    public static List<String> visibleText(View root) {
        List<String> texts = new ArrayList<>();
        if (root != null) {
            collect(root, texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The first shown TextView under root whose text is text, or null. */
    public static TextView findText(View root, String text) {
        if (root == null || !root.isShown()) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Closes the SQLite database a former test opened and forgets it (the app keeps it in a static),
     * and deletes its file, so the next SqliteDatabase.getInstance creates it afresh.
     */
    public static void resetDatabase() throws ReflectiveOperationException {
        Field instance = SqliteDatabase.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((SqliteDatabase) instance.get(null)).close();
            instance.set(null, null);
        }
        new File(AppStatsUtil.getSanitizePath("/.dorrarix/appstats/appstats.sqlite")).delete();
    }

    /**
     * Taps the shown text under root, as a finger does: the row of a list holding it is clicked as
     * that list's item, anything else through the nearest clickable view holding it.
     */
    public static void tap(View root, String text) {
        View view = findText(root, text);
        if (view == null) {
            throw new AssertionError("\"" + text + "\" is not on the screen; it shows: " + visibleText(root));
        }
        while (!view.isClickable() && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
    }

    /**
     * Refreshes a pull-to-refresh list as a pull past its trigger point does: the spinner turns and
     * the layout tells its listener. (The layout tells it when the spinner's view animation ends,
     * which Robolectric never reports to the view, so a dragging gesture alone would not reach it.)
     */
    public static void pullToRefresh(View refreshLayout) {
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout) refreshLayout).setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(refreshLayout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Draws the view into a PNG file under target/. */
    public static File savePng(View view, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
