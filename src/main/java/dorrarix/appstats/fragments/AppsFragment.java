/*
 * Shows one tab's list of apps in a RecyclerView grid, fed by a PollStream that fetches pages from
 * a server and reports back through a listener holding the fragment only weakly. On becoming
 * visible it reads the cached list and starts a server load when the stream has no data, or when
 * the account changed on the WATCHING tab. About 50 ms later it puts cached or freshly loaded data
 * on screen. Stream results go through a background thread that swaps in stored Realm copies, then
 * return to the UI thread to update the adapter or show an empty or failure message. The inner
 * adapter draws app rows plus a null placeholder row as a loading footer, and asks for the next
 * page when scrolling nears the end. WATCHING behaves differently throughout: it replaces its
 * whole list, empties it on an account change, never pages, and its floating button opens an
 * editor instead of scrolling to the top.
 */
package dorrarix.appstats.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import dorrarix.appstats.FragmentStackHelper;
import dorrarix.appstats.PollStream;
import dorrarix.appstats.activities.EditAppListActivity;
import dorrarix.appstats.constants.Constants;
import dorrarix.appstats.global.AppStatsCacher;
import dorrarix.appstats.helper.NumberFormats;
import dorrarix.appstats.helper.data.AppStatsAccountManager;
import dorrarix.appstats.helper.data.PrefsCacheStore;
import dorrarix.appstats.helper.data.PrefsDataStore;
import dorrarix.appstats.helper.data.RealmHelper;
import dorrarix.appstats.helper.network.ServerManager;
import dorrarix.appstats.helper.util.AppStatsUtil;
import dorrarix.appstats.model.App;
import dorrarix.appstats.model.AppPrice;
import dorrarix.appstats.model.AppStatsTab;
import dorrarix.appstats.model.AppVersion;
import dorrarix.appstats.model.Event;
import dorrarix.appstats.model.EventCategory;
import dorrarix.appstats.model.Ranking;
import dorrarix.appstats.model.Rating;
import dorrarix.appstats.slidingmenu.DrawerHelper;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;

