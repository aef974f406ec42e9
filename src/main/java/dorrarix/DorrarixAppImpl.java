package dorrarix;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

/**
 * Application class that keeps a static reference to itself and to the
 * application context.
 * <p>
 * inside AndroidManifest.xml have a section like:
 * <application android:name=".DorrarixAppImpl">
 * <p>
 * ...
 * <p>
 * </application>
 */
public class DorrarixAppImpl extends MultiDexApplication
{
    
    protected static Context        mContext;
    
    protected static DorrarixAppImpl mApp;
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Both statics stay null until onCreate runs, so getApp() and getAppContext() return null
        // before that. The application context lives as long as the process.
        mContext = getApplicationContext();
        mApp = this;
    }
    
    /**
     * 
     * @return singleton DorrarixAppImpl
     */
    public static DorrarixAppImpl getApp()
    {
        return mApp;
    }
    
    /**
     * returns the application context
     * 
     * @return the context of this application
     */
    public static Context getAppContext()
    {
        return mContext;
    }
    
}
