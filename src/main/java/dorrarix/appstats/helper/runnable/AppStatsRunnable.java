/*
 * Serves as the base for background tasks that are handed to the APIRequestExecutor singleton.
 * Each task opens its own preference store and cache store and offers shared callbacks for
 * success, connection failure, unknown errors and blocked requests. Subclasses supply run() and
 * report their outcome through these callbacks.
 */
package dorrarix.appstats.helper.runnable;

import android.content.Context;

import dorrarix.appstats.helper.IUserPreference;
import dorrarix.appstats.helper.data.PrefsCacheStore;
import dorrarix.appstats.helper.data.PrefsDataStore;
import dorrarix.appstats.helper.network.APIRequestExecutor;
import dorrarix.appstats.helper.util.AppStatsUtil;
import dorrarix.util.L;

import com.appstats.android.R;

public abstract class AppStatsRunnable implements Runnable,IUserPreference {
	
	protected Context mContext;
	protected PrefsDataStore mPrefs;
	protected PrefsCacheStore mCachePrefs;
	
	public AppStatsRunnable(Context context) {
		mContext = context;
		mPrefs = new PrefsDataStore(context, "dorrarix.appstats_preferences");
		mCachePrefs = new PrefsCacheStore(context, "dorrarix.appstats_cache");
	}

	public Context getContext() {
		return mContext;
	}
	
	/**
	 * Hands this task to the shared executor; run() is then invoked by that executor, not by the
	 * caller.
	 */
	public void submitRequest() {
		APIRequestExecutor apiRequestExecutor = APIRequestExecutor.getInstance();		
		apiRequestExecutor.submitRequest(this);
	}
	
	public void onSuccess() {
		L.i(toString() + "Task Successfully completed.");
	}
	
	public void onUnknownError(String message) {
		L.e(this.getClass().getSimpleName(),"Occure Unknown Error");
		AppStatsUtil.announceUnknownError(mContext, mContext.getString(R.string.error_parser_breakup));
	}
	
	public void onConnectionError() {
		L.e(this.getClass().getSimpleName(), "on ConnectionError");
		AppStatsUtil.announceOnConnectionError(mContext);
	}
	
	/**
	 * A blocked request sets a persistent flag, switches polling mode off in preferences and stops
	 * the running polling service, so scheduled fetches end until something clears these settings.
	 */
	public void onBlockedError() {
		L.e(getClass().getSimpleName(), "API request Blocked Error");		
		
		//set the isApiCallBlocked to true when API calls are blocked
		getPrefs().setApiCallBlocked(true);
		
		//disable the polling service
		getPrefs().setPollingMode(false);		
		
		//Stop the polling service 
		AppStatsUtil.stopPollingService(mContext);
	}

	@Override
	public PrefsDataStore getPrefs() {
		return mPrefs;
	}

	@Override
	public PrefsCacheStore getCachePrefs() {
		return mCachePrefs;
	}
	
}
