/*
 * Stand-in for com.easemob.util.NetUtils of the Easemob chat SDK 2.x (not served on any public
 * registry). Asks the platform's ConnectivityManager, as the real one does.
 */
package com.easemob.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtils {

	private NetUtils() {
	}

	/** True when the device has a connected (or connecting) network. */
	public static boolean hasNetwork(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnectedOrConnecting();
	}
}
