/*
 * Initializes the inherited analytics helper with this app's fixed key string.
 */
package dorrarix.appstats.util;

import android.content.Context;

import dorrarix.util.AnalyticsUtil;

public class AppStatsAnalyticsUtil extends AnalyticsUtil {
    public static void init(Context ctx) {
        init(ctx, "YOUR_ANALYTICS_API_KEY");
    }
}
