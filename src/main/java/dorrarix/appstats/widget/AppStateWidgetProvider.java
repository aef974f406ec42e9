/*
 * Widget provider for the rating widgets: updates hand off to AppStatsUtil to refresh the widgets,
 * and deletion removes each deleted widget's stored settings.
 */
package dorrarix.appstats.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import dorrarix.appstats.helper.data.PrefsDataStore;
import dorrarix.appstats.helper.util.AppStatsUtil;
import dorrarix.util.L;

public class AppStateWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        L.d(context.getPackageName(), "AppStateWidgetProvider onUpdate called.");

        // The ids passed in are not forwarded; the helper works from the context alone.
        AppStatsUtil.updateAllWidgets(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Same preferences file that UpdateWidgetService reads widget info from.
        PrefsDataStore prefs = new PrefsDataStore(context, "dorrarix.appstats_preferences");
        super.onDeleted(context, appWidgetIds);
        for (int appWidgetId : appWidgetIds) {
            prefs.deleteWidgetInfo(appWidgetId);
        }
    }
}
