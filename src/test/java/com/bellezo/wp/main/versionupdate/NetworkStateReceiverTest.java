/*
 * Checks that a connectivity broadcast makes NetworkStateReceiver send BT_CHECK_VERSION only when
 * the device is online and no recent check is stored. Each case changes the version_update
 * preferences or the shadowed active network. checkAsked then sends CONNECTIVITY_ACTION, runs the
 * main looper so the receiver handles it, and looks for the request among broadcasts sent since
 * the clear.
 */
package com.bellezo.wp.main.versionupdate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void asksForVersionCheckOnlyWhenOnlineAndDue() {
		assertTrue(checkAsked());

		// A check stored one hour ago counts as not yet due.
		app.getSharedPreferences("version_update", Context.MODE_PRIVATE).edit()
				.putLong("last_check_time", System.currentTimeMillis() - 3600000L).commit();
		assertFalse(checkAsked());

		app.getSharedPreferences("version_update", Context.MODE_PRIVATE).edit().clear().commit();
		// The preferences were cleared, so only the missing network can block the request.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertFalse(checkAsked());
	}

	private boolean checkAsked() {
		shadowOf(app).clearBroadcastIntents();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			if (NetworkStateReceiver.BT_CHECK_VERSION.equals(sent.getAction()))
				return true;
		return false;
	}
}
