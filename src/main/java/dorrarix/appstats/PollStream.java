/*
 * Loads a paged list of apps for one tab from the server, keeps it, tells a listener and caches
 * the list under the stream's unique id. load fetches a first page and loadNextPage fetches more
 * from an offset equal to the current list size. Two flags record which kind of request is in
 * flight, and setAppList uses them to replace the list, append to it, or report a failure. Server
 * callbacks go through WeakAppsListener, which holds the stream weakly and moves successes onto
 * the main thread.
 */
package dorrarix.appstats;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import dorrarix.appstats.global.AppStatsCacher;
import dorrarix.appstats.helper.DateFormats;
import dorrarix.appstats.helper.data.AppStatsAccountManager;
import dorrarix.appstats.helper.network.AuthenticatedJsonRequest;
import dorrarix.appstats.helper.network.ServerManager;
import dorrarix.appstats.model.App;
import dorrarix.appstats.model.AppStatsTab;
import dorrarix.util.L;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PollStream
{
    public static final int DEFAULT_PAGE_LIMIT = 20;

    protected AuthenticatedJsonRequest mAuthRequest;
    protected String mChartType;
    protected AppStatsTab mTab;
    protected List<App> mApps;
    protected ServerManager mServerManager;
    protected ServerManager.AppsListener mAppsListener;
    protected AppsUpdatedListener mAppUpdatedListener;
    /**
     * mIsLoading marks a first-page request and mIsNextPageLoading a next-page one; load and
     * loadNextPage each leave at most one set, and completion, failure and stop clear both.
     */
    protected boolean mIsLoading = false;
    protected boolean mIsNextPageLoading = false;
    protected String mUniqueId;

    public PollStream(Context ctx, ServerManager serverManager, AppStatsTab tab, String uniqueId)
    {
        this(ctx, serverManager, null, tab, uniqueId);
    }

    public PollStream(Context ctx, ServerManager serverManager, String chartType, AppStatsTab tab, String uniqueId)
    {
        mUniqueId = uniqueId;
        mServerManager = serverManager;
        mChartType = chartType;
        mTab = tab;
        // This listener holds the stream only weakly, so pending requests do not keep it alive
        // through the listener, and callbacks are dropped once the stream is collected.
        mAppsListener = new WeakAppsListener(this);
        mApps = new ArrayList<App>();
    }

    public List<App> getApps()
    {
        return mApps;
    }

    public void setAppList(List<App> appList)
    {
        mApps = appList;
    }

    /**
     * Ignored while a first-page load is running, though the listener is still replaced, so the
     * running request reports to the newest listener; a next-page load in progress is cancelled
     * and superseded.
     */
    public void load(AppStatsAppImpl application, AppsUpdatedListener listener)
    {
        L.d("load tab:%s, chartType: %s", new Object[]{mTab, mChartType});
        L.d("AppTest tab: %s, isLoading: %s", mTab, mIsLoading);
        mAppUpdatedListener = listener;
        if (mServerManager != null && !mIsLoading)
        {
            cancelRequest(application);
            mIsLoading = true;
            mIsNextPageLoading = false;
            // A tab other than WATCHING with an empty list asks for 20 items; otherwise the limit
            // is the current size, so a refresh reloads everything shown, e.g. 60 apps gives limit
            // 60 at offset 0. WATCHING with an empty list gives limit 0, which getUrl ignores for
            // that tab.
            int limit = mApps.size() <= 0 && !mTab.equals(AppStatsTab.WATCHING) ? DEFAULT_PAGE_LIMIT : mApps.size();
            L.d("loading tab:%s, chartType: %s", new Object[]{mTab, mChartType});
            L.d("AppTest loading tab: %s, isLoading: %s", mTab, mIsLoading);
            mAuthRequest = new AuthenticatedJsonRequest(getUrl(mTab, limit, 0), getCurrentAccountName(application));
            mServerManager.getApps(application, mAuthRequest, true, mAppsListener);
        }

    }

    /**
     * Runs only with a chart type, a non-empty list and no request in flight; it asks for 20 more
     * from the current size, e.g. offset 40 after two full pages.
     */
    public void loadNextPage(AppStatsAppImpl application, AppsUpdatedListener listener)
    {
        L.d("load tab:%s :%s", new Object[]{mTab, mChartType});
        mAppUpdatedListener = listener;
        if (mServerManager != null && mChartType != null && !mIsLoading && !mIsNextPageLoading && mApps != null && mApps.size() > 0)
        {
            cancelRequest(application);
            mIsNextPageLoading = true;
            mIsLoading = false;
            mAuthRequest = new AuthenticatedJsonRequest(getUrl(mTab, DEFAULT_PAGE_LIMIT, mApps.size()), getCurrentAccountName(application));
            mServerManager.getApps(application, mAuthRequest, false, mAppsListener);
        }
    }

    public void cancelRequest(AppStatsAppImpl application)
    {
        if (mAuthRequest != null && mAuthRequest.getUrl() != null)
        {
            mAuthRequest.cancelRequest(application);
        }
        mAuthRequest = null;
    }

    public void stop(AppStatsAppImpl application)
    {
        cancelRequest(application);
        mIsLoading = false;
        mIsNextPageLoading = false;
    }

    /**
     * Unlike setAppList(List), null or empty input leaves the current list as it is.
     */
    public void setApps(List<App> apps)
    {
        if (apps != null && apps.size() > 0)
        {
            mApps = apps;
        }
    }

    /**
     * The flags decide the outcome: a first page while mIsLoading replaces the list, and a page
     * while only mIsNextPageLoading is appended. Anything else, such as a result arriving after
     * stop, reaches the listener as failure code 1 and the list is left unchanged.
     */
    public void setAppList(Context ctx, List<App> apps, boolean isFirstPage)
    {
        L.d("setting app list - Apps.size: %s, isFirstPage : %s",
                new Object[]{apps != null ? apps.size() : "NULL", isFirstPage});
        if (mIsLoading && isFirstPage)
        {
            L.d("Fresh list..!! :%s", mChartType, new Object[0]);
            mApps = apps;
            mIsLoading = false;
            mIsNextPageLoading = false;
            if (mAppUpdatedListener != null)
            {
                mAppUpdatedListener.onPopulated(mApps);
            }
            AppStatsCacher.setAppList(ctx, mUniqueId, mApps);
        }
        else if (mIsNextPageLoading && !mIsLoading)
        {
            L.d("Appending list..!!: :%s", mChartType, new Object[0]);
            mIsLoading = false;
            mIsNextPageLoading = false;
            mApps.addAll(apps);
            if (mAppUpdatedListener != null)
            {
                mAppUpdatedListener.onPopulated(mApps);
            }
            AppStatsCacher.setAppList(ctx, mUniqueId, mApps);
        }
        else
        {
            if (mAppUpdatedListener != null)
            {
                mAppUpdatedListener.onFailure(1, "Conditions failed!!!");
            }
        }
    }

    public void onFailure(int errorCode, String errorMessage)
    {
        L.e("Error :%s", errorMessage, new Object[0]);
        if (mAppUpdatedListener != null)
        {
            mAppUpdatedListener.onFailure(errorCode, errorMessage);
        }
        mIsLoading = false;
        mIsNextPageLoading = false;
    }

    public boolean isPopulated()
    {
        return mApps != null && mApps.size() > 0;
    }

    public boolean isLoading()
    {
        return mIsLoading;
    }

    /**
     * WATCHING ignores limit and offset and uses a time window instead; other tabs page through
     * the chart named by mChartType, which is null for streams built with the shorter constructor.
     */
    public String getUrl(AppStatsTab tab, int limit, int offset)
    {
        // the watched history covers one day (86400 seconds)
        return tab.equals(AppStatsTab.WATCHING)
                ? String.format("https://api.stats-service.example:8080/api/v1/user/apps/watched?time_offset=%s&time_interval=%s",
                        DateFormats.getLocalTimeOffSet(), ServerManager.TIME_INTERVAL)
                : String.format("https://api.stats-service.example:8080/api/v1/charts/%s/?time_offset=%s&offset=%s&limit=%s",
                        mChartType, DateFormats.getLocalTimeOffSet(), offset, limit);
    }

    protected String getCurrentAccountName(Context ctx)
    {
        return new AppStatsAccountManager().getCurrentAccountName(ctx);
    }


    public static class WeakAppsListener implements ServerManager.AppsListener
    {
        WeakReference<PollStream> mmParent;

        public WeakAppsListener(PollStream parent)
        {
            mmParent = new WeakReference<PollStream>(parent);
        }
        /**
         * Posts to the main looper so list changes and listener calls run on the UI thread; the
         * parent is held strongly from here until the posted task runs.
         */
        @Override
        public void onSuccess(final Context context, final List<App> apps, final boolean isFirstPage)
        {
            final PollStream parent = mmParent.get();
            if (parent != null)
            {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        parent.setAppList(context, apps, isFirstPage);
                    }
                });
            }
        }

        @Override
        public void onFailure(Context ctx, int errorCode, final String errorMessage)
        {
            PollStream parent = mmParent.get();
            if (parent != null)
            {
                L.e(errorMessage);
                parent.onFailure(errorCode, errorMessage);
            }
        }
    }

    public interface AppsUpdatedListener
    {
        void onFailure(int errorCode, String errorMessage);

        void onPopulated(List<App> apps);

    }
}
