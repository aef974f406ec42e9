/*
 * Application class that, on creation, installs multidex, starts the logging, exception and
 * analytics helpers, sets a default Realm configuration, and builds two Volley request queues and
 * an image loader. Both queues get the same cache directory and disk size, and each gets its own
 * HTTP stack from getHttpStack; the second differs only by the extra false argument. The image
 * loader uses the first queue and one in-memory bitmap LRU cache. The getters just return these
 * fields, so they are null until onCreate has run.
 */
package dorrarix.appstats;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.support.multidex.MultiDex;

import dorrarix.DorrarixAppImpl;
import dorrarix.VolleyApp;
import dorrarix.appstats.util.AppStatsAnalyticsUtil;
import dorrarix.appstats.volley.AppStatsHttpClientStack;
import dorrarix.appstats.volley.AppStatsImageLoader;
import dorrarix.networking.DorrarixVolley;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BitmapLruCache;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.ImageLoader;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class AppStatsAppImpl extends DorrarixAppImpl implements VolleyApp
{
    private static final String DEFAULT_CACHE_DIR = ".dorrarix/appstats/cache";
    private static final int DEFAULT_DISK_USAGE_BYTES = 5 * 1024 * 1024;

    protected RequestQueue mRequestQueue;
    protected RequestQueue mThreadedRequestQueue;
    protected ImageLoader.ImageCache mCache;
    protected ImageLoader mImageLoader;

    @Override
    public void onCreate()
    {
        // MultiDex.install runs before super.onCreate so that classes in secondary dex files can
        // be loaded by everything that follows.
        MultiDex.install(this);

        super.onCreate();
        ExceptionLogger.init(mContext);
        L.init(mContext, "AppStats");
        AppStatsAnalyticsUtil.init(mContext);

        // Realm has to be initialised before a default configuration is set; with
        // deleteRealmIfMigrationNeeded a schema change wipes the stored data instead of failing.
        Realm.init(getAppContext());
        RealmConfiguration config = new RealmConfiguration.Builder()
                .deleteRealmIfMigrationNeeded()
                .build();
        Realm.setDefaultConfiguration(config);

        mRequestQueue = new DorrarixVolley().newRequestQueue(mContext, getHttpStack(), DEFAULT_CACHE_DIR, DEFAULT_DISK_USAGE_BYTES);
        mThreadedRequestQueue = new DorrarixVolley().newRequestQueue(mContext, getHttpStack(), DEFAULT_CACHE_DIR, DEFAULT_DISK_USAGE_BYTES, false);
        mCache = new BitmapLruCache(Util.getDefaultLruCacheSize());
        mImageLoader = new AppStatsImageLoader(mRequestQueue, mCache);
    }

    /**
     * Builds a new stack on each call, with a user agent of the form package/versionCode, e.g.
     * "pkg/12" for version code 12; if the package lookup throws, the agent stays empty and the
     * stack is still created.
     */
    public HttpClientStack getHttpStack()
    {
        String userAgent = "";
        try
        {
            String packageName = getApplicationContext().getPackageName();
            PackageInfo info = getApplicationContext().getPackageManager().getPackageInfo(packageName, 0);
            userAgent = packageName + "/" + info.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        return new AppStatsHttpClientStack(AndroidHttpClient.newInstance(userAgent));
    }
    @Override
    public RequestQueue getRequestQueue() {
       return mRequestQueue;
    }

    public RequestQueue getThreadedRequestQueue() { return mThreadedRequestQueue; }

    @Override
    public ImageLoader getImageLoader() {
      return mImageLoader;
    }

}
