/*
 * Reports whether the device has a connected default network, and treats no active network as
 * offline.
 */
package com.ralmenex.driver;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class MainUtils {

	/**
	 * True when the active network is connected.
	 */
	public static boolean haveInternet(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when there is no default network.
		return networkInfo != null && networkInfo.isConnected();
	}
}
