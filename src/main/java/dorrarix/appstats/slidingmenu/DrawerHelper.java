/*
 * Builds and drives the activity's navigation drawer with the MaterialDrawer library. An account
 * header lists the device accounts with the current one first, and the item list puts fixed
 * entries around the active app and game categories from CategoryManager. Each click is dispatched
 * on the item's tag, either a Category or the item's localized title, to a fragment swap, the
 * settings activity or an ACTION_VIEW intent. mSelectedFragmentID holds the shown fragment's id so
 * that re-picking it does not reload it, and it must be set before any click reaches setFragment.
 */
package dorrarix.appstats.slidingmenu;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import dorrarix.appstats.CategoryManager;
import dorrarix.appstats.activities.CoreActivity;
import dorrarix.appstats.activities.PrefsActivity;
import dorrarix.appstats.constants.Category;
import dorrarix.appstats.constants.Constants;
import dorrarix.appstats.fragments.CategoryFragment;
import dorrarix.appstats.fragments.CategoryTabsFragment;
import dorrarix.appstats.fragments.CoreFragment;
import dorrarix.appstats.fragments.HomeFragment;
import dorrarix.appstats.fragments.SupportFragment;
import dorrarix.appstats.fragments.TopAppsFragment;
import dorrarix.appstats.global.AppStatsCacher;
import dorrarix.appstats.helper.data.AppStatsAccountManager;
import dorrarix.appstats.ui.DrawerSectionItem;
import dorrarix.global.DorrarixConstants;
import dorrarix.util.L;

import com.appstats.android.R;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import java.util.ArrayList;
import java.util.List;

public class DrawerHelper {
    protected CoreActivity mActivity;
    protected AppStatsAccountManager mAccountManager;
    protected Drawer mDrawer;
    protected CategoryManager mCategoryManager;
    /**
     * Each field holds the last instance made by its getter; the getters build a new fragment on
     * every call, so these never cache anything.
     */
    protected CoreFragment mTopAppsFragment, mAppsCatFragment, mGamesCatFragment, mHomeFragment, mFeedbackFragment;
    /**
     * Unique id of the fragment on screen, compared in setFragment; it stays null until onCreate()
     * or setSelectedFragmentUID sets it.
     */
    protected String mSelectedFragmentID = null;
    protected AccountHeader mAccountHeader;
    /**
     * Called with the newly chosen email after the user switches account in the drawer header.
     */
    public interface IAccountUpdateListener {
        public void onAccountUpdated(String pEmail);
    }
    protected IAccountUpdateListener mAccountUpdateListener;


    public DrawerHelper(CoreActivity pActivity) {
        super();
        this.mActivity = pActivity;
        // The category manager gets the application context rather than the activity, so it does
        // not hold the activity itself.
        mCategoryManager = new CategoryManager(mActivity.getApplicationContext());
    }

    public void onCreate() {
        onCreate(true);
        // Marks home as shown by reading the unique id of a freshly made HomeFragment, so a later
        // watched-apps click whose fragment reports the same id does not swap fragments.
        mSelectedFragmentID = getHomeFragment().getUniqueId();
    }

    public void setAccoutUpdateListener(IAccountUpdateListener pListener) {
        mAccountUpdateListener = pListener;
    }

    /**
     * Builds the drawer but leaves mSelectedFragmentID alone, so callers of this overload must
     * call setSelectedFragmentUID before a click reaches setFragment.
     */
    public void onCreate(boolean registerKeys) {
        L.d();
        // init the left menu
        initDrawer();
    }

    public Drawer getDrawer() {
        return mDrawer;
    }

