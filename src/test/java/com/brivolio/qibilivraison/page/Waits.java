package com.brivolio.qibilivraison.page;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.brivolio.qibilivraison.data.ApiHandler;
import com.brivolio.qibilivraison.data.RestaurantsApiHandler;

import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Waits of the screen tests: the app's requests are answered on other threads. */
final class Waits {

	/**
	 * Polls every 20 ms for up to 8 s, idling the main looper each round so callbacks posted from
	 * other threads run.
	 */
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

	/**
	 * Waits until nothing that a test started runs on: the app's requests (a sync's last broadcast goes out
	 * inside its request) and the tasks of its java.util.Timers, which would otherwise run in the next test
	 * with the old test's context, such as a carousel item's that stores the selected restaurant.
	 */
	static void settle() {
		// Read through reflection to count the client's running calls.
		Dispatcher requests = ReflectionHelpers.<OkHttpClient>getField(ApiHandler.Companion.getApiHandlerInstance(), "okHttpClient").dispatcher();
		// java.util.Timer names its threads "Timer-"; one with no task pending waits untimed
		// (WAITING), while a pending or running task leaves it in another state.
		waitFor(() -> requests.runningCallsCount() == 0
				&& Thread.getAllStackTraces().keySet().stream()
						.noneMatch(thread -> thread.getName().startsWith("Timer-") && thread.getState() != Thread.State.WAITING)
				&& shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** Syncs the restaurants from the backend stand-in, as the scan screen does, until they are stored. */
	static void syncRestaurants(Context context) {
		// An array so the anonymous receiver can set the flag.
		boolean[] synced = {false};
		// Registered before the sync starts so its broadcast cannot be missed.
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
