/*
 * Static helpers for an app-statistics client: they format times and numbers, convert between
 * pixels and density-independent units, map ranks to milestone buckets, write text files to
 * external storage and download images off the calling thread. Many methods only build an Intent
 * and either broadcast it under a fixed action string or start a service. Receivers elsewhere
 * learn of price, version and ranking changes, refresh requests and errors through those actions
 * and extra keys. Notification and polling start-up read flags from a preferences store before
 * deciding whether to start anything. The only field is a log tag, so no mutable state is shared
 * between calls.
 */
package dorrarix.appstats.helper.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;

import dorrarix.appstats.helper.DateFormats;
import dorrarix.appstats.helper.data.PrefsDataStore;
import dorrarix.appstats.helper.network.NetworkHelper;
import dorrarix.appstats.model.App;
import dorrarix.appstats.model.AppPrice;
import dorrarix.appstats.model.AppVersion;
import dorrarix.appstats.model.Event;
import dorrarix.appstats.model.Ranking;
import dorrarix.appstats.services.NotificationService;
import dorrarix.appstats.services.PollingSchedulerService;
import dorrarix.appstats.widget.UpdateWidgetService;
import dorrarix.util.L;
import dorrarix.util.Util;

import com.appstats.android.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AppStatsUtil {

	private static final String mTag = "Utils";
	
	/**
	 * Parses the input with pattern "k:m" (hour 1-24, minute without padding), then re-renders it
	 * in 24-hour or 12-hour style according to the device setting and upper-cases it. On any parse
	 * or format failure it logs and returns the input string unchanged.
	 */
	public static String getTimeAsString(Context context, String time) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("k:m");
			Date d = sdf.parse(time);
			
			if(DateFormat.is24HourFormat(context)) {
				time = DateFormats.getTimeAs24(d.getTime()).toUpperCase();
			} else {
				time = DateFormats.getTimeAs12(d.getTime()).toUpperCase();
			}
			
		}catch (Exception e) {
			L.e(mTag, "Exception Occured - getTimeAsString");
			e.printStackTrace();
		}
		return time;
	}
	
	/**
	 * Rounds half-up to the given pattern in the default locale. For example, 1.25 with "#.#"
	 * becomes "1.3", or "1,3" in a comma-decimal locale before the replace below. An invalid
	 * pattern is caught and the plain String.valueOf text is returned.
	 */
	public static String parseDecimalFormat(double doubleToParse, String decimalFormat) {
		String doubleValueParse = String.valueOf(doubleToParse);
		
		try {
			DecimalFormat df = new DecimalFormat(decimalFormat);
			df.setRoundingMode(RoundingMode.HALF_UP);
			doubleValueParse  = df.format(doubleToParse);
			
			// Turns a comma decimal separator into a dot so parseFormatDouble can feed the text to
			// Double.parseDouble. Grouping commas are replaced too, so "#,###.#" on 1234.5 yields
			// "1.234.5".
			if(doubleValueParse.contains(",")) {
				doubleValueParse = doubleValueParse.replace(",", ".");
			}
			
		} catch(Exception ex) {
			L.e(mTag, "parseDecimalFormat - Could not format - " + doubleValueParse);
			ex.printStackTrace();
		}
		
		return doubleValueParse;
		
	}
	
	/**
	 * Rounds by a string round trip through parseDecimalFormat; if the text cannot be parsed back,
	 * the unrounded input is returned.
	 */
	public static double parseFormatDouble(double doubleToParse, String decimalFormat) {
		String doubleValueParse = parseDecimalFormat(doubleToParse, decimalFormat);
		double result = doubleToParse;
		try {			
			result =  Double.parseDouble(doubleValueParse);
		} catch(Exception ex) {
			L.e(mTag, "parseFormatDouble - Could not parse double - " + doubleValueParse);
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Rounds half-up by formatting and then parsing with the same DecimalFormat, so locale
	 * separators match on both sides. An invalid pattern throws from the constructor, which sits
	 * outside the try.
	 */
	public static double formatDecimalFormat(double doubleToParse, String decimalFormat) {
		
		DecimalFormat df = new DecimalFormat(decimalFormat);
		df.setRoundingMode(RoundingMode.HALF_UP);
		
		double result =  doubleToParse;
		try {			
			result = df.parse(df.format(doubleToParse)).doubleValue();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Groups digits in threes using the default locale's separator, e.g. 1234567 gives "1,234,567"
	 * in an English locale.
	 */
	public static String numberFormat(int iNumber) {
		String result = String.valueOf(iNumber);
		DecimalFormat df = new DecimalFormat("###,###,###");
		result =  df.format(iNumber);
		return result;
	}
	
	/**
	 * Return valid physical sdcard path of phone. will create all parent folders.
	 * 
	 * @param physicalPath - path including file separator. such as '/helloworld.png'
	 * @return valid sdcard physical path including file separator.
	 */
	public static String getSanitizePath(String physicalPath) {
		// Builds the path under the external storage root and inserts a slash when the argument
		// lacks one, so "a/b.png" and "/a/b.png" resolve alike.
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + (!physicalPath.startsWith("/") ? "/" + physicalPath : physicalPath));

		String folderPath = file.getAbsolutePath();
		// Everything before the last slash is the parent folder of the file.
		folderPath = folderPath.substring(0, folderPath.lastIndexOf("/"));
		
		File folder = new File(folderPath);
		L.d(mTag, "getSanitizePath - file : " + file.getAbsolutePath());
		L.d(mTag, "getSanitizePath - folder : " + folder.getAbsolutePath());
		// Creates missing parent folders so a later FileOutputStream on the returned path can
		// open.
		if(!folder.exists()){
			L.d(mTag, "getSanitizePath - folder not exist : " + folder.getAbsolutePath());
			folder.mkdirs();
		}       

		return file.getAbsolutePath();
	}	
	
	/**
	 * update all widgets
	 * @param context
	 */
	public static void updateAllWidgets(Context context) {
		// Uses the application context for the Intent's component, then starts the service.
		Intent intentService = new Intent(context.getApplicationContext(), UpdateWidgetService.class);
		context.startService(intentService);
	}
	
	/**
	 * Shares its action with the other notifyEvent overloads and notifyRankingEvent; receivers
	 * tell the kinds apart by which extra keys are present. app must be non-null.
	 */
	public static void notifyEvent(Context context, Event eventOccure, App app) {
		Intent intent = new Intent("dorrarix.appstats.notify_event");
		intent.putExtra("EVENT_OCCURE", eventOccure);
		intent.putExtra("SELECTED_APP_ID", app.getID());
		context.sendBroadcast(intent);
	}
	
	public static void notifyEvent(Context context, AppPrice oldPrice, AppPrice newPrice, App app) {
		Intent intent = new Intent("dorrarix.appstats.notify_event");
		intent.putExtra("OLD_PRICE", oldPrice);
		intent.putExtra("NEW_PRICE", newPrice);
		intent.putExtra("SELECTED_APP_ID", app.getID());
		context.sendBroadcast(intent);
	}
	
	public static void notifyEvent(Context context, AppVersion oldVersion, AppVersion newVersion, App app) {
		Intent intent = new Intent("dorrarix.appstats.notify_event");
		intent.putExtra("OLD_VERSION", oldVersion);
		intent.putExtra("NEW_VERSION", newVersion);
		intent.putExtra("SELECTED_APP_ID", app.getID());
		context.sendBroadcast(intent);
	}
	
	public static void notifyRankingEvent(Context context, Ranking oldRanking, Ranking newRanking, App app) {
		Intent intent = new Intent("dorrarix.appstats.notify_event");
		intent.putExtra("OLD_RANKING", oldRanking);
		intent.putExtra("NEW_RANKING", newRanking);
		intent.putExtra("SELECTED_APP_ID", app.getID());
		context.sendBroadcast(intent);
	}

	/**
	 * Waits 100 ms on a new Timer thread before toggling the soft keyboard; because it is a
	 * toggle, a keyboard that is already shown may be hidden instead.
	 */
	public static void showVirturalKeyboard(final Context context) {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager m = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (m != null) { m.toggleSoftInput(0,InputMethodManager.SHOW_IMPLICIT); }
			}
		}, 100L);
	}
	
	/**
	 * Same pattern as showing, but with a 50 ms delay and the HIDE_NOT_ALWAYS flag.
	 */
	public static void hideVirtualKeyboard(final Context context) {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager m = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (m != null) { m.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS); }
			}
		}, 50L);
	}
	
	/**
	 * Callback for the asynchronous loader; both methods are invoked on the loader's background
	 * thread, not the UI thread.
	 */
	public interface LoadImageFromUrl {
		
		public void onComplete(Bitmap bmpImage);
		public void onError(String error);
		
	}
	
	/**
	 * Runs the blocking overload on a new thread after turning "&amp;" into "&" for HTML-escaped
	 * URLs. A null bitmap and any exception both reach onError, and a null listener is tolerated.
	 */
	public static void loadImageFromUrl(final String strUrl, final LoadImageFromUrl loadImageFromUrl) {
		new Thread() {
			public void run() {
				try {
					L.d(mTag, "Image URL  : " + strUrl);
					
					Bitmap bmpImage = loadImageFromUrl(strUrl.replace("&amp;", "&"));
					if(bmpImage != null) {
						if(loadImageFromUrl != null) loadImageFromUrl.onComplete(bmpImage);
					} else {
						if(loadImageFromUrl != null) loadImageFromUrl.onError("No image avaialable");
					}
				} catch (Exception e) {
					L.e(mTag, "Exception Occured - loadImageFromUrl ");
					e.printStackTrace();
					if(loadImageFromUrl != null) loadImageFromUrl.onError(e.getMessage());
				}
			}
			
		}.start();
	}
	
	/** 
	 * Load image form the given Url. For synchronous call this must be called from non-UI main thread
	 * @param <code>String</code>strUrl
	 * @return <code>Bitmap</code>bigMap
	 * */
	public static Bitmap loadImageFromUrl(final String strUrl) throws Exception{
		// Returns null for a null or blank URL, or when BitmapFactory cannot decode the stream.
		// Connect and read each time out after 50 seconds, and failures are logged and rethrown to
		// the caller.
		Bitmap bigMap = null;			
		if (strUrl != null && strUrl.trim().length() != 0) {
			HttpURLConnection conn = null;
			InputStream is = null;
			try {
				URL imageUrl = new URL(strUrl);
				
				conn = (HttpURLConnection) imageUrl.openConnection();
				conn.setConnectTimeout(50000);
				conn.setReadTimeout(50000);
				conn.setInstanceFollowRedirects(true);
				is = conn.getInputStream();
				bigMap = BitmapFactory.decodeStream(is);
				is.close();
				conn.disconnect();
				
			} catch (Exception e) {
				L.e(mTag, "Exception Occured - getBitmap");
				e.printStackTrace();
				throw(e);
			} finally {
				// Runs on both success and failure, so the stream and connection are released even
				// when decoding throws.
				if (is != null) {
					try { is.close(); } catch (IOException ignored) { }
				}
				if (conn != null) conn.disconnect();
			}
		}
		return bigMap;
	}
	
	/**
	 * Returns the 1-based position of daysName in the day-names resource, ignoring case, or 1 when
	 * nothing matches. For example, a match on the third entry gives 3. The loop reads exactly
	 * seven entries.
	 */
	public static int getDaysIndex(Context context, String daysName) {
		int index=1;
		String[] days = context.getResources().getStringArray(R.array.daysEntries);
		for(int i=0;i<7;i++) {
			if(days[i].equalsIgnoreCase(daysName)) {
				L.d(mTag, "days[i] : " + days[i] + " day : " + daysName);
				index = i+1;
				break;
			}
		}
		return index;
	}
	

	public static void refreshAppsRanking(final Context context ) {
	}

	/**
	 * Each refresh method broadcasts its own action with RANKING_REFRESH set to true, so one
	 * receiver can serve several ranking kinds.
	 */
	public static void refreshOverallAppsRanking(Context context) {
		Intent intentService = new Intent("dorrarix.appstats.alarm.overall_ranking");
		intentService.putExtra("RANKING_REFRESH", true);
		context.sendBroadcast(intentService);
	}

	public static void refreshAppsCatRanking(Context context) {
		Intent intentService = new Intent("dorrarix.appstats.alarm.category_ranking");
		intentService.putExtra("RANKING_REFRESH", true);
		context.sendBroadcast(intentService);
	}

	public static void refreshGrossingAppsRanking(Context context) {
		Intent intentService = new Intent("dorrarix.appstats.alarm.grossing_ranking");
		intentService.putExtra("RANKING_REFRESH", true);
		context.sendBroadcast(intentService);
	}

	public static void refreshNewAppsRanking(Context context) {
		Intent intentService = new Intent("dorrarix.appstats.alarm.new_ranking");
		intentService.putExtra("RANKING_REFRESH", true);
		context.sendBroadcast(intentService);
	}
	
	public static void refreshFeaturedApps(Context context) {
		Intent intentService = new Intent("dorrarix.appstats.alarm.featured_apps");
		intentService.putExtra("RANKING_REFRESH", true);
		context.sendBroadcast(intentService);
	}	
	
	/**
	 * Adds 0.5 before truncating to round to the nearest integer. At density 1.5, 100 px gives
	 * 66.67 + 0.5, which truncates to 67; negative inputs truncate toward zero.
	 */
	public static int pxToDp(Context context, int px)
	{
	    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
	    int dp = (int) (px / (displayMetrics.density) + 0.5);
	    return dp;
	}
	
	/**
	 * At density 1.5, 10 dp gives 15.0 + 0.5, which truncates to 15.
	 */
	public static int dpToPx(Context context, int dp)
	{
	    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
	    int px = (int) (dp * (displayMetrics.density) + 0.5);
	    return px;
	}
	
	/**
	 * The float overloads keep fractions and do no rounding.
	 */
	public static float pxToDp(Context context, float px)
	{
	    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
	    float dp =  px / (displayMetrics.density);
	    return dp;
	}
	
	public static float dpToPx(Context context, float dp)
	{
	    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
	    float px = dp * (displayMetrics.density);
	    return px;
	}
	
	/**
	 * Passes the app id as APP_SEQ_NO on every start request.
	 */
	public static void startAndUpdateNotificationService(Context context, int appId) {
		Intent service = new Intent(context, NotificationService.class);
		service.putExtra("APP_SEQ_NO", appId);
		context.startService(service);
	}
	
	public static void startNotificationService(Context context, int appId, boolean isOn) {
		if(isOn) { startAndUpdateNotificationService(context, appId); }		
	}
	
	/**
	 * Reads the notification flag from the named preferences and starts with app id 0 only when
	 * that flag is on.
	 */
	public static void startNotificationService(Context context) {
		PrefsDataStore prefs = new PrefsDataStore( context, "dorrarix.appstats_preferences" );
		startNotificationService(context, 0, prefs.isAppNotificationOn());
	}
	
	
	public static void stopNotificationService(Context context) {
		Intent service = new Intent(context, NotificationService.class);
		context.stopService(service);
	}
	
	/**
	 * Returns true only when a network is available, autoPoll is set, and either wifiOnly is false
	 * or the current network is Wi-Fi; every other combination returns false.
	 */
	public static boolean isStartPollingService(Context context, boolean autoPoll, boolean wifiOnly) {
		boolean isStart = false;
		
		if(NetworkHelper.isNetworkAvailable(context)) {
			if(autoPoll) {
				
				if(!wifiOnly) {
					isStart = true;
					L.d("PollingSchedulerService -- isStartPollingService : " + isStart);
					return isStart;
				} else {
					if(NetworkHelper.isWifiNetwork(context)) {
						isStart = true; 
						L.d("PollingSchedulerService -- wifi -- isStartPollingService : " + isStart);
						return isStart;
					}
				}
			}
		} 
		
		L.d("PollingSchedulerService -- isStartPollingService : " + isStart);
		
		return isStart;
	}
	
	public static void startPollingService(Context context, boolean autoPoll, boolean wifiOnly) {
		
		if(isStartPollingService(context, autoPoll, wifiOnly)) {
			startPollingServiceInstant(context);
			
		}
	}
	
	/**
	 * Takes both polling flags from the same preferences store used for notifications.
	 */
	public static void startPollingService(Context context) {
		PrefsDataStore prefs = new PrefsDataStore( context, "dorrarix.appstats_preferences" );
		startPollingService(context, prefs.isPollingModeOn(), prefs.isPollWifiOnly());
		
	}

	
	public static void startPollingServiceInstant(Context context) {
			PollingSchedulerService.startService(context);
	}
	
	public static void stopPollingService(Context context) {
		PollingSchedulerService.stopService(context);
	}
	
	/**
	 * Stops first, then applies the start conditions again; if they now fail, the service stays
	 * stopped.
	 */
	public static void reschedulePollingService(Context context) {
		stopPollingService(context);
		startPollingService(context);
	}

	public static void announceAppUpdate(Context context) {
		Intent updateIntent = new Intent();
		updateIntent.setAction("dorrarix.appstats.updateactivity");
		context.sendBroadcast(updateIntent);
		L.d(mTag, "announceAppUpdate called");
	}

	public static void announceApiCallBlocked(Context context) {
		Intent intentService = new Intent("dorrarix.appstats.alarm.api_call_blocked");
		context.sendBroadcast(intentService);
		L.d(mTag, "announceApiCallBlocked called");
	}
	
	
	public static void announceApiCallReleased(Context context) {
		Intent intentService = new Intent("dorrarix.appstats.alarm.api_call_release");
		context.sendBroadcast(intentService);
		L.d(mTag, "announceApiCallReleased called");
	}
	
	/**
	 * e must be non-null; its message may be null, in which case the extra is null.
	 */
	public static void announceUnknownError(Context context, Exception e) {
		Intent updateIntent = new Intent();
		updateIntent.setAction("dorrarix.appstats.alarm.unknown_error");
		updateIntent.putExtra("UNKNOWN_ERROR", e.getMessage());
		context.sendBroadcast(updateIntent);
		L.d(mTag, "announceUnknownError called");
	}
	
	public static void announceUnknownError(Context context, String msg) {
		Intent updateIntent = new Intent();
		updateIntent.setAction("dorrarix.appstats.alarm.unknown_error");
		updateIntent.putExtra("UNKNOWN_ERROR", msg);
		context.sendBroadcast(updateIntent);
		L.d(mTag, "announceUnknownError called");
	}
	
	public static void announceOnConnectionError(Context context) {
		Intent updateIntent = new Intent();
		updateIntent.setAction("dorrarix.appstats.alarm.on_connection_error");
		context.sendBroadcast(updateIntent);
		L.d(mTag, "announceNoConnectionError called");
	}
	
	/**
	 * Cuts to count characters and appends "... " with a trailing space. For example, "abcdefg"
	 * with count 5 becomes "abcde... ". Null, or a word no longer than count, is returned as is.
	 */
	public static String ellipsize(String word, int count){
		String result = word;
		if(word!=null && word.length() > count ) {
			result = word.substring(0, count)+"... ";
		}
		return result;
	}
	
	
	public static String ellipsize(String word ) {
		return ellipsize(word, 20);
	}
	
	public static boolean isRankMilestoneChanged(int oldRankMilestone, int newRankMilestone) {
		boolean result = false;
		if(oldRankMilestone!=newRankMilestone) {
			result=true;
		}
		return result;
	}
	
	
	/**
	 * Maps a rank to the smallest ladder value not below it, so 42 gives 50, 50 gives 50, 5 gives
	 * 5 and 1000 gives 480. A rank of -1 is treated as 480, and zero or other negatives fall to 5.
	 */
	public static int getRankMilestone(int rank) {
		int milestone = 480;
		if(rank==-1) rank = 480;
		
		if(rank > 450) {
			milestone = 480;
		} else if(rank > 400) {
			milestone = 450;
		} else if(rank > 350) {
			milestone = 400;
		} else if(rank > 300) {
			milestone = 350;
		}  else if(rank > 250) {
			milestone = 300;
		}  else if(rank > 200) {
			milestone = 250;
		} else if(rank > 150) {
			milestone = 200;
		} else if(rank > 125) {
			milestone = 150;
		} else if(rank > 100) {
			milestone = 125;
		} else if(rank > 75) {
			milestone = 100;
		} else if(rank > 50) {
			milestone = 75;
		} else if(rank > 40) {
			milestone = 50;
		} else if(rank > 30) {
			milestone = 40;
		} else if(rank > 25) {
			milestone = 30;
		} else if(rank > 20) {
			milestone = 25;
		} else if(rank > 15) {
			milestone = 20;
		} else if(rank > 10) {
			milestone = 15;
		} else if(rank > 5) {
			milestone = 10;
		} else{
			milestone=5;
		}
		return milestone;
	}

	/**
	 * Writes under a folder named by the app_name string on external storage, replacing any
	 * existing file. Bytes use the platform default charset, and errors are printed rather than
	 * thrown.
	 */
	public static void writeToFile(Context context, String fileName, String content) {
		FileOutputStream outFile = null;
		try {	
			String cacheFolder = context.getString(R.string.app_name);
			String fullPath = cacheFolder +"/" + fileName;
			// open the file for writing
			outFile = new FileOutputStream(getSanitizePath(fullPath));
			
			// write the string to the file
			outFile.write(content.getBytes());
			
			// close the file
			outFile.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closes again when the write or open failed; a second close after success is
			// harmless.
			if (outFile != null) {
				try { outFile.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		}
	}
	
	/**
	 * Status 0 or 1, or a message equal to "NetworkError" ignoring case, yields the localized
	 * no-connection text. Otherwise the caller's message is logged and returned unchanged.
	 */
	public static String getFailureMessage(Context context, int statusCode, String message) {
		String failureMessage = message;
		if(statusCode == 0) {
			failureMessage = context.getString(R.string.no_internet_connection_available);
		} else 	if(statusCode == 1 || "NetworkError".equalsIgnoreCase(message)) {
				failureMessage = context.getString(R.string.no_internet_connection_available);
		} else {
				L.d("AppStatsUtil", "getFailureMessage - code: " +statusCode + " message: " + message);
		}
		return failureMessage;
	}
	
	
	public static void sendFeedback(Context ctx) {
		sendFeedback(ctx, null);
	}
	
	/**
	 * A non-null extra is added to the recipient with plus addressing. The subject carries the
	 * device model, OS release and short app version. FLAG_ACTIVITY_NEW_TASK lets ctx be a
	 * non-Activity context, and startActivity throws if no app handles ACTION_SEND.
	 */
	public static void sendFeedback(Context ctx, String extra) {
		Intent it = new Intent(Intent.ACTION_SEND);

		String[] aEmailList = new String[]{
				extra != null ? "feedback+" + extra + "" + "@support.example" : "feedback@support.example"
		};
		it.putExtra(Intent.EXTRA_EMAIL, aEmailList);

		String phone = Build.MODEL;
		String version = Build.VERSION.RELEASE; 
		String appVersion = Util.getAppVersionStringShort(ctx, true);
	
		
		String subject = "feedback (via " + phone + " / " + version + " / " + appVersion + ")";
		it.putExtra(Intent.EXTRA_SUBJECT, subject);
		it.setType("text/plain");
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(it);
	}

	/**
	 * Logs the list size and then the id and name of each non-null entry; null entries are skipped
	 * silently.
	 */
	public static void printAppList(List<App> appList) {
		 if(appList != null) {
			 L.d("AppDetails applist size: " + appList.size());
				for(App app : appList) {
			        if(app != null) {
			        	L.d("AppDetails - id " + app.getID() + " ,Name: " + app.getAppName());
			        }
			     }
			} else {
				L.d("Applist is null.");
			}
	}

	
}
