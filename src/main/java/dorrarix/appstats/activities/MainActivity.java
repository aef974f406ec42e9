/*
 * Hosts the home screen in a drawer layout and passes the launch extras to a HomeFragment. When
 * those extras carry SELECTED_APP_ID and that app is found in Realm, a DashboardFragment for it is
 * set on top. Menu selections go to the top fragment first.
 */
package dorrarix.appstats.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import dorrarix.appstats.fragments.CoreFragment;
import dorrarix.appstats.fragments.DashboardFragment;
import dorrarix.appstats.fragments.HomeFragment;
import dorrarix.appstats.global.AppStatsCacher;
import dorrarix.appstats.helper.data.RealmHelper;
import dorrarix.appstats.model.App;
import dorrarix.appstats.model.AppStatsTab;
import dorrarix.util.L;

import com.appstats.android.R;

public class MainActivity extends CoreActivity {

    protected MenuItem mRefreshItem;
    protected Menu mMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mUseDrawer = true;
        super.onCreate(savedInstanceState, R.layout.activity_main);
        L.d();

        Bundle args = getIntent().getExtras();
        CoreFragment fragment = new HomeFragment();

        if (fragment != null) {
            fragment.setArguments(args);
            setFragment(fragment);
        }

        // A notification's SELECTED_APP_ID opens that app's dashboard over the home fragment, when
        // the app is stored on the device.
        App selectedApp = (args != null) ? RealmHelper.getApp(args.getInt("SELECTED_APP_ID", 0)) : null;
        if (selectedApp != null) {
            DashboardFragment dashboard = new DashboardFragment();
            // The dashboard opens on the watching tab with the watching cache id.
            dashboard.setArguments(selectedApp, AppStatsTab.WATCHING, AppStatsCacher.getWatchingUid());
            setFragment(dashboard);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // When a top fragment exists, its answer is returned as is and the base class never sees
        // the item.
        CoreFragment fragment = getTopFragment();
        if (fragment != null)
            return fragment.onOptionsItemSelected(menuItem);
        return super.onOptionsItemSelected(menuItem);
    }



    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }
}
