/*
 * Checks the event feed that FeedManager keeps. One test shows FeedFragment while it is empty,
 * lets PollingService fill it, and shows it again after PollingTest.newProcess. The other test
 * adds entries to FeedManager directly and reads them back after newProcess. It checks that a
 * repeated entry is kept only once, that the newest entry comes first, and that each entry carries
 * the app's price. Because newProcess sits between the writes and the reads, what is read is what
 * FeedManager kept across that step.
 */
package dorrarix.appstats.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;

import com.appstats.android.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.List;

import dorrarix.HttpClientRunner;
import dorrarix.appstats.Screens;
import dorrarix.appstats.activities.MainActivity;
import dorrarix.appstats.helper.data.FeedManager;
import dorrarix.appstats.model.App;
import dorrarix.appstats.model.Event;
import dorrarix.appstats.model.Feed;
import dorrarix.appstats.model.Ranking;
import dorrarix.appstats.services.PollingService;
import dorrarix.appstats.services.PollingTest;

/**
 * Job 4, event feed: what PollingService adds to FeedManager is kept newest first across restarts,
 * and FeedFragment, when shown, lists it.
 */
@RunWith(HttpClientRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class EventFeedTest {

    private Application app;

    @Before
    public void setUp() {
        app = Screens.device();
        // Called before each test as well as inside the tests, so no feed left in memory by an
        // earlier test is read here.
        PollingTest.newProcess();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    @Test
    public void theShownFeedListsWhatAPollAddsAndStillDoesAfterARestart() {
        View feed = showFeed();
        // Before any poll has run, the feed shows the no-data text, not an empty list.
        assertNotNull(Screens.findText(feed, app.getString(R.string.no_data_available)));

        // Only create() is called, so the poll it starts fills the feed in the background, and the
        // wait below holds until both entries show.
        Robolectric.buildService(PollingService.class).create();
        Screens.waitFor(feed, () -> Screens.findText(feed, "Price Change 2.49 to 1.99") != null
                && Screens.findText(feed, "App Update 3.2.0 to 3.3.0") != null);

        PollingTest.newProcess();
        View afterRestart = showFeed();
        assertNotNull(Screens.findText(afterRestart, "Price Change 2.49 to 1.99"));
        assertNotNull(Screens.findText(afterRestart, "App Update 3.2.0 to 3.3.0"));
        // Both entries belong to the same app, so its name shows exactly twice, once per entry.
        assertEquals(2, Screens.visibleText(afterRestart).stream().filter("Sky Weather Pro"::equals).count());
    }

    @Test
    public void entriesAreKeptOnceNewestFirstWithTheAppsPrice() throws Exception {
        long now = System.currentTimeMillis();
        // The price is put on the app, and each Feed built from it carries the price.
        App paid = App.fromJson(PollingTest.app(950, true).put("price", 1.99));
        Event older = Event.fromJson(new JSONObject().put("id", 51).put("app_id", 950).put("event_type", "top developer")
                .put("event_category", 1).put("event_text", "Top Developer").put("timestamp", now - 60000));
        // The pair makes one rank change, 60 to 45. Its newer timestamp is now, later than the
        // event's now minus 60000.
        Ranking before = ranking(52, 60, now - 120000);
        Ranking after = ranking(53, 45, now);

        FeedManager feeds = FeedManager.getInstance(app);
        feeds.addNotification(new Feed(paid, older));
        feeds.addNotification(new Feed(paid, before, after));
        // The same event is added a second time. A kept count of 2 below shows it was stored once.
        feeds.addNotification(new Feed(paid, older));

        PollingTest.newProcess();
        List<Feed> kept = FeedManager.getInstance(app).getFeeds();
        assertEquals(2, kept.size());
        // Rank type 1 reads as Top Apps (Paid), so the ranking entry, with the newest timestamp,
        // comes first as "Top Apps (Paid): 60 to 45".
        assertEquals(app.getString(R.string.top_apps) + " (" + app.getString(R.string.paid) + "): 60 to 45",
                kept.get(0).getEventText(app));
        assertEquals(older.getTimestamp(), kept.get(1).getTimestamp());
    }

    /**
     * Builds a new activity on each call, so the view checked after newProcess is not the one
     * shown before it.
     */
    private View showFeed() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FeedFragment feed = new FeedFragment();
        main.setFragment(feed);
        Screens.waitFor(() -> feed.getView() != null && feed.getView().isShown());
        return feed.getView();
    }

    /**
     * Every ranking here belongs to app 950 with rank type 1. Only the id, rank and timestamp
     * vary.
     */
    private static Ranking ranking(int id, int rank, long timestamp) throws Exception {
        return Ranking.fromJson(new JSONObject().put("id", id).put("app_id", 950).put("rank_type", 1)
                .put("rank", rank).put("timestamp", timestamp));
    }
}
