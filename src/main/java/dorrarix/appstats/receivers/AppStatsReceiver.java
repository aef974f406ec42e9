/*
 * Turns alarm broadcasts into work: the two polling actions start PollingService, and each chart
 * alarm action submits requests through that chart's runnable. Actions are compared as exact
 * strings, and an action that matches none of them does nothing beyond the debug log.
 */
package dorrarix.appstats.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dorrarix.appstats.helper.data.PrefsDataStore;
import dorrarix.appstats.helper.runnable.CategoryRankingRunnable;
import dorrarix.appstats.helper.runnable.FeaturedAppRunnable;
import dorrarix.appstats.helper.runnable.GrossingAppsRankingRunnable;
import dorrarix.appstats.helper.runnable.NewAppsRankingRunnable;
import dorrarix.appstats.helper.runnable.OverallAppsRankingRunnable;
import dorrarix.appstats.services.PollingService;
import dorrarix.util.L;

import java.util.Calendar;

public class AppStatsReceiver extends BroadcastReceiver {

    public static final String mTag = "AppStatsReceiver";

    protected PrefsDataStore mDataStore;

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        L.d(mTag, "onReceive called. Action : " + action,
                new Object[]{});
        boolean rankingRefresh = intent.getBooleanExtra("RANKING_REFRESH", false);
        this.mDataStore = new PrefsDataStore(context, "dorrarix.appstats_preferences");
        Calendar cal = Calendar.getInstance();
        // Only the two polling alarm actions start PollingService.
        if ("dorrarix.appstats.alarm_polling".equals(action)
                || "dorrarix.appstats.alarm_polling_midnight".equals(action)) {
            // intent to start PollingService
            Intent pollIntent = new Intent(context, PollingService.class);
            // On a service that is already running, this delivers another start command rather
            // than creating a second instance.
            context.startService(pollIntent);
        }
        // The chart alarms and the refreshes from settings run the chart's runnables.
        if ("dorrarix.appstats.alarm.overall_ranking".equals(action)) {
            // Each chart alarm except grossing submits two requests, one built with true and one
            // with false, each from a new runnable object. The grossing runnable takes no flag and
            // submits once.
            new OverallAppsRankingRunnable(context, true).submitRequest();
            new OverallAppsRankingRunnable(context, false).submitRequest();
        } else if ("dorrarix.appstats.alarm.category_ranking".equals(action)) {
            new CategoryRankingRunnable(context, true).submitRequest();
            new CategoryRankingRunnable(context, false).submitRequest();
        } else if ("dorrarix.appstats.alarm.grossing_ranking".equals(action)) {
            new GrossingAppsRankingRunnable(context).submitRequest();
        } else if ("dorrarix.appstats.alarm.new_ranking".equals(action)) {
            new NewAppsRankingRunnable(context, true).submitRequest();
            new NewAppsRankingRunnable(context, false).submitRequest();
        } else if ("dorrarix.appstats.alarm.featured_apps".equals(action)) {
            new FeaturedAppRunnable(context, true).submitRequest();
            new FeaturedAppRunnable(context, false).submitRequest();
        }
    }
}
