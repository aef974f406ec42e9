package dorrarix.appstats.helper.runnable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import dorrarix.HttpClientRunner;
import dorrarix.appstats.Screens;
import dorrarix.appstats.helper.DatabaseHelper;
import dorrarix.appstats.helper.DateFormats;
import dorrarix.appstats.helper.data.PrefsDataStore;
import dorrarix.appstats.helper.data.SqliteDatabase;
import dorrarix.appstats.helper.network.HttpFetcher;
import dorrarix.appstats.helper.util.AppStatsUtil;
import dorrarix.appstats.model.App;
import dorrarix.appstats.model.Event;
import dorrarix.appstats.model.RankType;
import dorrarix.appstats.model.Ranking;
import dorrarix.appstats.services.PollingSchedulerService;
import stubserver.StubServer;

/**
 * The chart runnables, run by the alarms PollingSchedulerService sets or by a refresh from the
 * settings: they read the store's chart pages and store the rankings of the apps kept in SQLite.
 */
@RunWith(HttpClientRunner.class)
public class ChartRankingsTest {

    private Application app;
    private DatabaseHelper db;
    private PrefsDataStore prefs;

    @Before
    public void setUp() throws Exception {
        app = Screens.device();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Screens.resetDatabase();
        db = SqliteDatabase.getDatabaseHelper(app);
        prefs = new PrefsDataStore(app, "dorrarix.appstats_preferences");
    }

    /**
     * The scheduler sets the five chart alarms; as they go off, the watched apps get the ranks
     * their charts show, each within its own category's chart (Sky Weather is free, the other two
     * are paid; the Sky Weathers are in WEATHER, Garden Solitaire Plus in GAME_CARD) and the
     * featured Sky Weather becomes featured.
     */
    @Test
    public void chartAlarmsStoreTheWatchedAppsRankings() throws Exception {
        App skyWeather = watch(101, "com.example.skyweather");
        App skyWeatherPro = watch(102, "com.example.skyweather.pro");
        App gardenPlus = watch(104, "com.example.gardensolitaire.plus");

        ServiceController<PollingSchedulerService> scheduler =
                Robolectric.buildService(PollingSchedulerService.class).create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        List<String> fired = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            String action = shadowOf(alarm.operation).getSavedIntent().getAction();
            if (action.startsWith("dorrarix.appstats.alarm.")) {
                fired.add(action);
                alarms.fireAlarm(alarm);
            }
        }
        assertEquals(5, fired.size());
        runChartRunnables();
        scheduler.destroy();

        assertEquals(1, rank(skyWeather, RankType.OVERALL));
        assertEquals(1, rank(skyWeatherPro, RankType.OVERALL));
        assertEquals(3, rank(gardenPlus, RankType.OVERALL));
        assertEquals(2, rank(skyWeatherPro, RankType.NEW));
        assertEquals(1, rank(gardenPlus, RankType.NEW));
        assertEquals(2, rank(skyWeatherPro, RankType.GROSSING));
        assertEquals(4, rank(gardenPlus, RankType.GROSSING));
        assertEquals(1, rank(gardenPlus, RankType.CATEGORY));
        assertEquals(1, rank(skyWeather, RankType.CATEGORY));
        assertEquals(1, rank(skyWeatherPro, RankType.CATEGORY));
        assertEquals(-1, rank(skyWeather, RankType.GROSSING));
        // Each chart run that read all its pages records when it did.
        assertTrue(prefs.getORLastUpdateTimestamp() > 0);
        assertTrue(prefs.getNRLastUpdateTimestamp() > 0);
        assertTrue(prefs.getCRLastUpdateTimestamp() > 0);