import com.appstats.android.R;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AppsFragment extends CoreFragment {
    protected ServerManager                 mServerManager;
    protected TabsFragment                  mTabsFragment;
    /**
     * Source of the app list: built in the constructor, it seeds the adapter in initView and
     * serves every load and next-page request.
     */
    protected PollStream                    mStream;
    protected TextView                      mFailureView;
    protected View                          mEmptyView;
    protected RecyclerView                  mRecyclerView;
    private RecyclerView.OnScrollListener   mFabScrollListener;
    /**
     * onVisible reads this to blank the failure text before reloading; unsetFailureMessage sets it
     * back to false.
     */
    protected boolean                       mIsFailure;
    protected SwipeRefreshLayout            mSwipeContainer;
    protected AppStatsTab                   mTab;
    /**
     * Set to the chart type in the constructor. It is the key for the cached list in
     * AppStatsCacher and is passed on to DashboardFragment.
     */
    protected String                        mUniqueId;
    protected PrefsDataStore                mPrefs;
    protected AppListAdapter                mAppListAdapter;
    protected AppStatsAccountManager        mAccountManager;
    /**
     * Made by init() on each onVisible and dropped in onHidden; load and loadNextPage hand it to
     * the stream, so results reach this fragment through it.
     */
    protected WeakAppsUpdatedListener       mAppsUpdatedListener;
    /**
     * When true, rows prefix the name with position plus one, so the row at position 2 reads "3.
     * Name".
     */
    protected boolean                       mShowRankIndex = false;
    /**
     * Set in onVisible and cleared in onHidden. Listener callbacks stop the refresh spinner or
     * show a failure only while this is true.
     */
    protected boolean                       mIsVisible = false;
    /**
     * Account captured at construction; onVisible compares it with the current account to detect a
     * switch.
     */
    protected String                        mAccountName = null;
    protected String                        mChartAppType;
    protected PrefsCacheStore               mCachePrefs;

    /**
     * Registered with the drawer in onActivityCreated and removed in onDestroy. The WATCHING list
     * depends on the account, so it is emptied before the reload, which keeps the previous
     * account's apps from showing meanwhile.
     */
    public DrawerHelper.IAccountUpdateListener mAccListener = new DrawerHelper.IAccountUpdateListener() {
        @Override
        public void onAccountUpdated(String accountName) {
            if (AppStatsTab.WATCHING.equals(mTab)) {
                setAppList(null);
            }
            load();
        }
    };

    /**
     * Same as the full constructor with rank numbering turned on.
     */
    public AppsFragment(Context context, String type, AppStatsTab tab, TabsFragment tabFragment) {
        this(context, type, tab, tabFragment, true);
    }

    /**
     * Builds the stream for this type and tab, seeds it with any cached list so rows can appear
     * before a server reply, and records the current account for later comparison in onVisible.
     */
    public AppsFragment(Context context, String type, AppStatsTab tab, TabsFragment tabFragment, boolean showRank) {
        this.mTab = tab;
        L.d("tab:%s type:%s" , mTab , type);
        this.mChartAppType = type;
        this.mTabsFragment = tabFragment;
        this.mUniqueId = mChartAppType;
        this.mShowRankIndex = showRank;

        mServerManager = new ServerManager();
        mStream = new PollStream(context,
                mServerManager,
                mChartAppType,
                mTab,
                mUniqueId);

        // The cache can return null when nothing is stored; the stream is then left with its own
        // starting list.
        List<App> appsList = AppStatsCacher.getAppList(context, mUniqueId);
        if(appsList != null) {
            L.d("App list :%s",appsList.size()+"");
            mStream.setAppList(AppStatsCacher.getAppList(context, mUniqueId));
        } else {
            L.d("Null app list");
        }

        mAccountManager = new AppStatsAccountManager();
        mAccountName = mAccountManager.getCurrentAccountName(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.d("onCreatView");
        // mView is kept by the base class, and initView looks up every child through it, so this
        // must run before initView.
        mView = inflater.inflate(R.layout.fragment_applist, null);
        return mView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The span count depends on orientation, so the layout manager and adapter are rebuilt.
        // setListView then puts the row click listener on the new adapter; without it, taps on
        // rows would do nothing.
        initView();
        setListView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initView reads mView and the resources, so it only runs while the fragment is attached.
        if (isAdded()) {
            initView();
        }
        // Lets the drawer reload this list when the user switches accounts.
        getCoreActivity().getDrawerHelper().setAccoutUpdateListener(mAccListener);
    }

    @Override
    public boolean useToolbar() {
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onVisible() {
        super.onVisible();
        mIsVisible = true;
        boolean accountChanged = false;

        L.d("isAdded:%s tab:%s", isAdded(),mTab);
        // All work below needs the inflated view, a tab and a stream; if any is missing, only
        // mIsVisible changes.
        if (isAdded() && getView() != null  && mTab != null && mStream != null) {
            if (mAccountManager != null && mAccountName != null) {
                // A different current account marks the list as stale; only the WATCHING tab acts
                // on that.
                if (!mAccountName.equals(mAccountManager.getCurrentAccountName(getCoreActivity()))) {
                    accountChanged = true;
                } else {
                    accountChanged = false;
                }
                // The new account is recorded, and both the stream's list and the visible list are
                // emptied so the old account's apps are not shown while the reload runs.
                if (mTab.equals(AppStatsTab.WATCHING) && accountChanged) {
                    mAccountName = mAccountManager.getCurrentAccountName(getCoreActivity());
                    L.d("Account changed! %s", mAccountName);
                    mStream.setAppList(new ArrayList<App>());
                    setAppList(new ArrayList<App>());
                }
            }
            // Pushes the cached list into an already populated stream so that edits saved to the
            // cache elsewhere show up here.
            if (mTab.equals(AppStatsTab.WATCHING)) {
                handleAppUpdates();
            }
            if (mStream != null) {
                L.d("isStreamPopulated:%s, tab:%s", mStream.isPopulated(), mTab);
                final List<App> apps = AppStatsCacher.getAppList(getCoreActivity(), mUniqueId);
                // onHidden dropped the listener, so a fresh one is made here. It has to exist
                // before load() runs, or the results would have no receiver.
                init();

                // && binds tighter than ||, so this reads (stream present and not populated) or
                // (WATCHING and account changed). A populated stream on an unchanged account skips
                // the server call and relies only on the delayed refresh below.
                if (mStream != null && !mStream.isPopulated() || (mTab != null && mTab.equals(AppStatsTab.WATCHING) && accountChanged)) {
                    L.d("loading From Server:%s", mTab);

                    // setFailureMessage hides the list and empty view and shows the failure view;
                    // load() then hides the failure view again, so all three are hidden until
                    // results arrive.
                    if (mIsFailure) setFailureMessage(0, "");
                    load();
                }
                // The cached list is read before load() starts; it is applied after a 50 ms post,
                // so the screen shows cached data while the server request runs. A list the stream
                // already got from the server by then is newer, and is shown instead.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run () {
                        // Reattaches the row click listener, since initView may have replaced the
                        // adapter since the last visit.
                        setListView();
                        if (apps != null) {
                            setAppList(mStream.isPopulated() ? mStream.getApps() : apps);
                        }
                    }
                }, 50);
            } else {
                L.d("Stream is null");
            }
        }
    }

    /**
     * Only a populated stream takes the cached list; an unpopulated one is about to load from the
     * server anyway.
     */
    public void handleAppUpdates() {
        final List<App> apps = AppStatsCacher.getAppList(getCoreActivity(), mUniqueId);
        if (apps != null) {
            if (mStream != null && mStream.isPopulated()) {
                mStream.setAppList(apps);
            }
        }
    }

    @Override
    public void onHidden() {
        super.onHidden();
        L.d("Hidden called :%s", mTab);
        mIsVisible = false;
        // Stops the stream while the tab is off screen; onVisible starts a new load only if the
        // stream is unpopulated.
        if (mStream != null)
            mStream.stop(getApp());

        // Dropped here and rebuilt by init() on the next onVisible.
        mAppsUpdatedListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters so the drawer stops calling back into this destroyed fragment.
        getCoreActivity().getDrawerHelper().setAccoutUpdateListener(null);
        mAppListAdapter = null;
    }

    public boolean isLoading() {
        // Reports false when there is no stream.
        return ((mStream != null) ? mStream.isLoading() : false);
    }

    public AppStatsTab getTab() {
        return mTab;
    }

    /**
     * Hides the list and empty view in favour of the failure text. A null message leaves the
     * previous text in place but still shows the view.
     */
    public void setFailureMessage(int failureCode, String failureMessage) {
        mRecyclerView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);

        if (failureMessage != null) {
            mFailureView.setText(AppStatsUtil.getFailureMessage(getCoreActivity(), failureCode, failureMessage));
        }

        mFailureView.setVisibility(View.VISIBLE);
    }

    public boolean isRecentlyUpdated() {
        // Delegates the freshness check to the cache, keyed by tab.
        return AppStatsCacher.isAppListUpdatedRecently(getCoreActivity(), mTab);
    }

    /**
     * Looks up the views, wires pull-to-refresh, lays out the grid and builds a new adapter. It
     * must run before setFailureMessage, reset, load or setEmptyView, which all use the views
     * found here.
     */
    public void initView() {

        mSwipeContainer = (SwipeRefreshLayout) mView.findViewById(R.id.swipeContainer);
        // On pull-to-refresh, reset hides the views only while the stream is unpopulated, so
        // existing rows stay visible during a refresh of loaded data.
        mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                reset();
                load();
            }
        });

        mRecyclerView = (RecyclerView) mView.findViewById(R.id.appSummaryList);
        // A configuration change runs this again on the same list; the previous adapter's load-more
        // listener and the FAB's go, and the new ones are added below.
        mRecyclerView.clearOnScrollListeners();

        // One column on phones; on tablets, two in portrait and three in landscape.
        int spanCount = 1;
        if (Util.isTablet(getAppContext())) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                spanCount = 2;
            } else {
                spanCount = 3;
            }
        }
        GridLayoutManager gLManager = new GridLayoutManager(getAppContext(), spanCount);
        mRecyclerView.setLayoutManager(gLManager);
        mRecyclerView.setHasFixedSize(true);

        // The FAB belongs to the TabsFragment and is shared by every tab, so only the fragment of
        // the selected tab sets its icon and scroll behaviour.
        if (mTabsFragment != null && mTabsFragment.getSelectedTab() == mTab) {
            initFAB();
        }

        // The adapter starts with a copy of whatever the stream holds at this moment, cached data
        // included.
        mAppListAdapter = new AppListAdapter(getCoreActivity(), mRecyclerView, mStream.getApps());

        // OnLoadMoreListener is an inner class of the adapter, so it is created through the
        // adapter instance.
        mAppListAdapter.setOnLoadMoreListener(mAppListAdapter.new OnLoadMoreListener() {
            @Override
            public void loadMore(int count) {
                L.d("LoadMore called. currAppCount: " + count);
                Handler handler = new Handler(Looper.getMainLooper());
                // The post moves showLoading and the next-page request out of the scroll callback
                // that triggered them, onto the main looper.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Appends the null placeholder row; setAppList calls dismissLoading to
                        // remove it when the next results arrive.
                        mAppListAdapter.showLoading();
                        loadNextPage();
                    }
                }, 5);
            }
        });
        mRecyclerView.setAdapter(mAppListAdapter);
        // The empty view is looked up from the platform id android.R.id.empty.
        mEmptyView = mView.findViewById(android.R.id.empty);
        mFailureView = (TextView) mView.findViewById(R.id.failureView);
    }

    /**
     * Picks the icon for this tab: an edit icon on WATCHING, a scroll-to-top icon elsewhere. The
     * old scroll listener is removed first so repeated calls do not stack listeners.
     */
    public void initFAB() {
        if (mTab.equals(AppStatsTab.WATCHING)) {
            getFAB(mTabsFragment.mView).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_create_black_24dp));
        } else {
            getFAB(mTabsFragment.mView).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_publish_black_24dp));
        }

        mRecyclerView.removeOnScrollListener(mFabScrollListener);
        mFabScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                updateFABVisibility();
            }
        };
        mRecyclerView.addOnScrollListener(mFabScrollListener);
    }

    /**
     * On WATCHING the FAB shows only at the top and hides once scrolled; on other tabs it is the
     * reverse, since there it scrolls back up. For example, with first visible position 5 on a
     * non-WATCHING tab, the FAB is shown.
     */
    public void updateFABVisibility() {
        GridLayoutManager layoutManager = ((GridLayoutManager) mRecyclerView.getLayoutManager());
        int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();

        if (mTabsFragment != null) {
            if (firstVisiblePosition > 0) {
                if (mTab.equals(AppStatsTab.WATCHING)) {
                    hideFab(mTabsFragment.mView);
                } else {
                    showFAB(mTabsFragment.mView);
                }
            } else {
                if (mTab.equals(AppStatsTab.WATCHING)) {
                    showFAB(mTabsFragment.mView);
                } else {
                    hideFab(mTabsFragment.mView);
                }
            }
        }
    }

    /**
     * Matches the icon set in initFAB: on WATCHING it opens the app list editor for a result, and
     * on other tabs it scrolls back to the first row.
     */
    public void floatingButtonClicked() {
        if (mTab.equals(AppStatsTab.WATCHING)) {
            Intent intentAppList = new Intent(getCoreActivity(), EditAppListActivity.class);
            startActivityForResult(intentAppList, Constants.REQUEST_CODE_EDIT_APPS);
        } else {
            mRecyclerView.smoothScrollToPosition(0);
        }
    }

    public void init() {
        // Wraps this fragment weakly so a stream that still holds the listener does not keep the
        // fragment alive.
        mAppsUpdatedListener = new WeakAppsUpdatedListener(this);
    }
    
    /**
     * Tapping a row opens DashboardFragment for that app with this tab and id. It uses
     * mAppListAdapter, so initView must have run first.
     */
    public void setListView() {
        if(isAdded() && getCoreActivity() != null){

            mAppListAdapter.setOnItemClickListener(mAppListAdapter.new OnItemClickListener() {
                @Override
                public void onItemClick(int pos, App app) {
                    DashboardFragment dFragment = new DashboardFragment();
                    dFragment.setArguments(app, mTab, mUniqueId);
                    getCoreActivity().setFragment(dFragment);
                }
            });
        } else {
            ExceptionLogger.log("Error! Fragment is not added OR Getting context null.");
        }
    }

    public void load() {
        L.d("Load apps - tab:%s", mTab);

        // The spinner turned on here is turned off by the listener callbacks, but only while the
        // fragment is visible.
        mSwipeContainer.setRefreshing(true);
        mStream.load(getApp(),
                mAppsUpdatedListener);

        mFailureView.setVisibility(View.GONE);
    }

    public void loadNextPage() {
        L.d();

        // WATCHING never pages; every other tab asks the stream for the next page.
        if (!mTab.equals(AppStatsTab.WATCHING)) {
            mStream.loadNextPage(getApp(),
                    mAppsUpdatedListener);
        }
    }

    /**
     * Clears the adapter's loading flag so scrolling can trigger another page, then does the view
     * work on the UI thread. An empty or null list hides the grid and, on WATCHING, also empties
     * the stream's own list. setList(null) clears all rows, while an empty list on other tabs
     * changes no rows, since there is nothing to overwrite or append.
     */
    public void setAppList(final List<App> appList) {
        if (getCoreActivity() != null && mAppListAdapter != null) {
            mAppListAdapter.setLoaded();
            getCoreActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Removes the loading footer before the new rows are merged, so setList never
                    // overwrites the placeholder with an app.
                    mAppListAdapter.dismissLoading();
                    // If the stream list or the grid is missing, only the loading flag is reset
                    // and the rows stay as they were.
                    if (mStream.getApps() != null && mRecyclerView != null) {
                        if (appList != null && appList.size() != 0) {
                            L.d("AppList :%s",appList.size());
                            mRecyclerView.setVisibility(View.VISIBLE);

                            if (mAppListAdapter != null) {
                                mAppListAdapter.setList(appList);
                            }
                        } else if (appList == null || appList.size() == 0) {
                            if (AppStatsTab.WATCHING.equals(mTab)) {
                                mStream.getApps().clear();
                            }

                            mRecyclerView.setVisibility(View.GONE);
                            if (mAppListAdapter != null) {
                                mAppListAdapter.setList(appList);
                            }
                        }
                        mAppListAdapter.setLoaded();
                    } else {
                        mAppListAdapter.setLoaded();
                    }
                }
            });
        }
    }
    
    public void unsetFailureMessage() {
        // Clears the failure flag and hides the message without touching the list or empty view.
        mIsFailure = false;
        mFailureView.setVisibility(View.GONE);
    }

    public void reset() {
        // A populated stream keeps its rows on screen during a refresh; otherwise the list, empty
        // and failure views are all hidden until results arrive.
        if (!mStream.isPopulated()) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.GONE);
            mFailureView.setVisibility(View.GONE);
        }
    }

    /**
     * "No apps found" is shown in the failure view, while the empty view stays hidden.
     */
    public void setEmptyView() {
        mRecyclerView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);

        mFailureView.setVisibility(View.VISIBLE);
        mFailureView.setText(getString(R.string.no_apps_found));
    }

    public void logException(int id, String name, String packageName, String errorString) {
        // Only the error text reaches the log.
        L.e(errorString);
    }

    @Override
    public PrefsDataStore getPrefs() {
        // Created on first use and reused afterwards; each row reads its rating precision format
        // from it.
        if (mPrefs == null) {
            mPrefs = new PrefsDataStore(getCoreActivity(), "dorrarix.appstats_preferences");
        }
        return mPrefs;
    }

    public PrefsCacheStore getCachePrefs() {
        // Created lazily on first call and reused after that.
        if (mCachePrefs == null) {
            mCachePrefs = new PrefsCacheStore(getCoreActivity(), "dorrarix.appstats_cache");
        }
        return mCachePrefs;
    }

    @Override
    public FragmentStackHelper.FragmentType getType() {
        return FragmentStackHelper.FragmentType.APPS;
    }

    /**
     * Receives stream results while holding the fragment through a WeakReference, and does nothing
     * once that fragment has been collected.
     */
    public static class WeakAppsUpdatedListener implements PollStream.AppsUpdatedListener {
        WeakReference<AppsFragment> mmParent;
        public WeakAppsUpdatedListener(final AppsFragment parent) {
            mmParent = new WeakReference<>(parent);
        }

        @Override
        public void onPopulated(final List<App> apps) {
            final AppsFragment parent = mmParent.get();
            if (parent != null) {
                long startTime = System.currentTimeMillis();
                L.d("Apps size:%s tab:%s", (apps != null) ? apps.size() : "null", parent.mTab);
                if (parent.getCoreActivity() != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (apps != null) {
                                // Replace each app with its stored Realm copy where one exists
                                for (int i = 0; i < apps.size(); i++) {
                                    // The weak reference is read again on every pass, so the loop
                                    // stops early once the fragment is gone.
                                    final AppsFragment parent = mmParent.get();
                                    if (parent == null) return;
                                    App app = apps.get(i);
                                    if (parent.getCoreActivity() != null) {
                                        // Where Realm has a stored app with the same id, that
                                        // stored object replaces the stream's entry at the same
                                        // index.
                                        App realmApp = RealmHelper.getApp(app.getID());
                                        if (realmApp != null) {
                                            apps.set(i, realmApp);
                                        }
                                    }
                                }
                                L.d("Realm apps Loaded");
                                final AppsFragment parent = mmParent.get();
                                if (parent != null && parent.getCoreActivity() != null) {
                                    // Views can only be changed on the UI thread. A non-empty list
                                    // goes to setAppList; an empty one shows "no apps found".
                                    parent.getCoreActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (apps != null && apps.size() != 0) {
                                                parent.setAppList(apps);
                                            } else {
                                                parent.setEmptyView();
                                            }

                                            // The spinner is stopped only while the fragment is
                                            // visible.
                                            if (parent.mIsVisible && parent.mSwipeContainer != null) {
                                                parent.mSwipeContainer.setRefreshing(false);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }).start();
                }
            }
        }

        @Override
        public void onFailure(final int failureCode, final String failureMessage) {
            final AppsFragment parent = mmParent.get();
            // Checks the activity before posting; the error is logged either way, but the spinner
            // and failure view change only while the fragment is visible.
            if (parent != null && parent.getActivity() != null) {
                parent.getCoreActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        L.e(failureMessage);
                        if (parent.mIsVisible) {
                            L.e("Could not retrieve app list: " + failureMessage);

                            if (parent.mSwipeContainer != null) {
                                parent.mSwipeContainer.setRefreshing(false);
                            }
                            parent.setFailureMessage(failureCode, failureMessage);
                        };
                    }
                });
            }
        }
    }

    /**
     * Each position maps to an entry of mmAppList. A null entry is the loading footer and is drawn
     * with the progress layout.
     */
    public class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * View types come from getItemViewType: non-null entries are app rows, and null entries
         * are progress rows.
         */
        private final int  VIEW_ITEM     = 1;
        private final int  VIEW_PROG     = 0;
        /**
         * More is requested once the last visible row is within this many of the end. For example,
         * with 20 rows and the last visible at index 18, 20 <= 18 + 2 triggers a load.
         */
        private int        visibleThreshold = 2;
        private int        lastVisibleItem, totalItemCount;
        /**
         * Set right after loadMore is requested so that further scrolling does not request again;
         * setLoaded clears it.
         */
        private boolean    loading;
        protected OnItemClickListener   mmItemClickListener;
        protected OnLoadMoreListener    mmLoadMoreListener;
        protected Context               mmContext;
        protected List<App>             mmAppList;
        protected int                   mmGoodColor, mmBadColor;

        public AppListAdapter(Context context, RecyclerView recyclerView, List<App> aList) {
            mmContext = context;
            // Copied into a new ArrayList, so later changes to the stream's list reach the rows
            // only through setList.
            mmAppList = new ArrayList<>(aList);
            mmGoodColor = context.getResources().getColor(R.color.event_positive);
            mmBadColor = context.getResources().getColor(R.color.event_negative);

            // GridLayoutManager extends LinearLayoutManager, so the grid set in initView passes
            // this check. WATCHING gets no load-more listener at all.
            if (!AppStatsTab.WATCHING.equals(mTab) && recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                        totalItemCount = linearLayoutManager.getItemCount();
                        lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                        if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                            if (mmLoadMoreListener != null) {
                                // aList is the list given to the constructor, so the count passed
                                // is its size when the adapter was built, not the current row
                                // count.
                                mmLoadMoreListener.loadMore(aList.size());
                            }
                            loading = true;
                        }
                    }
                });
            }
        }
        
        /**
         * WATCHING swaps in the whole list. Other tabs take the new entries for the rows already
         * shown and append the entries past the current length. For example, showing 20 and given
         * 40, rows 0 to 19 are updated and rows 20 to 39 are added. A null list clears everything.
         */
        public void setList(List<App> aList) {
            if (aList != null) {
                if (AppStatsTab.WATCHING.equals(mTab)) {
                    mmAppList = aList;
                    // The list may be a different length than before, so the whole set is
                    // notified.
                    notifyDataSetChanged();
                } else {
                    // shown is the number of rows overwritten; rows past the new list's length are
                    // kept, so a shorter list never removes rows.
                    int shown = Math.min(mmAppList.size(), aList.size());
                    for (int i = 0; i < shown; i++) {
                        mmAppList.set(i, aList.get(i));
                    }
                    notifyItemRangeChanged(0, shown);
                    for (int i = mmAppList.size(); i < aList.size(); i++) {
                        mmAppList.add(aList.get(i));
                        notifyItemInserted(i);
                    }
                }
            } else {
                mmAppList = new ArrayList<>();
                notifyDataSetChanged();
            }
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            mmItemClickListener = listener;
        }

        public void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) {
            mmLoadMoreListener = loadMoreListener;
        }
        
        /**
         * Re-enables load-more requests from scrolling.
         */
        public void setLoaded() {
            loading = false;
        }
        
        /**
         * Pairs with showLoading: it removes the last row when it is the null placeholder that
         * showLoading put there.
         */
        public void dismissLoading() {
            if(mmAppList.size() > 0 && mmAppList.get(mmAppList.size()-1) == null){
                mmAppList.remove(mmAppList.size()-1);
                // After the removal, the size equals the index the placeholder had, so that is the
                // position reported as removed.
                notifyItemRemoved(mmAppList.size());
            }
        }
        
        public void showLoading(){
            // The null entry makes getItemViewType return VIEW_PROG, so this row draws the
            // progress bar.
            mmAppList.add(null);
            notifyItemInserted(mmAppList.size() - 1);
        }
        
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh;
            // Any type other than VIEW_ITEM gets the load-more layout.
            if (viewType == VIEW_ITEM) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_app, parent, false);

                vh = new AppViewHolder(mmContext, v);
            } else {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_app_load_more, parent, false);

                vh = new ProgressViewHolder(v);
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // Progress rows only need their bar set to indeterminate; app rows get the click
            // handler and their details.
            if (holder instanceof AppViewHolder) {
                final App app = mmAppList.get(position);
                ((AppViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mmItemClickListener != null) {
                            // The position and app captured at bind time are passed to the click
                            // listener.
                            mmItemClickListener.onItemClick(position, app);
                        }
                    }
                });

                ((AppViewHolder) holder).setDetails(app, position, mShowRankIndex);
            } else {
                ((ProgressViewHolder) holder).setIndeterminate(true);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Null marks the loading placeholder.
            return (mmAppList.get(position) != null) ? VIEW_ITEM : VIEW_PROG;
        }

        @Override
        public int getItemCount() {
            return mmAppList.size();
        }

        public class AppViewHolder extends RecyclerView.ViewHolder {
            private int         mPosition;
            private ImageView   mAppIcon, mEventIcon;
            private TextView    mAppName, mCompanyName, mAppVersion, mOverallRating, mDailyRating, mInstallCount, mTodayVotes, mRank, mPrice;
            private App         mApp;
            private Rating      mTodayrating, mOverallrating;
            private Event       mLatestEvent;
            private List<Ranking> mListRankings;
            private List<AppPrice> mListAppPrices;
            private List<AppVersion> mListAppVersions;
            private Ranking     mOverallRank;

            /**
             * Looks up every child view once per holder so binding does not search the layout
             * again.
             */
            public AppViewHolder(Context context, View convertView) {
                super(convertView);
                mAppIcon = (ImageView) convertView.findViewById(R.id.appIcon);
                mAppName = (TextView) convertView.findViewById(R.id.appName);
                mCompanyName = (TextView) convertView.findViewById(R.id.companyName);
                mAppVersion = (TextView) convertView.findViewById(R.id.appVersion);
                mOverallRating = (TextView) convertView.findViewById(R.id.overallRating);
                mDailyRating = (TextView) convertView.findViewById(R.id.dailyRating);
                mInstallCount = (TextView) convertView.findViewById(R.id.installCount);
                mEventIcon = (ImageView) convertView.findViewById(R.id.eventIcon);
                mTodayVotes = (TextView) convertView.findViewById(R.id.todayVotes);
                mRank = (TextView) convertView.findViewById(R.id.rank);
                mPrice = (TextView) convertView.findViewById(R.id.price);

                mApp = null;
                mTodayrating = null;
                mOverallrating = null;
                mLatestEvent = null;
                mListRankings = null;
                mListAppPrices = null;
                mListAppVersions = null;
                mOverallRank = null;
            }

            /**
             * Fills one row from the app. mPosition is one-based, so index 0 displays as "1.". Any
             * exception is logged, so one bad row does not stop the rest of the list from drawing.
             */
            public void setDetails(final App app, int index, boolean isSetIndex) {
                mPosition = index + 1;

                try {
                    mApp = app;
                    mTodayrating = mApp.getDailyRating();
                    mOverallrating = mApp.getOverallRating();
                    mLatestEvent = mApp.getLatestEvent();
                    mListRankings = mApp.getListRankings();
                    mListAppPrices = mApp.getListAppPrices();
                    mListAppVersions = mApp.getListAppVersions();
                    mOverallRank = mApp.getOverallRank();

                    if (mShowRankIndex) {
                        mAppName.setText("" + mPosition + ". " + mApp.getAppName());
                    } else {
                        mAppName.setText(mApp.getAppName());
                    }

                    // The top-developer badge sits to the right of the developer name with 10
                    // pixels of padding.
                    if (mApp.isTopDeveloper()) {
                        Drawable top_developer = getResources().getDrawable(R.drawable.ic_top_developer);
                        mCompanyName.setCompoundDrawablesWithIntrinsicBounds(null, null, top_developer, null);
                        mCompanyName.setCompoundDrawablePadding(10);
                    }
                    mCompanyName.setText(mApp.getDeveloperName());

                    String price = "";
                    // A positive price is formatted with the pattern "0.00"; otherwise the "free"
                    // string is shown. The in-app purchase note goes on a second line.
                    if (mApp.getPrice() > 0) {
                        price = AppStatsUtil.parseDecimalFormat(mApp.getPrice(), "0.00");
                    } else {
                        price = getString(R.string.free);
                    }
                    if (mApp.getInAppPurchase()) {
                        price += "\n" + getString(R.string.in_app_purchases_abbreviated);
                    }
                    mPrice.setText(price);
                    
                    mAppVersion.setText((mApp.getLocalVersionName(getAppContext()) != null) ? mApp.getLocalVersionName(getAppContext()) : "");

                    // Picasso shows the placeholder thumbnail until the icon has loaded.
                    Picasso.with(mmContext).load(mApp.getIconUrl()).placeholder(R.drawable.app_icon_thumb).into(mAppIcon);

                    // The lower install limit is abbreviated and given a "+" to mark it as a
                    // floor.
                    String strInstallation = NumberFormats.abbrNumber(mApp.getLowerInstallationLimit(), 0);
                    mInstallCount.setText(strInstallation + "+");

                    // A missing rank, or -1, displays the fixed text "#480+".
                    if (mOverallRank == null || mOverallRank.getRank() == -1) {
                        mRank.setText("#480+");
                    } else {
                        mRank.setText("#" + mOverallRank.getRank());
                    }

                    setDailyRating();
                    EventCategory overallRatingEvent = mApp.getOverallRatingEvent();
                    setOverallRating(overallRatingEvent);

                    showLatestEvent();
                } catch (Exception e) {
                    L.e("Exception Occured - setDetails");
                    e.printStackTrace();
                }
            }

            /**
             * Today's average is compared with the overall one, both at the user's precision. If
             * today is higher the text turns the good colour, if lower the bad colour, and if
             * equal the colour is left alone. For example, 4.6 today against 4.2 overall is good.
             * With no positive daily average, the overall average is shown instead. The vote count
             * always comes from today's rating.
             */
            private void setDailyRating() {
                if (mTodayrating != null) {
                    double todayRating = AppStatsUtil.parseFormatDouble(mTodayrating.getAverageRating(), getPrefs().getCurrentPrecisionFormat());
                    double overallRating = AppStatsUtil.parseFormatDouble(mOverallrating.getAverageRating(), getPrefs().getCurrentPrecisionFormat());

                    if (todayRating > 0) {
                        mDailyRating.setText(getResources().getString(dorrarix.lib.R.string.star_icon) + AppStatsUtil.parseDecimalFormat(mTodayrating.getAverageRating(), getPrefs().getCurrentPrecisionFormat()));
                        if (todayRating > overallRating) {
                            mDailyRating.setTextColor(mmGoodColor);
                        } else if (todayRating < overallRating){
                            mDailyRating.setTextColor(mmBadColor);
                        }
                    } else {
                        mDailyRating.setText(getResources().getString(dorrarix.lib.R.string.star_icon) + AppStatsUtil.parseDecimalFormat(mOverallrating.getAverageRating(), getPrefs().getCurrentPrecisionFormat()));
                    }
                    mTodayVotes.setText("(" + Util.getSummaryNumber(mTodayrating.getAverageVotes()) + ")");
                } else {
                    logException(mApp.getID(), mApp.getAppName(), mApp.getPackageName(), "Error! Getting null TodayRating in AppsFragment");
                }
            }

            private void setOverallRating(EventCategory overallRatingEvent) {
                // Shows the overall average in brackets at the user's precision, or logs when the
                // app has no overall rating.
                if (mOverallrating != null) {
                    mOverallRating.setText("(" + AppStatsUtil.parseDecimalFormat(mOverallrating.getAverageRating(), getPrefs().getCurrentPrecisionFormat()) + ")");
                } else {
                    logException(mApp.getID(), mApp.getAppName(), mApp.getPackageName(), "Error! Getting null OverAllRating in AppsFragment");
                }
            }
            
            // Shows the icon of whichever change (event, ranking, price or version) is the most recent
            private void showLatestEvent() {
                String iconName = "";
                EventCategory latestEventCat = null;
                Ranking latestRanking = null, oldRanking = null;
                AppPrice latestPrice = null, oldAppPrice = null;
                AppVersion latestVersion = null, oldAppVersion = null;

                // For rankings, prices and versions, index 0 is taken as the latest and index 1 as
                // the previous one to compare against. With fewer than two entries there is no
                // change, and that source counts as absent.
                if(mListRankings != null && mListRankings.size() >= 2) {
                    latestRanking = mListRankings.get(0);
                    oldRanking = mListRankings.get(1);
                }
                if(mListAppPrices != null && mListAppPrices.size() >= 2) {
                    latestPrice = mListAppPrices.get(0);
                    oldAppPrice = mListAppPrices.get(1);
                }
                if(mListAppVersions != null && mListAppVersions.size() >= 2) {
                    latestVersion = mListAppVersions.get(0);
                    oldAppVersion = mListAppVersions.get(1);

                    // The version text turns the good colour whenever at least two versions are
                    // listed.
                    mAppVersion.setTextColor(mmGoodColor);
                }

                // An absent source counts as timestamp 0, so it cannot be the latest while any
                // other source has a positive time.
                long eventTime = 0;
                if (mLatestEvent == null) {
                    eventTime = 0;
                } else {
                    eventTime = mLatestEvent.getTimestamp();
                }
                long rankTime = 0;
                if (latestRanking == null) {
                    rankTime = 0;
                } else {
                    rankTime = latestRanking.getTimestamp();
                }
                long priceTime = 0;
                if (latestPrice == null) {
                    priceTime = 0;
                } else {
                    priceTime = latestPrice.getTimestamp();
                }
                long versionTime = 0;
                if (latestVersion == null) {
                    versionTime = 0;
                } else {
                    versionTime = latestVersion.getTimestamp();
                }
                if (eventTime != 0 || rankTime != 0 || priceTime != 0 || versionTime != 0) {
                    // Each test needs a strictly greater time, so a tie for the newest picks
                    // nothing. For example, with the event and price both at 100 and the rank at
                    // 50, no branch matches and the icon is hidden.
                    if (eventTime > rankTime && eventTime > priceTime && eventTime > versionTime) {
                        latestEventCat = mLatestEvent.getEventCategory();
                        iconName = mLatestEvent.getEventIcon();
                    } else if (rankTime > eventTime && rankTime > priceTime && rankTime > versionTime) {
                        latestEventCat = latestRanking.getEventCategory(oldRanking);
                        iconName = latestRanking.getEventTypeIcon();
                    } else if (priceTime > eventTime && priceTime > rankTime && priceTime > versionTime) {
                        latestEventCat = latestPrice.getEventCategory(oldAppPrice);
                        iconName = latestPrice.getEventTypeIcon();
                    } else if (versionTime > eventTime && versionTime > rankTime && versionTime > priceTime) {
                        latestEventCat = latestVersion.getEventCategory(oldAppVersion);
                        iconName = latestVersion.getEventTypeIcon();
                    }
                }

                if (latestEventCat != null) {
                    // The icon is looked up by name as a drawable resource in the app's package.
                    // Its background is the good colour for GOOD_EVENT and the bad colour for
                    // every other category.
                    mEventIcon.setImageResource(getResources().getIdentifier(iconName, "drawable", getCoreActivity().getPackageName()));
                    mEventIcon.setVisibility(View.VISIBLE);
                    if (latestEventCat.equals(EventCategory.GOOD_EVENT))
                        mEventIcon.setBackgroundColor(mmGoodColor);
                    else
                        mEventIcon.setBackgroundColor(mmBadColor);
                } else {
                    // INVISIBLE keeps the icon's space in the row, so the layout does not shift
                    // when there is no change to show.
                    mEventIcon.setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * Inner abstract classes like this one are created through an adapter instance, as
         * setListView and initView do.
         */
        public abstract class OnItemClickListener {
            public abstract void onItemClick(int appPosition, App app);
        }

        public abstract class OnLoadMoreListener {
            public abstract void loadMore(int currAppCount);
        }

        /**
         * Holds the load-more row's progress bar; onBindViewHolder sets it to indeterminate on
         * every bind.
         */
        public class ProgressViewHolder extends RecyclerView.ViewHolder {
            private ProgressBar progressBar;

            public ProgressViewHolder(View v) {
                super(v);
                progressBar = (ProgressBar) v.findViewById(R.id.pbLoadMore);
            }
            
            public void setIndeterminate(boolean state) {
                progressBar.setIndeterminate(state);
            }
        }
    }
}
