/*
 * Runs Utils helpers through Robolectric in one test: open-hours text in 12- and 24-hour modes,
 * connectivity with and without an active network, miles for a US locale, and how the swipe
 * detector filters by direction.
 */
package com.brivolio.qibilivraison;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.MotionEvent;

import com.google.gson.Gson;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/** The calls with no caller in the app, grouped. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void uncalledHelpers() {
        Application app = RuntimeEnvironment.getApplication();
        // 540 minutes is 09:00 and 1350 is 22:30, and the expected text follows the time format
        // set just before.
        OpenHours hours = new Gson().fromJson("{\"opening_minute\":540,\"closing_minute\":1350}", OpenHours.class);
        ShadowSettings.set24HourTimeFormat(false);
        assertEquals("09:00 AM - 10:30 PM", Utils.GetOpenHoursReadable(hours));
        ShadowSettings.set24HourTimeFormat(true);
        assertEquals("09:00 - 22:30", Utils.GetOpenHoursReadable(hours));

        assertTrue(Utils.hasInternetConnectivity(app));
        // Clearing the shadow's active network makes the check report no connectivity.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(Utils.hasInternetConnectivity(app));

        // 3218.68 m divided by 1609.34 m per mile gives 2.0.
        assertEquals("2.0 mi", Utils.GetDistanceLocalized("en_US", 3218.68f));

        AtomicInteger swipes = new AtomicInteger();
        SwipeGestureDetector detector = new SwipeGestureDetector(app, params -> swipes.incrementAndGet());
        MotionEvent right = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 300, 0);
        MotionEvent left = MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 100, 300, 0);
        // A fling from x=100 to x=500 is accepted without calling the delegate. The reverse fling
        // from 500 to 100 calls it, raising the count to 1.
        assertTrue(detector.onFling(left, right, 3000, 0));
        assertEquals(0, swipes.get());
        assertTrue(detector.onFling(right, left, -3000, 0));
        assertEquals(1, swipes.get());
    }
}
