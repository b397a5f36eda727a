/*
 * On each connectivity change with a usable network, asks for a version check by broadcasting
 * BT_CHECK_VERSION, unless the time stored under last_check_time in the version_update preferences
 * is too recent.
 */
package com.bellezo.wp.main.versionupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.bellezo.wpmain.cache.SpTool;
import com.bellezo.wpmain.util.CommonUtils;

public class NetworkStateReceiver extends BroadcastReceiver {

	public static final String BT_CHECK_VERSION = "com.bellezo.wp.CHECK_VERSION";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (action != null
				&& action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			if (CommonUtils.checkNetworkEnable(context, false)) {
				// A missing value reads as 0, so when no check has been recorded the broadcast is
				// always sent.
				long lastCheckTime = new SpTool(context,
						"version_update").getLong(
						"last_check_time", 0L);
				// at most one version check every 12 hours
				if (System.currentTimeMillis() - lastCheckTime > 43200000L) {
					Intent checkIntent = new Intent(BT_CHECK_VERSION);
					context.sendBroadcast(checkIntent);
				}
			}
		}
	}

}
