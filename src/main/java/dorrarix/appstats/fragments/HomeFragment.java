/*
 * Single-tab screen for watched apps, built on TabsFragment with the tab strip hidden. On creation
 * it makes the toolbar scroll away and come back on any upward scroll, and shows the edit FAB.
 * getFragment builds a FeedFragment for the feed tab or an AppsFragment for others. With the tab
 * list given here, position 0 is WATCHING, which yields an AppsFragment.
 */
package dorrarix.appstats.fragments;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.view.View;

import dorrarix.appstats.helper.network.ServerManager;
import dorrarix.appstats.model.AppStatsTab;

import com.appstats.android.R;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends TabsFragment {
    protected ServerManager mServerManager;

    @Override
    public void init() {
        super.init();
        // Hidden because getTabs yields only one tab.
        mTabs.setVisibility(View.GONE);
    }

    @Override
    public String getUniqueId() {
        // A fixed id, the WATCHING tab's text, independent of any app.
        return AppStatsTab.WATCHING.toString();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mServerManager = new ServerManager();
        ((AppBarLayout.LayoutParams) getToolbar().getLayoutParams()).setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        showFAB(mView);
        setFABEditIcon(mView);
    }

    @Override
    public void setActionBar() {
        super.setActionBar();
        setTitle(getString(R.string.watched_apps));
    }

    @Override
    public CoreFragment getFragment(int position) {
        AppStatsTab appsTab = getTabs().get(position);
        CoreFragment fragment;
        if (AppStatsTab.FEED.equals(appsTab)) {
            fragment = new FeedFragment();
        } else {
            String chartAppType = getChartAppType(appsTab);

            fragment = new AppsFragment(getCoreActivity(), chartAppType, appsTab, this, false);
        }
        return fragment;
    }

    @Override
    public List<AppStatsTab> getTabs() {
        // A new list on each call; this local is unrelated to the mTabs view hidden in init.
        List<AppStatsTab> mTabs = new ArrayList<>();
        mTabs.add(AppStatsTab.WATCHING);
        return mTabs;
    }
}
