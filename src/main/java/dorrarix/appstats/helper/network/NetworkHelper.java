/*
 * Reports whether the device is connected over mobile data or Wi-Fi, returning false for a null
 * context or a missing connectivity service.
 */
package dorrarix.appstats.helper.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkHelper {
	public static boolean isNetworkAvailable(Context context) {
		boolean hasConnected = false;
		if (context != null) {
			ConnectivityManager conMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (conMgr != null) {
				boolean mobileConnected = false;
				boolean wifiConnected = false;

				// Only the mobile and Wi-Fi network types are queried, so a connection over any
				// other transport yields false; a type the device lacks returns null info and
				// counts as disconnected.
				NetworkInfo mobileNwInfo = conMgr
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifiNwInfo = conMgr
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				if (mobileNwInfo != null) {
					mobileConnected = mobileNwInfo.isConnected();
				}
				if (wifiNwInfo != null) {
					wifiConnected = wifiNwInfo.isConnected();
				}

				if (mobileConnected || wifiConnected) {
					hasConnected = true;
				}
			}
		}
		return hasConnected;
	}
	/**
	 * Runs the same checks as above, but for Wi-Fi only.
	 */
	public static boolean isWifiNetwork(Context context) {
		boolean wifiConnected = false;
		if (context != null) {
			ConnectivityManager conMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (conMgr != null) {
				NetworkInfo wifiNwInfo = conMgr
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				if (wifiNwInfo != null) {
					wifiConnected = wifiNwInfo.isConnected();
				}
			}
		}
		return wifiConnected;
	}
}
