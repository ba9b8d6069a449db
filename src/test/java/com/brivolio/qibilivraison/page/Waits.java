package com.brivolio.qibilivraison.page;

import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.brivolio.qibilivraison.data.RestaurantsApiHandler;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Waits of the screen tests: the app's requests are answered on other threads. */
final class Waits {

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 8000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Syncs the restaurants from the backend stand-in, as the scan screen does, until they are stored. */
	static void syncRestaurants(Context context) {
		boolean[] synced = {false};
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				synced[0] = true;
			}
		}, new IntentFilter("GET_RESTAURANTS_SUCCESS"));
		RestaurantsApiHandler.Companion.getInstance().sync(context);
		waitFor(() -> synced[0]);
	}
}
