/*
 * Drives the add button of EditAppListActivity. Each press starts AddNewAppDialogActivity for a
 * result; the test builds that dialog by hand from the captured intent. find types into the
 * dialog's field and taps its search button, and returnToList hands the dialog's result back to
 * the list. setUp clears the watched apps and waits until the list has loaded from the stub
 * backend. Tests then check the toasts shown, whether the dialog finishes, and the packages the
 * stub backend records for the test account.
 */
package dorrarix.appstats.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import dorrarix.HttpClientRunner;
import dorrarix.appstats.Screens;
import dorrarix.appstats.global.AppStatsCacher;
import stubserver.StubServer;

import com.appstats.android.R;

/** Job 8: the watched list's add button, by package name or by a Play Store search. */
@RunWith(HttpClientRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AddAppTest {

    private EditAppListActivity mEdit;
    private View mEditScreen;
    /**
     * The request the list made, kept so returnToList can answer it.
     */
    private ShadowActivity.IntentForResult mAddRequest;
    private AddNewAppDialogActivity mDialog;
    private View mDialogScreen;

    @Before
    public void setUp() {
        Screens.device();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        AppStatsCacher.clearWatching(RuntimeEnvironment.getApplication());
        // Zeroing this and waiting for 5 ends the wait only once the list has set the limit anew,
        // not on a value left by an earlier test.
        AppStatsCacher.setMaxWatched(0);
        mEdit = Robolectric.buildActivity(EditAppListActivity.class).setup().get();
        mEditScreen = mEdit.getWindow().getDecorView();
        Screens.waitFor(mEditScreen, () -> Screens.findText(mEditScreen, "Garden Solitaire Plus") != null
                && AppStatsCacher.getMaxWatched() == 5);
    }

    @Test
    public void aPackageNameOrAPickedSearchResultIsWatched() {
        openAddDialog();
        // A package name is watched at once: the dialog finishes without offering a list to pick
        // from.
        find("com.example.rainradar");
        Screens.waitFor(mDialogScreen, () -> mDialog.isFinishing());
        // The list then shows the new app by its name.
        returnToList();
        Screens.waitFor(mEditScreen, () -> Screens.findText(mEditScreen, "Rain Radar") != null);
        assertTrue(StubServer.watchedPackages(Screens.ACCOUNT).contains("com.example.rainradar"));

        openAddDialog();
        // A search word brings up a list of Play Store results.
        find("solitaire");
        Screens.waitFor(mDialogScreen, () -> Screens.findText(mDialogScreen, "Garden Solitaire Plus") != null);
        // findText matches whole texts, so this taps "Garden Solitaire", not "Garden Solitaire
        // Plus"; tap clicks the list row holding it.
        Screens.tap(mDialogScreen, "Garden Solitaire");
        // Picking a result finishes the dialog at once, with no wait.
        assertTrue(mDialog.isFinishing());
        returnToList();
        // This time the list shows the package name rather than the app's name.
        Screens.waitFor(mEditScreen, () -> Screens.findText(mEditScreen, "com.example.gardensolitaire") != null);
        assertTrue(StubServer.watchedPackages(Screens.ACCOUNT).contains("com.example.gardensolitaire"));
    }

    @Test
    public void anEmptyFieldOrAnAppAlreadyWatchedIsRefused() {
        openAddDialog();
        // Spaces alone count as blank and are refused before anything is sent.
        find("  ");
        assertEquals(mEdit.getString(R.string.message_app_name_blank), ShadowToast.getTextOfLatestToast());

        // By package name, the backend answers that it is watched already (409).
        find("com.example.skyweather");
        // The second toast, answering the backend's refusal.
        Screens.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(mEdit.getString(R.string.error_app_exists), ShadowToast.getTextOfLatestToast());

        // Picked from the search results, it is refused before anything is sent.
        find("weather");
        Screens.waitFor(mDialogScreen, () -> Screens.findText(mDialogScreen, "Sky Weather Pro") != null);
        Screens.tap(mDialogScreen, "Sky Weather");
        // One more toast, the refusal; the count of watched packages below shows nothing new
        // reached the backend.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(mEdit.getString(R.string.error_app_exists), ShadowToast.getTextOfLatestToast());
        assertFalse(mDialog.isFinishing());
        // Three packages, the same ones the list loaded in setUp.
        assertEquals(3, StubServer.watchedPackages(Screens.ACCOUNT).size());
    }

    @Test
    public void oneEnterKeyInTheFieldSendsOneWatch() {
        openAddDialog();
        EditText field = mDialog.findViewById(R.id.txtAppName);
        field.setText("com.example.skyweather");
        // Down and up are both dispatched, as a real key press would send them, yet only one watch
        // may go out.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Screens.waitFor(() -> ShadowToast.shownToastCount() > 0);

        // A watch sent afterwards, answered once any earlier one is.
        find("com.example.rainradar");
        Screens.waitFor(mDialogScreen, () -> mDialog.isFinishing());
        // The later watch succeeded without a toast, so the single toast shows the Enter key sent
        // one watch only.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(mEdit.getString(R.string.error_app_exists), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aWatchAnsweredWithoutAnAppIsReportedAsAFailure() throws Exception {
        openAddDialog();
        // In the backend's place, a server that answers the watch with JSON that is no app.
        StubServer.stop();
        HttpsServer backend = HttpsServer.create(new InetSocketAddress(StubServer.BACKEND_PORT), 0);
        backend.setHttpsConfigurator(new HttpsConfigurator(StubServer.sslContext()));
        // Every path is answered with gzip-compressed JSON that names a package but holds no app.
        backend.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(body)) {
                gzip.write("{\"package_name\":\"com.example.rainradar\"}".getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            // The length is known because the body was built in full first.
            exchange.sendResponseHeaders(200, body.size());
            exchange.getResponseBody().write(body.toByteArray());
            exchange.close();
        });
        backend.start();
        try {
            find("com.example.rainradar");
            Screens.waitFor(() -> ShadowToast.shownToastCount() == 1);
        } finally {
            backend.stop(0);
            StubServer.start();
        }
        assertEquals("Unexpected response: null app", ShadowToast.getTextOfLatestToast());
        // A failed watch leaves the dialog open.
        assertFalse(mDialog.isFinishing());
    }

    private void openAddDialog() {
        mEdit.findViewById(R.id.floating_add).performClick();
        mAddRequest = shadowOf(mEdit).getNextStartedActivityForResult();
        // Robolectric only records the started activity, so the dialog is built from the recorded
        // intent.
        mDialog = Robolectric.buildActivity(AddNewAppDialogActivity.class, mAddRequest.intent).setup().get();
        mDialogScreen = mDialog.getWindow().getDecorView();
    }

    /** Types text into the dialog's field and taps its search button. */
    private void find(String text) {
        ((EditText) mDialog.findViewById(R.id.txtAppName)).setText(text);
        mDialog.findViewById(R.id.btnFind).performClick();
    }

    private void returnToList() {
        // Calls the list's onActivityResult with the dialog's result code and intent, as the
        // system does when the dialog closes.
        shadowOf(mEdit).receiveResult(mAddRequest.intent, shadowOf(mDialog).getResultCode(),
                shadowOf(mDialog).getResultIntent());
    }
}
