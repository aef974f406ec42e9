/*
 * Fetches JSON from a per-instance url with its own HttpClient. checkForUpdate runs the GET on a
 * new thread, records the time in the named SharedPrefDataStore on a 200 reply and hands the
 * parsed JSON to the caller's NotifierListener. Other statuses and exceptions are reported through
 * onError. A separate Prefs store, named by the caller, holds the notificationsEnabled switch,
 * whose default comes from getNotificationsEnabledDefault so a subclass can change it.
 * getDataStore reopens the same named store, for example to read lastCheck.
 */
package dorrarix.notifications;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.SharedPrefDataStore;
import dorrarix.util.Util;

import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

public class Notifier implements IUserPreference {
	public static final int TIMEOUT = 12000;
	protected int mDaysUntilReminded = 0;
	protected String mCheckIntent;
	protected String mUrl;
	protected String mDataStoreName;
	protected HttpClient mClient;
	protected int[] mTimesToCheck;
	protected Prefs mPrefs;
	
	/**
	 * Both callbacks run on the background thread started by checkForUpdate, not on the UI thread.
	 */
	public interface NotifierListener{
		void onSuccess(Context ctx, JSONObject json);
		void onError();
	}
	public Notifier(Context ctx, String dataStoreName, String prefsName, String url){
		mDataStoreName = dataStoreName;
		mUrl = url;
		mPrefs = new Prefs(ctx, prefsName);
		// Only the http scheme on port 80 is registered and both timeouts are TIMEOUT, 12 seconds;
		// the thread-safe manager lets overlapping checkForUpdate threads share mClient.
		HttpParams parameters = new BasicHttpParams();
		HttpProtocolParams.setVersion(parameters, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(parameters, "ISO-8859-1");
		HttpProtocolParams.setUseExpectContinue(parameters, false);
		HttpConnectionParams.setTcpNoDelay(parameters, true);
		HttpConnectionParams.setSocketBufferSize(parameters, 8192);
		HttpConnectionParams.setConnectionTimeout(parameters, TIMEOUT);
		HttpConnectionParams.setSoTimeout(parameters, TIMEOUT);
		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		ClientConnectionManager tsccm =new ThreadSafeClientConnManager(parameters, schReg);
		mClient = new DefaultHttpClient(tsccm, parameters);		
	}
	
	/**
	 * Fetches the JSON at the configured url on a background thread and hands it to the listener.
	 */
	@SuppressLint("NewApi")
	public void checkForUpdate(final Context appCtx, final NotifierListener listener){
		L.d("Checking for beta update from server...");
		// Opened on the caller's thread, under the same name getDataStore uses.
		final SharedPrefDataStore dataStore = new SharedPrefDataStore(appCtx, mDataStoreName);
		// This is captured on the calling thread, so lastCheck records when the check
		// started, not when the response arrived.
		final long now = new Date().getTime(); 
		Thread checkServerThread = new Thread(){
			public void run(){
				try{
					// Create the request
					HttpGet get = new HttpGet(mUrl);
					// Get the response
					HttpResponse response = mClient.execute(get);	
			
					// A non-200 status reports onError and leaves lastCheck unchanged.
					if(response.getStatusLine().getStatusCode()== HttpStatus.SC_OK){ 
						// The update was checked. Save the time.
						dataStore.putLong("lastCheck", now);
						// Try to get update info from JSON object.
						String responseStr = Util.getHttpResponseBody(response);
						// lastCheck is already saved at this point, so a body that is not valid
						// JSON still updates it before the catch reports onError.
						JSONObject json = new JSONObject(responseStr);
						// An exception thrown inside onSuccess is caught below, so the listener
						// can receive onError after onSuccess.
						listener.onSuccess(appCtx, json);
					} else {
						// Consuming the body releases the pooled connection back to the manager.
						if(response.getEntity()!=null)response.getEntity().consumeContent();
						if(listener!=null)listener.onError();
					}
				} catch (Exception e) {
					ExceptionLogger.log(e);
					if(listener!=null)listener.onError();
				}				
			}
		};
		checkServerThread.start();
		
	}
	
	/**
	 * Returns a fresh store object on the same name checkForUpdate writes, so lastCheck saved
	 * there is readable here.
	 */
	protected SharedPrefDataStore getDataStore(Context ctx){
		return new SharedPrefDataStore(ctx, mDataStoreName);
	}
	
	public void cancelNotification(Context ctx, int notificationId){
		NotificationManager notificationMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);     
		notificationMgr.cancel(notificationId);
	}
	
	/**
	 * Read by Prefs.isNotificationsEnabled when no value is stored; a subclass can override it to
	 * start with notifications off.
	 */
	protected boolean getNotificationsEnabledDefault(){
		return true;
	}

	@Override
	public Prefs getPrefs(Context ctx) {
		return mPrefs;
	}
	
	/**
	 * Non-static inner class, so its default can call the outer instance's
	 * getNotificationsEnabledDefault.
	 */
	public class Prefs extends SharedPrefDataStore{

		public Prefs(Context ctx, String prefName) {
			super(ctx, prefName);
		}

		public void setNotificationsEnabled(boolean checked) {
			putBoolean("notificationsEnabled", checked);
		}
		
		public boolean isNotificationsEnabled(){
			return getBoolean("notificationsEnabled", getNotificationsEnabledDefault());
		}
	}

}
