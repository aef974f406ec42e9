/*
 * Top-charts screen with five tabs in a fixed order: paid, free, grossing, new paid and new free.
 * For each page the parent tabs fragment asks getFragment, which builds a new AppsFragment with
 * the tab's chart type from getChartAppType, the tab and this fragment as its parent.
 */
package dorrarix.appstats.fragments;

import android.os.Bundle;

import dorrarix.appstats.helper.network.ServerManager;
import dorrarix.appstats.model.AppStatsTab;

import com.appstats.android.R;

import java.util.ArrayList;
import java.util.List;

public class TopAppsFragment extends TabsFragment {
    protected ServerManager mServerManager;

    public TopAppsFragment() {
        super();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mServerManager = new ServerManager();
    }

    @Override
    public void setActionBar() {
        super.setActionBar();
        // Sets the top-apps title on top of the base action bar setup.
        setTitle(getString(R.string.top_apps));
    }

    @Override
    public CoreFragment getFragment(int position) {

        // Position indexes the list built by getTabs; for example, position 2 is GROSSING, so that
        // page loads the top-grossing chart type.
        AppStatsTab tab = getTabs().get(position);
        String type = getChartAppType(tab);

        final CoreFragment fragment = new AppsFragment(getCoreActivity(), type, tab, this);

        return fragment;
    }

    @Override
    public List<AppStatsTab> getTabs() {

        // A new list is built on every call; its order fixes each tab's page index, and its size
        // is the pager's page count.
        List<AppStatsTab> tabTypes = new ArrayList<AppStatsTab>();

        tabTypes.add(AppStatsTab.PAID);
        tabTypes.add(AppStatsTab.FREE);
        tabTypes.add(AppStatsTab.GROSSING);
        tabTypes.add(AppStatsTab.NEW_PAID);
        tabTypes.add(AppStatsTab.NEW_FREE);

        return tabTypes;
    }
}