        assertTrue(db.getAppByPackageName("com.example.skyweather").isFeaturedApp());
        Event featured = db.getLatestEventByAppID(skyWeather.getID(), today());
        assertEquals("Featured", featured.getEventText());
        assertEquals(1, notifications().size());
        assertEquals("Featured", ((Event) notifications().get(0).getSerializableExtra("EVENT_OCCURE")).getEventText());
    }

    /**
     * A refresh stores a new rank; it notifies only when the rank reaches another milestone: Sky
     * Weather climbs from 30 to 1, Sky Weather Pro from 4 to 1, both within the top 5.
     */
    @Test
    public void aNewRankIsNotifiedOnlyWhenItsMilestoneChanges() throws Exception {
        App skyWeather = watch(101, "com.example.skyweather");
        App skyWeatherPro = watch(102, "com.example.skyweather.pro");
        long yesterday = Calendar.getInstance().getTimeInMillis() - 24 * 3600000L;
        db.insertRanking(ranking(skyWeather, 30, yesterday));
        prefs.storeOverallRankMilestone(skyWeather.getID(), 30);
        db.insertRanking(ranking(skyWeatherPro, 4, yesterday));
        prefs.storeOverallRankMilestone(skyWeatherPro.getID(), 4);

        AppStatsUtil.refreshOverallAppsRanking(app);
        runChartRunnables();

        assertEquals(1, rank(skyWeather, RankType.OVERALL));
        assertEquals(1, rank(skyWeatherPro, RankType.OVERALL));
        List<Intent> notified = notifications();
        assertEquals(1, notified.size());
        assertEquals(skyWeather.getID(), notified.get(0).getIntExtra("SELECTED_APP_ID", -1));
        assertEquals(30, ((Ranking) notified.get(0).getSerializableExtra("OLD_RANKING")).getRank());
        assertEquals(1, ((Ranking) notified.get(0).getSerializableExtra("NEW_RANKING")).getRank());
        assertEquals(5, prefs.getOverallRankMilestone(skyWeather.getID()));
    }

    /** A store answering 503 blocks further calls: polling is turned off and the block announced. */
    @Test
    public void aBlockedStoreTurnsPollingOffAndAnnouncesIt() throws Exception {
        App gardenPlus = watch(104, "com.example.gardensolitaire.plus");
        StubServer.setFailure(503);

        AppStatsUtil.refreshGrossingAppsRanking(app);
        runChartRunnables();

        assertTrue(prefs.isApiCallBlocked());
        assertFalse(prefs.isPollingModeOn());
        assertTrue(sent("dorrarix.appstats.alarm.api_call_blocked") > 0);
        assertEquals(0, prefs.getGRLastUpdateTimestamp());
        assertEquals(-1, rank(gardenPlus, RankType.GROSSING));
    }

    /** A store that can't be reached ends each chart run with one error, storing nothing. */
    @Test
    public void anUnreachableStoreEndsTheRunWithAnError() throws Exception {
        App skyWeather = watch(101, "com.example.skyweather");
        StubServer.stop();
        try {
            AppStatsUtil.refreshOverallAppsRanking(app);
            runChartRunnables();
        } finally {
            StubServer.start();
        }

        assertEquals(2, sent("dorrarix.appstats.alarm.unknown_error"));
        assertEquals(-1, rank(skyWeather, RankType.OVERALL));
    }

    /** Puts a watched app into SQLite, under its backend id, as the store's details page shows it. */
    private App watch(int id, String packageName) throws Exception {
        App app = HttpFetcher.fetch("https://play.google.com/store/apps/details?id=" + packageName)
                .createApplication(packageName);
        app.setID(id);
        db.insertApp(app);
        return db.getAppByPackageName(packageName);
    }

    /**
     * Delivers the broadcasts sent so far, then waits until the runnables they submitted, and the
     * ones those submitted in turn, have run on the single request thread.
     */
    private void runChartRunnables() {
        shadowOf(Looper.getMainLooper()).idle();
        for (int round = 0; round < 2; round++) {
            AtomicBoolean done = new AtomicBoolean();
            new AppStatsRunnable(app) {
                @Override
                public void run() {
                    done.set(true);
                }
            }.submitRequest();
            Screens.waitFor(done::get);
        }
    }

    private int rank(App watched, RankType type) {
        Ranking ranking = db.getLatestRankingByRankType(watched.getID(), type);
        return ranking == null ? -1 : ranking.getRank();
    }

    private List<Intent> notifications() {
        List<Intent> notified = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("dorrarix.appstats.notify_event".equals(intent.getAction())) {
                notified.add(intent);
            }
        }
        return notified;
    }

    private int sent(String action) {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    private static String today() {
        return DateFormats.getLocalDateAsString(Calendar.getInstance().getTimeInMillis(), "yyyy-MM-dd");
    }

    private static Ranking ranking(App watched, int rank, long timestamp) {
        Ranking ranking = new Ranking();
        ranking.setAppID(watched.getID());
        ranking.setRankType(RankType.OVERALL);
        ranking.setRank(rank);
        ranking.setTimestamp(timestamp);
        return ranking;
    }
}
