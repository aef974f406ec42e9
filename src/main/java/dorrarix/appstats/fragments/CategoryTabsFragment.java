/*
 * Shows one category as two tabs, top paid and top free. Each tab gets an AppsFragment whose chart
 * type string is built from the category code.
 */
package dorrarix.appstats.fragments;

import android.os.Bundle;

import dorrarix.appstats.constants.Category;
import dorrarix.appstats.helper.network.ServerManager;
import dorrarix.appstats.model.AppStatsTab;
import dorrarix.util.L;

import java.util.ArrayList;
import java.util.List;

public class CategoryTabsFragment extends TabsFragment {

    protected Category mCategory;
    protected ServerManager mServerManager;

    @Override
    public List<AppStatsTab> getTabs() {

        List<AppStatsTab> tabTypes = new ArrayList<>();
        tabTypes.add(AppStatsTab.TOP_PAID_CATEGORY);
        tabTypes.add(AppStatsTab.TOP_FREE_CATEGORY);

        return tabTypes;
    }

    public CategoryTabsFragment() {

        super();
    }

    public CategoryTabsFragment(Category category) {

        // The no-argument constructor leaves mCategory null, and setActionBar and getUniqueId then
        // fall back to the base behaviour.
        mCategory = category;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        mServerManager = new ServerManager();
    }

    public Category getCategory() {
        return mCategory;
    }

    @Override
    public void setActionBar() {

        super.setActionBar();

        if (mCategory != null) {
            L.d("category :%s", mCategory);

            this.setTitle(mCategory.getTitle());
        }
    }

    @Override
    public String getUniqueId() {
        // Each category gets its own id: the base id, a hyphen, and the code.
        return mCategory != null ? super.getUniqueId() + "-" + mCategory.getCode() : super.getUniqueId();
    }

    @Override
    public CoreFragment getFragment(int position) {

        // position indexes the getTabs order, so 0 is paid and 1 is free.
        AppStatsTab tab = getTabs().get(position);

        String type;
        // A meta category with a code such as "GAMES" on the free tab gives "games_free". Any
        // other category gets getChartAppType's prefix followed by the lowercase code.
        if (mCategory.isMetaCategory()) {
            type = String.format("%s_%s", mCategory.getCode().toLowerCase(),
                    AppStatsTab.TOP_FREE_CATEGORY.equals(tab) ? "free" : "paid");
        } else {
            type = String.format("%s%s", getChartAppType(tab), mCategory.getCode().toLowerCase());
        }

        L.d("Category: %s, Type: %s", mCategory.getTitle(), type);

        AppsFragment fragment = new AppsFragment(getCoreActivity(), type, getTabs().get(position), this);
        return fragment;
    }

}
