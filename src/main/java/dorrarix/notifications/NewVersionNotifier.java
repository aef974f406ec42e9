/*
 * Polls a fixed JSON endpoint on a background thread through one lazily built, shared static
 * HttpClient. The reply becomes an UpdateResult, and a system notification pointing at the app's
 * market page is posted when the server's latestVersionCode beats the installed one.
 * getShortVersionCode first cuts the installed code to its last three digits.
 * shouldShowNotification compares the two and also checks the update-notification switch and the
 * last-posted time that notifyOnStatus stores under LAST_NOTIFIED_KEY. Any failure along the way,
 * including a malformed body or a short version code, ends in ExceptionLogger with no
 * notification.
 */
package dorrarix.notifications;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import dorrarix.lib.R;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.PrefsUtil;
import dorrarix.util.Util;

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

/**
 * Checks UPDATE_URL for the latest version and posts a notification when it is newer than the
 * installed one, at most once every NOTIFY_AGAIN_INTERVAL hours. The version-code check itself
 * lives in getShortVersionCode.
 */
public class NewVersionNotifier {
	public static final String UPDATE_URL = "http://updates.example/hd-update-v2.json";
	public static final int TIMEOUT = 12000;
	/**
	 * Built on the first checkServerForUpdates call and reused by every later one.
	 */
	private static HttpClient mClient;
	/**
	 * Fixed id, so a new update notification replaces any that is still showing.
	 */
	public static final int NOTIFICATION_ID = 1234;
	/**
	 * Hours between notifications; shouldShowNotification converts it to milliseconds.
	 */
	public static final int NOTIFY_AGAIN_INTERVAL = 48;
	public static final int UPDATE_INTERVAL = 1;
	private static final String LAST_NOTIFIED_KEY = "newVersionNotifiedTime";
	
	/**
	 * Filled from the JSON keys of the same names; only latestVersionCode is required.
	 */
	public static class UpdateResult{
		public int latestVersionCode;
		public String latestVersionName;
		public int requiredVersionCode;
		public String notes;
	}
	
	/**
	 * Only the http scheme on port 80 is registered, so this client cannot fetch https URLs. The
	 * thread-safe connection manager lets the threads of separate calls share it. Connect and read
	 * timeouts are both TIMEOUT, 12 seconds.
	 */
	protected static void initClient(){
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
	 * Fetches the latest version on a background thread; failures are only logged.
	 */
	public static void checkServerForUpdates(final Activity activity){
		if (mClient == null) {
			initClient();
		}
		// The thread keeps only the application context, not the activity.
		final Context appCtx = activity.getApplicationContext();
		new Thread(){
			public void run(){
				try{
					HttpResponse response = mClient.execute(new HttpGet(UPDATE_URL));
					// Reading the body releases the connection whatever the status.
					String responseStr = Util.getHttpResponseBody(response);
					if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
						JSONObject json = new JSONObject(responseStr);
						UpdateResult result = new UpdateResult();
						// getInt throws when the key is missing or not numeric, which lands in the
						// catch below; the opt calls fall back to an empty string or 0.
						result.latestVersionCode = json.getInt("latestVersionCode");
						result.latestVersionName = json.optString("latestVersionName");
						result.requiredVersionCode = json.optInt("requiredVersionCode");
						result.notes = json.optString("notes");
						if(shouldShowNotification(appCtx, result, getShortVersionCode(appCtx))){
							notifyOnStatus(appCtx, appCtx.getString(R.string.dialog_version) + " " + result.latestVersionName, result.notes);
						}
					}
				} catch (Exception e) {
					ExceptionLogger.log(e);
				}
			}
		}.start();
	}
	
	/**
	 * Posts the notification, which opens the app's market page, and records when.
	 */
	protected static void notifyOnStatus(final Context ctx, String title, String message){
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ctx.getPackageName()));
		PendingIntent pIntent = PendingIntent.getActivity(ctx, 0, intent, 0);
		Notification notification = new NotificationCompat.Builder(ctx)
				.setSmallIcon(ctx.getApplicationInfo().icon)
				.setContentTitle(title)
				.setContentText(message)
				.setContentIntent(pIntent)
				.setAutoCancel(true)
				.build();
		NotificationManager notificationMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationMgr.notify(NOTIFICATION_ID, notification);
		// Stored after posting, so the NOTIFY_AGAIN_INTERVAL window starts from this moment.
		PrefsUtil.putLong(ctx, LAST_NOTIFIED_KEY, System.currentTimeMillis());
	}
	
	/**
	 * True when update notifications are on, the latest version is newer than appVersionCode and
	 * none was posted in the last NOTIFY_AGAIN_INTERVAL hours.
	 */
	private static boolean shouldShowNotification(Context ctx, UpdateResult result, int appVersionCode){
		if (!PrefsUtil.getUpdatesNotification(ctx) || result.latestVersionCode <= appVersionCode) {
			return false;
		}
		long lastNotified = PrefsUtil.getLong(ctx, LAST_NOTIFIED_KEY, 0);
		// Worked number: 48 * 60 * 60 * 1000 = 172,800,000 ms. While lastNotified is still 0 the
		// difference is the whole current time, so the first eligible check always passes.
		return System.currentTimeMillis() - lastNotified >= NOTIFY_AGAIN_INTERVAL * 60 * 60 * 1000L;
	}
	
	/**
	 * Keeps the last three decimal digits of the installed version code: 2041 gives "041", parsed
	 * as 41. A code of three digits or fewer, such as 123, throws, which checkServerForUpdates
	 * catches and logs.
	 */
	private static int getShortVersionCode(Context ctx) throws Exception{
		int versionCode = Util.getAppVersionCode(ctx);
		String versionCodeStr = Integer.toString(versionCode);
		// Get last 3 chars.
		String shortVersionCodeStr = "";
		int len = versionCodeStr.length();
		if(len > 3){
			shortVersionCodeStr = versionCodeStr.substring(len - 3, len);
		} else {
			L.e("Could not update because could not get short version code from json.");
			throw new Exception("Problem with Version Code String: " + versionCodeStr);
		}
		return Integer.parseInt(shortVersionCodeStr);		
	}
}
