/*
 * Started service that redraws every widget of AppStateWidgetProvider in one pass and then stops
 * itself. For each widget id it reads the saved WidgetInfo from preferences and asks the database
 * helper for the latest matching rating. It fills a fresh RemoteViews with the app name, the
 * formatted average and a type-dependent text color, adds a tap action that opens
 * AppStatsActivity, and pushes the views to the widget manager.
 */
package dorrarix.appstats.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;
import android.widget.RemoteViews;
import android.widget.Toast;

import dorrarix.appstats.activities.AppStatsActivity;
import dorrarix.appstats.helper.DatabaseHelper;
import dorrarix.appstats.helper.data.PrefsDataStore;
import dorrarix.appstats.helper.data.SqliteDatabase;
import dorrarix.appstats.helper.util.AppStatsUtil;
import dorrarix.appstats.model.Rating;
import dorrarix.appstats.model.RatingType;
import dorrarix.appstats.model.WidgetInfo;
import dorrarix.util.L;

import com.appstats.android.R;

public class UpdateWidgetService extends Service {
    private static final String mTag = "UpdateWidgetService";

    /**
     * Obtained once in onCreate and used by every onStart.
     */
    protected DatabaseHelper mDatabaseHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        L.d(mTag, "onCreate called.");

        mDatabaseHelper = SqliteDatabase.getDatabaseHelper(getApplicationContext());
    }

    @Override
    public void onStart(Intent intent, int startId) {
        L.d(mTag, "onStart called.");

        PrefsDataStore prefs = new PrefsDataStore(getApplicationContext(), "dorrarix.appstats_preferences");
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        ComponentName cmpAppWidget = new ComponentName(this, AppStateWidgetProvider.class);
        int[] allWidgetsIds = appWidgetManager.getAppWidgetIds(cmpAppWidget);

        for (int widgetId : allWidgetsIds) {
            // A new RemoteViews from the initial layout per widget, so nothing from an earlier
            // update is reused.
            RemoteViews rvWidget = new RemoteViews(getPackageName(), R.layout.widget_initial_layout);
            WidgetInfo widgetInfo = prefs.getWidgetInfo(widgetId);

            // Widgets with no saved info are skipped and keep whatever they showed before.
            if (null != widgetInfo) {
                rvWidget.setTextViewText(R.id.tvAppNameWidget, widgetInfo.getAppName());

                Rating rating = mDatabaseHelper.getLatestRatingForWidget(widgetInfo);
                if (rating != null) {
                    // Decimal places follow the precision format stored in preferences.
                    String formattedAverageRating = AppStatsUtil.parseDecimalFormat(rating.getAverageRating(), prefs.getCurrentPrecisionFormat());

                    rvWidget.setTextViewText(R.id.tvAppCurrentRatingWidget, formattedAverageRating);
                    // Average-rating widgets get gray text and daily-rating widgets near-black
                    // text; any other rating type keeps the layout's default colors.
                    if (widgetInfo.getRatingType().compareTo(RatingType.AVERAGE_RATING) == 0) {
                        rvWidget.setTextColor(R.id.tvAppNameWidget, Color.parseColor("#A4A4A4"));
                        rvWidget.setTextColor(R.id.tvAppCurrentRatingWidget, Color.parseColor("#A4A4A4"));
                    } else if (widgetInfo.getRatingType().compareTo(RatingType.DAILY_RATING) == 0) {
                        rvWidget.setTextColor(R.id.tvAppNameWidget, Color.parseColor("#151515"));
                        rvWidget.setTextColor(R.id.tvAppCurrentRatingWidget, Color.parseColor("#151515"));
                    }
                } else {
                    // With no stored rating the widget shows N/A, and a long toast is raised once
                    // per such widget.
                    Toast.makeText(getApplicationContext(), "Sorry, Not enough data of rating.", Toast.LENGTH_LONG).show();
                    rvWidget.setTextViewText(R.id.tvAppCurrentRatingWidget, "N/A");
                }

                Intent clickIntent = new Intent(getApplicationContext(), AppStatsActivity.class);
                // Request code 0 and an identical intent for every widget mean all widgets share
                // one PendingIntent, which FLAG_UPDATE_CURRENT refreshes in place.
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                rvWidget.setOnClickPendingIntent(R.id.tvAppName, pendingIntent);

                appWidgetManager.updateAppWidget(widgetId, rvWidget);
            }
        }

        // Runs after the loop, so the service stops once every widget has been handled.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        L.d(mTag, "onDestroy called.");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so binding to this service is not supported; it is only started.
        return null;
    }
}
