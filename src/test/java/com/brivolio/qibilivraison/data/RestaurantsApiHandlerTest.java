/*
 * Calls RestaurantsApiHandler.sync against the stub backend and checks what it stored and which
 * broadcasts it sent. The cases are the white-label sync's company and restaurant order, error
 * broadcasts for forced failure codes plus an update broadcast, and a client-app sync that loads a
 * favourite and later clears one. A receiver registered in setUp counts each action, and
 * waitForBroadcasts pumps the main looper until a count is reached.
 */
package com.brivolio.qibilivraison.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;

import com.brivolio.qibilivraison.ClientLocalDatabaseMng;
import com.brivolio.qibilivraison.RestaurantStatusList;
import com.brivolio.qibilivraison.WLRestaurantMng;
import com.brivolio.qibilivraison.restaurant.RestaurantDB;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class RestaurantsApiHandlerTest {

    private Application app;
    private BackendServer backend;
    /** A context of the client app, where Utils.isWLA is false. */
    private Context clientApp;
    /** Broadcasts received, by action; delivered on the main looper. */
    private final Map<String, Integer> received = new HashMap<>();

    @Before
    public void setUp() {
        backend = BackendServer.start();
        app = RuntimeEnvironment.getApplication();
        // Overriding only getPackageName makes the code treat this context as the client app,
        // while every other call reaches the test application.
        clientApp = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.brivolio.clientapp";
            }
        };
        // The receiver is registered before any sync, so none of these three actions can be
        // missed.
        IntentFilter filter = new IntentFilter("GET_RESTAURANTS_SUCCESS");
        filter.addAction("GET_RESTAURANTS_ERROR");
        filter.addAction("APP_NEEDS_UPDATE");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // merge starts the action's count at 1 and adds 1 on each later broadcast.
                received.merge(intent.getAction(), 1, Integer::sum);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Resetting keeps a forced error from leaking into the next test.
        backend.setForcedCode(0);
    }

    @Test
    public void whiteLabelSyncStoresSubscribedRestaurantsOpenFirst() throws Exception {
        // Standing at the never-open restaurant 3; the always-open 1 is farther
        LocationDataHandler.Companion.instance(app).saveCurrent(new LatLng(45.7606, 4.8594));
        RestaurantsApiHandler.Companion.getInstance().sync(app);
        waitForBroadcasts("GET_RESTAURANTS_SUCCESS", 1);

        assertEquals(7, WLRestaurantMng.getInstance(app).GetWLRestaurantsData().GetCompanyId());
        List<RestaurantDB> list = ClientLocalDatabaseMng.getInstance(app, false).getRestaurantList();
        // Restaurant 1 comes before 3 even though the next line shows 3 is nearer.
        assertEquals(Arrays.asList(1L, 3L), ids(list));
        assertTrue(list.get(1).distance < list.get(0).distance);
        RestaurantStatusList statuses = RestaurantStatusList.getInstance(app);
        // The sync also filled the status list: restaurant 1 reports open and restaurant 3 closed.
        assertTrue(statuses.getRestaurantStatus(1).isOpen(true, true));
        assertFalse(statuses.getRestaurantStatus(3).isOpen(true, true));
    }

    @Test
    public void syncErrorsEndInErrorOrUpdateBroadcasts() throws Exception {
        // Each forced code must add exactly one error broadcast, so the expected count rises 1, 2,
        // 3.
        backend.setForcedCode(500);
        RestaurantsApiHandler.Companion.getInstance().sync(app);
        waitForBroadcasts("GET_RESTAURANTS_ERROR", 1);

        backend.setForcedCode(-1);
        RestaurantsApiHandler.Companion.getInstance().sync(app);
        waitForBroadcasts("GET_RESTAURANTS_ERROR", 2);

        // On the client-app context, code 460 also sends one update broadcast besides the error.
        backend.setForcedCode(460);
        RestaurantsApiHandler.Companion.getInstance().sync(clientApp);
        waitForBroadcasts("GET_RESTAURANTS_ERROR", 3);
        assertEquals(1, count("APP_NEEDS_UPDATE"));
    }

    @Test
    public void clientAppFetchesMissingFavouriteAndClearsHiddenOne() throws Exception {
        LocationDataHandler.Companion.instance(clientApp).saveCurrent(new LatLng(45.764, 4.8357));
        // Only the favourite id 42 is stored before syncing. Reading its name afterwards shows the
        // sync loaded restaurant 42.
        ClientLocalDatabaseMng.getInstance(clientApp, false).setFavoriteRestaurant(42L);
        RestaurantsApiHandler.Companion.getInstance().sync(clientApp);
        waitForBroadcasts("GET_RESTAURANTS_SUCCESS", 1);

        ClientLocalDatabaseMng db = ClientLocalDatabaseMng.getInstance(clientApp, false);
        assertEquals("Brasserie du Nord", db.getFavoriteRestaurant().name);
        // 5 is near but not shown in BrivoLio
        assertFalse(ids(db.getRestaurantList()).contains(5L));

        // With favourite 43, the next sync resets the stored id to -1.
        db.setFavoriteRestaurant(43L);
        RestaurantsApiHandler.Companion.getInstance().sync(clientApp);
        waitForBroadcasts("GET_RESTAURANTS_SUCCESS", 2);
        assertEquals(-1L, ClientLocalDatabaseMng.getInstance(clientApp, false).getFavoriteRestaurantId());
    }

    private static List<Long> ids(List<RestaurantDB> restaurants) {
        List<Long> ids = new ArrayList<>();
        for (RestaurantDB restaurant : restaurants) {
            ids.add(restaurant.id);
        }
        return ids;
    }

    private int count(String action) {
        return received.getOrDefault(action, 0);
    }

    /**
     * Polls up to 250 times at 20 ms, about five seconds, idling the main looper so queued
     * broadcasts reach the receiver. The final assert fails on a timeout or on extra broadcasts.
     */
    private void waitForBroadcasts(String action, int expected) throws InterruptedException {
        for (int i = 0; i < 250 && count(action) < expected; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(expected, count(action));
    }
}
