/*
 * Base fragment that owns a screen's toolbar, app bar and navigation-drawer toggle and connects
 * them to the hosting CoreActivity. Subclasses must assign mView before onActivityCreated, because
 * initToolbar looks up the toolbar and app bar inside it when useToolbar returns true. On each
 * resume, onVisible expands the app bar and calls setActionBar, which needs mDrawerToggle from
 * initToolbar and picks drawer or up navigation from getType. In onOptionsItemSelected the home
 * button means back, and other items go first to the activity's onCoreOptionsItemSelected.
 */
package dorrarix.appstats.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import dorrarix.appstats.AppStatsAppImpl;
import dorrarix.appstats.FragmentStackHelper.FragmentType;
import dorrarix.appstats.activities.CoreActivity;
import dorrarix.appstats.helper.data.PrefsDataStore;
import dorrarix.appstats.model.App;
import dorrarix.util.L;

import com.appstats.android.R;

public class CoreFragment extends Fragment {

    protected View mView;

    protected AppBarLayout mAppBar;
    protected Toolbar mToolbar;
    protected ActionBarDrawerToggle mDrawerToggle;
    protected CollapsingToolbarLayout mCollapsingToolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the framework never calls onCreateOptionsMenu here, so the icon tinting
        // below would not run.
        setHasOptionsMenu(true);
    }

    /*
     * Lifecycle
     */

    @Override
    public void onResume() {
        super.onResume();
        onVisible();
    }

    /**
     * mAppBar stays null until initToolbar runs, so this does nothing before onActivityCreated or
     * when useToolbar returns false.
     */
    public void onVisible() {
        if (getCoreActivity() != null) {
            if (getAppBar() != null) {
                getAppBar().setExpanded(true);
                setActionBar();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        onHidden();
    }

    /**
     * Empty hook called from onStop; subclasses can override it to react when the fragment stops.
     */
    public void onHidden() {

    }

    /**
     * App Bar
     */

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public AppBarLayout getAppBar() {
        return mAppBar;
    }

    public CollapsingToolbarLayout getCollapsingToolbarLayout() {
        return mCollapsingToolbar;
    }

    /**
     * Requires initToolbar to have run, since mDrawerToggle and the toolbar are used without null
     * checks. The first listener makes the navigation icon toggle the drawer. For PARENT and CHILD
     * it is replaced by one that acts as back. For any type other than HOME, PARENT and CHILD, the
     * drawer listener stays and the indicator is left as it was.
     */
    public void setActionBar() {
        L.d("class:%s type:%s", getClass().getSimpleName(), getType().toString());

        final ActionBar actionbar = getCoreActivity().getSupportActionBar();
        actionbar.setDisplayShowTitleEnabled(true);

        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCoreActivity().getDrawerHelper().toggle();
            }
        });

        if (getType() == FragmentType.HOME) {
            // Top level
            mDrawerToggle.setDrawerIndicatorEnabled(true);
            actionbar.setDisplayHomeAsUpEnabled(false);
            mDrawerToggle.syncState();
        } else if (getType() == FragmentType.PARENT || getType() == FragmentType.CHILD) {
            mDrawerToggle.setDrawerIndicatorEnabled(false);
            actionbar.setDisplayHomeAsUpEnabled(true);

            // Allow up navigation
            getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getCoreActivity().onBackPressed();
                }
            });
        }
    }


    public CoreActivity getCoreActivity() {
        return (CoreActivity) getActivity();
    }

    public AppStatsAppImpl getApp() {
        return (AppStatsAppImpl) getCoreActivity().getApplication();
    }

    /**
     * @return The unique tag used for this fragment
     */
    public String getUniqueId() {
        // Used uniquely identify fragment
        return getClass().getSimpleName();
    }

    public void setTitle(String title) {
        if (useToolbar()) {
            mToolbar.setTitle(title);
        }
    }

    public void cancelThreadedRequest(String tag) {
        getApp().getThreadedRequestQueue().cancelAll(tag);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (useToolbar()) {
            initToolbar();
        }
    }

    public void initToolbar() {
        L.d("DetailBaseFragment");
        // mView must already be set by the subclass here, or these lookups fail.
        mToolbar = (Toolbar) mView.findViewById(R.id.toolbar);
        mAppBar = (AppBarLayout) mView.findViewById(R.id.appbar);

        // Configure the material navigation drawer
        getCoreActivity().setSupportActionBar(mToolbar);

        getCoreActivity().getDrawer().setToolbar(getCoreActivity(), mToolbar);

        // The toggle ties the drawer layout to this toolbar and is handed to the drawer so both
        // share it; syncState then draws the indicator for the drawer's current state.
        mDrawerToggle = new ActionBarDrawerToggle(getCoreActivity(),
                getCoreActivity().getDrawer().getDrawerLayout(), mToolbar, R.string.material_drawer_open, R.string.material_drawer_close);
        getCoreActivity().getDrawer().setActionBarDrawerToggle(mDrawerToggle);
        mDrawerToggle.syncState();

        mToolbar.inflateMenu(R.menu.menu_dashboard);
        // Toolbar menu clicks go straight to the activity's handler, bypassing this fragment's
        // onOptionsItemSelected.
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return getCoreActivity().onOptionsItemSelected(menuItem);
            }
        });

        // Allow tapping on the action bar back button
        getCoreActivity().getSupportActionBar().setHomeButtonEnabled(true);
        getCoreActivity().getSupportActionBar().setDisplayShowHomeEnabled(true);
    }


    /**
     * Subclasses return false to skip initToolbar; setTitle then does nothing, and onVisible skips
     * the action bar because mAppBar stays null.
     */
    public boolean useToolbar() {
        return true;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Tint the menu icons white
        super.onCreateOptionsMenu(menu, inflater);
        // mutate gives each icon its own drawable state, so tinting it white here does not recolor
        // the same icon resource used elsewhere.
        if (menu.size() != 0) {
            for (int i = 0; i < menu.size(); i++) {
                Drawable drawable = menu.getItem(i).getIcon();
                if (drawable != null) {
                    drawable.mutate();
                    drawable.setColorFilter(getResources().getColor(dorrarix.lib.R.color.white), PorterDuff.Mode.SRC_ATOP);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        // Returns true for home and for items the activity handled; only unhandled items fall
        // through to the framework default.
        if (id == android.R.id.home) {
            // Handle button click on the title bar to navigate the view
            getCoreActivity().onBackPressed();
        } else if (getCoreActivity().onCoreOptionsItemSelected(menuItem)) {
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    public Context getAppContext() {
        return getActivity().getApplicationContext();
    }

    protected void viewAppInPlayStore(App app) {
        if (app != null) {
            // Opens the app's store listing through the market scheme; a null app does nothing.
            Uri uri = Uri.parse("market://details?id=" + app.getPackageName());
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(uri);
            startActivity(i);
        }
    }

    public PrefsDataStore getPrefs() {
        return getCoreActivity().getPrefs();
    }

    public boolean isSingleLevel() {
        return true;
    }

    /**
     * Defaults to CHILD, so unless a subclass overrides this, setActionBar shows the up arrow and
     * the navigation icon acts as back.
     */
    public FragmentType getType() {
        return FragmentType.CHILD;
    }

    /*
     * Floating action button
     */

    public void showFAB(View parentView) {
        View view = parentView.findViewById(R.id.floating_button);

        // Visibility changes only when needed; a missing button is logged here, while hideFab
        // below ignores it silently.
        if (view != null && view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        } else if (view == null) {
            L.d("No floating button");
        }
    }

    public void hideFab(View parentView) {
        View view = parentView.findViewById(R.id.floating_button);

        if (view != null && view.getVisibility() != View.GONE) {
            view.setVisibility(View.GONE);
        }
    }

    public FloatingActionButton getFAB(View parentView) {
        return (FloatingActionButton) parentView.findViewById(R.id.floating_button);
    }

    public void setFABEditIcon(View parentView) {
        FloatingActionButton view = getFAB(parentView);
        if (view != null) {
            // This replaces the FAB's image drawable; the view background is left as it was.
            view.setImageResource(R.drawable.ic_create_black_24dp);
        }
    }
}
