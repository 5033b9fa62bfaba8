/*
 * Maps the device's current connection to a code, 0 for none, 1 for mobile, 2 for Wi-Fi, using
 * ConnectivityManager's per-type lookups; ArtisanMessageManager sends the code as its ns
 * parameter.
 */
package com.dorvilor.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkReachability {

	public static final int NOT_REACHABLE = 0;
	public static final int WWAN = 1; // 3G/4G
	public static final int WLAN = 2; // WIFI

	public static int getNetworkStatus(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		int netStatus = NOT_REACHABLE;
		if (conMgr == null) {
			// Without a connectivity service the result is 0.
			return netStatus;
		}

		NetworkInfo mobileInfo = conMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiInfo = conMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// Mobile is checked first, so with both up the result is 1. Wi-Fi also counts while still
		// connecting, but mobile counts only when connected.
		if (mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED) {
			netStatus = WWAN;
		} else if (wifiInfo != null
				&& (wifiInfo.getState() == NetworkInfo.State.CONNECTING || wifiInfo
						.getState() == NetworkInfo.State.CONNECTED)) {
			netStatus = WLAN;
		}
		return netStatus;
	}

}