    /**
     * The header is built first because the drawer builder takes it. Profiles start with the
     * current account, then each possible account not equal to it, so the current one appears
     * once; for example, current "a" with possible ["b", "a"] gives ["a", "b"].
     */
    public void initDrawer() {
        String currEmail = (new AppStatsAccountManager()).getCurrentAccount(mActivity);

        List<IProfile> profileList= new ArrayList<IProfile>();
        profileList.add(new ProfileDrawerItem().withEmail(currEmail));
        for (String email : (new AppStatsAccountManager()).getPossibleAccounts(mActivity)) {
            if (!email.equals(currEmail))
                profileList.add(new ProfileDrawerItem().withEmail(email));
        }

        mAccountHeader = new AccountHeaderBuilder()
                .withActivity(mActivity)
                .withCompactStyle(false)
                .withTranslucentStatusBar(true)
                .withProfiles(profileList)
                .withProfileImagesVisible(false)
                .withHeaderBackground(R.drawable.lollipop_wallpaper)
                .withOnAccountHeaderListener(new AccountHeader.OnAccountHeaderListener() {
                    @Override
                    public boolean onProfileChanged(View view, IProfile profile, boolean current) {
                        // The chosen email is saved as the current account in every case. The
                        // watch cache is cleared, the listener told and the drawer closed only
                        // when a listener is set; true is returned either way.
                        String email = profile.getEmail().getText();
                        (new AppStatsAccountManager()).setCurrentAccountName(mActivity, email);

                        if(mAccountUpdateListener != null){
                            AppStatsCacher.clearWatching(getCoreActivity());
                            mAccountUpdateListener.onAccountUpdated(email);
                            mDrawer.closeDrawer();
                        }
                        return true;
                    }

                })
                .build();

        // Stable ids are turned on, and the items come from getDrawerItems.
        mDrawer = new DrawerBuilder()
                .withActivity(mActivity)
                .withDrawerWidthPx(mActivity.getResources().getDimensionPixelSize(R.dimen.slidingmenu_width))
                .withHasStableIds(true)
                .withAccountHeader(mAccountHeader)
                .withDrawerItems(getDrawerItems())
                .withShowDrawerOnFirstLaunch(true)
                .withActionBarDrawerToggle(true)
                .withActionBarDrawerToggleAnimated(true)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        // Every item click, section headers included, goes through the dispatcher
                        // and then closes the drawer.
                        onDrawerClickAction(position, drawerItem);
                        mDrawer.closeDrawer();
                        return true;
                    }
                })
                .build();
    }


    /**
     * Category tags open a new CategoryTabsFragment. String tags are matched against the same
     * localized titles that getPrimaryItem and getSection stored as tags, so the "apps" and
     * "games" section headers also open their CategoryFragment. A string matching no branch, such
     * as the menu or cloud TV headers, does nothing.
     */
    public void onDrawerClickAction(int position,  IDrawerItem drawerItem){
        Object tag = drawerItem.getTag();
        if (tag instanceof Category) {
            Category category = (Category) tag;
            setFragment(getCategoryFragment(category), position);
        } else if (tag instanceof String){
            String str = (String) tag;
            if (str.equals(getString(R.string.watched_apps))) {
                setFragment(getHomeFragment(), position);
            } else if (str.equals(getString(R.string.top_apps))) {
                setFragment(getTopAppsFragment(), position);
            } else if (str.equals(getString(R.string.apps))) {
                setFragment(getAppsCatFragment(), position);
            } else if (str.equals(getString(R.string.games))) {
                setFragment(getGameCatFragment(), position);
            } else if (str.equals(getString(dorrarix.lib.R.string.settings))) {
                Intent intentSettingActivity = new Intent(getCoreActivity(), PrefsActivity.class);
                // REQUEST_CODE_SETTING is what the activity sees in onActivityResult for the
                // settings screen.
                getCoreActivity().startActivityForResult(intentSettingActivity, Constants.REQUEST_CODE_SETTING);
                getCoreActivity().closeLeftMenu();
            } else if (str.equals(getString(dorrarix.lib.R.string.support_feedback))) {
                setFragment(new SupportFragment(), position);
            }
            else if (str.equals(getString(dorrarix.lib.R.string.news_updates))) {
                onNewAndUpdatesClick();
            }
            else if (str.equals(getString(dorrarix.lib.R.string.play_store))) {
                onPlayStoreClick();
            }
            else if (str.equals(getString(dorrarix.lib.R.string.hdwidgets))) {
                onHDWidgetsClick();
            }
            else if (str.equals(getString(dorrarix.lib.R.string.dayframe))) {
                onDayframeClick();
            }
            else if (str.equals(getString(dorrarix.lib.R.string.cloudskipper))) {
                onCloudskipperClick();
            }

        }
    }

    /**
     * Swaps the activity's fragment only when the new fragment's id differs from the stored one
     * and then records it; an equal id is only logged.
     */
    public void setFragment(CoreFragment pFragment, int position) {
        if (!mSelectedFragmentID.equals(pFragment.getUniqueId())) {
            mSelectedFragmentID = pFragment.getUniqueId();
            mActivity.setFragment(pFragment);
        } else {
            L.d("same fragment ;%s", mSelectedFragmentID);
        }
    }

    /**
     * Order: watched apps, top apps, the apps section with its categories, the games section with
     * its categories, the menu section, then the cloud TV section and its links. Only category
     * items get identifiers, from one counter across both loops; three app categories get 0, 1 and
     * 2, and the first game category gets 3.
     */
    public List<IDrawerItem> getDrawerItems(){
        List<Category> appsCategory = mCategoryManager.getActiveApps(mActivity);
        List<Category> gamesCategory = mCategoryManager.getActiveGames(mActivity);
        List<IDrawerItem> items = new ArrayList<IDrawerItem>();
        int count = 0;
        // -1 as the description means none, because getPrimaryItem only adds one when the value is
        // above zero.
        items.add(getPrimaryItem(R.string.watched_apps, R.drawable.ic_remove_red_eye_black_24dp, -1, dorrarix.lib.R.color.material_grey));
        items.add(getPrimaryItem(R.string.top_apps, R.drawable.ic_trending_up_black_24dp, -1, dorrarix.lib.R.color.material_grey));
        items.add(getSection(R.string.apps, true));
            for (int i = 0; i < appsCategory.size(); i++) {
                Category category = appsCategory.get(i);
                PrimaryDrawerItem primaryDrawerItem = new PrimaryDrawerItem().withName(category.getTitle());
                primaryDrawerItem.withIdentifier(count++).withTag(category).withSelectable(true);
                primaryDrawerItem.withIcon(R.drawable.ic_android_black_24dp);
                primaryDrawerItem.withIconTintingEnabled(true);
                primaryDrawerItem.withIconColorRes(dorrarix.lib.R.color.material_grey);
                items.add(primaryDrawerItem);
                primaryDrawerItem.withSelectable(true);
            }
        items.add(getSection(R.string.games, true));
            for (int i = 0; i < gamesCategory.size(); i++) {
                Category category = gamesCategory.get(i);
                PrimaryDrawerItem primaryDrawerItem = new PrimaryDrawerItem().withName(category.getTitle());
                primaryDrawerItem.withIdentifier(count++).withTag(category).withSelectable(true);
                primaryDrawerItem.withIcon(R.drawable.ic_videogame_asset_black_24dp);
                primaryDrawerItem.withIconTintingEnabled(true);
                primaryDrawerItem.withIconColorRes(dorrarix.lib.R.color.material_grey);
                primaryDrawerItem.withSelectable(true);
                items.add(primaryDrawerItem);
            }
        items.add(getSection(R.string.menu, false));
        items.add(getPrimaryItem(dorrarix.lib.R.string.settings, R.drawable.ic_settings_black_24dp, -1, dorrarix.lib.R.color.material_grey));
        items.add(getPrimaryItem(dorrarix.lib.R.string.support_feedback, R.drawable.ic_feedback_black_24dp, -1, dorrarix.lib.R.color.material_grey));
        items.add(getSection(dorrarix.lib.R.string.cloud_tv, false));
        items.add(getPrimaryItem(dorrarix.lib.R.string.news_updates, R.drawable.ic_chrome_reader_mode_black_24dp, -1, dorrarix.lib.R.color.material_grey));
        items.add(getPrimaryItem(dorrarix.lib.R.string.play_store, R.drawable.ic_shop_black_24dp, -1, dorrarix.lib.R.color.material_grey));
        // These use the three-argument overload, so their icons are not tinted and keep their own
        // colours.
        items.add(getPrimaryItem(dorrarix.lib.R.string.hdwidgets, dorrarix.lib.R.drawable.ic_sidemenu_hdwidgets));
        items.add(getPrimaryItem(dorrarix.lib.R.string.dayframe, dorrarix.lib.R.drawable.ic_sidemenu_dayframe));
        items.add(getPrimaryItem(dorrarix.lib.R.string.cloudskipper, dorrarix.lib.R.drawable.ic_sidemenu_cloudskipper));
        return items;
    }
    public CoreFragment getCategoryFragment(Category pCategory){
        return new CategoryTabsFragment(pCategory);
    }


    public String getString(int id){
        return mActivity.getString(id);
    }

    public IDrawerItem getPrimaryItem(int title) {
        return getPrimaryItem(title, -1);
    }

    public IDrawerItem getPrimaryItem(int title, int icon){
        return getPrimaryItem(title, icon, -1);
    }

    /**
     * Zero and negative icon or description values are treated as absent. The tag is the localized
     * title so that onDrawerClickAction can tell the item apart by string.
     */
    public IDrawerItem getPrimaryItem(int title, int icon, int description) {
        PrimaryDrawerItem item = new PrimaryDrawerItem().withName(mActivity.getString(title)).withSelectable(
                true).withTag(mActivity.getString(title));

        if (icon > 0) {
            item.withIcon(icon);
        }
        if (description > 0) {
            item.withDescription(mActivity.getString(description));
        }

        return item;
    }

    /**
     * Like the three-argument form, but a colour resource above zero also turns on icon tinting
     * with that colour.
     */
    public IDrawerItem getPrimaryItem(int title, int icon, int description, int iconColor) {
        PrimaryDrawerItem item = new PrimaryDrawerItem().withName(mActivity.getString(title)).withSelectable(
                true).withTag(mActivity.getString(title));

        if (icon > 0) {
            item.withIcon(icon);
        }
        if (description > 0) {
            item.withDescription(mActivity.getString(description));
        }
        if (iconColor > 0) {
            item.withIconTintingEnabled(true);
            item.withIconColorRes(iconColor);
        }

        return item;
    }

    public CoreActivity getCoreActivity() {
        return mActivity;
    }

    /**
     * Opens the blog address in whatever app handles ACTION_VIEW for it.
     */
    public void onNewAndUpdatesClick()
    {
        String url = "http://blog.vendor.example";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        getCoreActivity().startActivity(i);
    }

    public void onPlayStoreClick()
    {
        // The store address comes from DorrarixConstants; the other link handlers below follow the
        // same ACTION_VIEW pattern with their own constant.
        Uri uri = DorrarixConstants.MARKET_DORRARIX_URI;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(uri);
        getCoreActivity().startActivity(i);
    }

    public void onDorraRixClick()
    {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(DorrarixConstants.DORRARIX_URI);
        getCoreActivity().startActivity(i);
    }

    public void onDayframeClick()
    {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(DorrarixConstants.MARKET_DAYFRAME_URI);
        getCoreActivity().startActivity(i);
    }

    public void onCloudskipperClick()
    {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(DorrarixConstants.MARKET_CLOUDSKIPPER_URI);
        getCoreActivity().startActivity(i);
    }

    public void onHDWidgetsClick()
    {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(DorrarixConstants.MARKET_HDWIDGETS_URI);
        getCoreActivity().startActivity(i);
    }

    /**
     * The section's title is stored as its tag too, so section clicks reach the string branch of
     * onDrawerClickAction.
     */
    public IDrawerItem getSection(int nameResId, boolean dividerVisible){
        return new DrawerSectionItem().withName(getString(nameResId), dividerVisible).withTag(getString(nameResId));
    }

    public boolean isDrawerOpen() {
        return mDrawer.isDrawerOpen();
    }

    public void openLeftDrawer() {
        // Opens only when closed, so repeated calls do nothing.
        if (!mDrawer.isDrawerOpen()) {
            mDrawer.openDrawer();
        }
    }

    public void closeLeftDrawer() {
        // Closes only when open, so it can be called whatever the drawer's state.
        if (mDrawer.isDrawerOpen()) {
            mDrawer.closeDrawer();
        }
    }

    public void updateCategory() {
        // Puts the items in again, so changes to active categories show up. The drawer itself is
        // kept: building another one would wrap it inside a second drawer layout.
        mDrawer.setItems(getDrawerItems());
    }

    /**
     * Each call replaces mHomeFragment with a new instance; onCreate() also calls it to read the
     * home id.
     */
    public CoreFragment getHomeFragment() {
        mHomeFragment = new HomeFragment();
        return mHomeFragment;
    }

    public CoreFragment getFeebackFragment() {
        mFeedbackFragment = new SupportFragment();
        return mFeedbackFragment;
    }

    public CoreFragment getGameCatFragment() {
        mGamesCatFragment = new CategoryFragment(false);
        return mGamesCatFragment;
    }

    public CoreFragment getAppsCatFragment() {
        mAppsCatFragment = new CategoryFragment(true);
        return mAppsCatFragment;
    }

    public CoreFragment getTopAppsFragment() {
        mTopAppsFragment = new TopAppsFragment();
        return mTopAppsFragment;
    }

    /**
     * Flips the drawer between open and closed, based on its state right now.
     */
    public void toggle() {
        if (mDrawer.isDrawerOpen()) {
            mDrawer.closeDrawer();
        } else {
            mDrawer.openDrawer();
        }
    }

    /**
     * For fragments shown by other paths than the drawer, so the next setFragment compares against
     * the right id.
     */
    public void setSelectedFragmentUID(String pUid) {
        mSelectedFragmentID = pUid;
    }

    public interface DrawerToggleListener {
        void onClosed();
    }
}
