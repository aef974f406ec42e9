package dorrarix.notifications;

import android.app.Activity;
import android.content.Context;

import dorrarix.util.L;
import dorrarix.util.Util;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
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

/**
 * The version-code check itself lives in getShortVersionCode.
 */
public class NewVersionNotifier {
	public static final String UPDATE_URL = "http://updates.example/hd-update-v2.json";
	public static final int TIMEOUT = 12000;
	private static HttpClient mClient;
	public static final int NOTIFICATION_ID = 1234;
	public static final int NOTIFY_AGAIN_INTERVAL = 48;
	public static final int UPDATE_INTERVAL = 1;
	
	public static class UpdateResult{
		public int latestVersionCode;
		public String latestVersionName;
		public int requiredVersionCode;
		public String notes;
	}
	
	/**
	 * Only plain http on port 80 is registered, so an https URL cannot be fetched with this
	 * client. Connect and read each time out after TIMEOUT milliseconds.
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
	
	public static void checkServerForUpdates(final Activity activity){
	}
	
	protected static void notifyOnStatus(final Context ctx, String title, String message){
	}
	
	private static boolean shouldShowNotification(Context ctx, UpdateResult result, int appVersionCode){
		return false;
	}
	
	/**
	 * Keeps the last three digits of the app version code. For example, 1234567 gives 567, and
	 * 1001005 gives 5 because leading zeros drop. A code with three or fewer digits throws.
	 */
	private static int getShortVersionCode(Context ctx) throws Exception{
		int versionCode = Util.getAppVersionCode(ctx);
		String versionCodeStr = Integer.toString(versionCode);
		// Get last 3 chars.
		String shortVersionCodeStr = "";
		int len = versionCodeStr.length();
		if(versionCodeStr!=null && len > 3){
			shortVersionCodeStr = versionCodeStr.substring(len - 3, len);
		} else {
			L.e("Could not update because could not get short version code from json.");
			throw new Exception("Problem with Version Code String: " + versionCodeStr);
		}
		return Integer.parseInt(shortVersionCodeStr);		
	}
}
