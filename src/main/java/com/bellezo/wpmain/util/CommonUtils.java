/*
 * Reports whether the device has a connected active network, asking the system
 * ConnectivityManager.
 */
package com.bellezo.wpmain.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CommonUtils {

	/**
	 * @return 当前网络是否已连接
	 */
	public static boolean checkNetworkEnable(Context context, boolean showTip) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as offline; showTip never changes the result.
		return info != null && info.isConnected();
	}
}
