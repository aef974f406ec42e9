package dorrarix.appstats.activities;

import android.os.Bundle;

import dorrarix.appstats.helper.data.RealmHelper;
import dorrarix.appstats.model.App;
import dorrarix.appstats.model.AppStatsTab;

/**
 * Base for screens about one app: mApp is the app named by the SELECTED_APP_ID extra, read from
 * Realm once the layout is set; mTab is the tab the screen was opened from.
 */
public abstract class AppDetailActivity extends CoreActivity {

    protected App mApp;
    protected AppStatsTab mTab;

    @Override
    protected void onCreate(Bundle savedInstanceState, int layoutId) {
        super.onCreate(savedInstanceState, layoutId);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mApp = RealmHelper.getApp(bundle.getInt("SELECTED_APP_ID", 0));
        }
    }
}
