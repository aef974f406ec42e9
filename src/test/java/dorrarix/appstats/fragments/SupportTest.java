/*
 * Opens Support from the drawer of a new MainActivity and checks the toolbar title, then reads the
 * intents the two rows start: one e-mail intent with address and subject, and one page view
 * intent.
 */
package dorrarix.appstats.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import com.appstats.android.R;

import dorrarix.HttpClientRunner;
import dorrarix.appstats.Screens;
import dorrarix.appstats.activities.MainActivity;

/** Support, opened from the drawer: feedback sends an e-mail, the community row opens its page. */
@RunWith(HttpClientRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SupportTest {

    @Test
    public void drawerOpensSupportWhereFeedbackMailsAndCommunityOpensItsPage() {
        Application app = Screens.device();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = main.getWindow().getDecorView();
        // This string comes from the library module's resources, not the app's own, and is both
        // the drawer item and the toolbar title.
        String support = app.getString(dorrarix.lib.R.string.support_feedback);
        String contact = app.getString(R.string.layout_contact_support);

        Screens.tap(screen, support);
        Screens.waitFor(screen, () -> Screens.findText(screen, contact) != null);
        assertEquals(support, ((Toolbar) main.getTopFragment().getView().findViewById(R.id.toolbar)).getTitle());

        Screens.tap(screen, contact);
        // The next activity the main activity started, which is the intent the contact row sent.
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String subject = mail.getStringExtra(Intent.EXTRA_SUBJECT);
        // Only the start and end of the subject are checked. The text between them is not.
        assertTrue(subject, subject.startsWith("feedback (via ") && subject.endsWith(" / 1.0 (1))"));

        // Started after the mail intent, so the next started activity read below is the community
        // page's.
        Screens.tap(screen, app.getString(R.string.layout_beta_community));
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://appmaker.example/community/", page.getDataString());
    }
}
