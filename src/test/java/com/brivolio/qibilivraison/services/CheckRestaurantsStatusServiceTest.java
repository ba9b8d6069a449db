/*
 * Starts CheckRestaurantsStatusService with restaurants 1 and 3 stored in ClientLocalDatabaseMng,
 * then checks that the statuses it fetched from BackendServer reached RestaurantStatusList. The
 * service answers on another thread, so the test polls up to 250 × 20 ms, that is 5 s, for
 * restaurant 3's status before destroying the service and checking the statuses of both
 * restaurants.
 */
package com.brivolio.qibilivraison.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.brivolio.qibilivraison.ClientLocalDatabaseMng;
import com.brivolio.qibilivraison.RestaurantStatusList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class CheckRestaurantsStatusServiceTest {

    @Test
    public void startRefreshesStatusesOfStoredRestaurants() throws Exception {
        BackendServer.start().setForcedCode(0);
        Application app = RuntimeEnvironment.getApplication();
        ClientLocalDatabaseMng db = ClientLocalDatabaseMng.getInstance(app, true);
        db.saveRestaurantsString("{\"restaurants\":[{\"id\":1},{\"id\":3}]}");
        // Decoding fills the stored restaurant list that the service reads ids from; saving the
        // string alone does not.
        db.decodeRestaurants();
        RestaurantStatusList statuses = RestaurantStatusList.getInstance(app);

        ServiceController<CheckRestaurantsStatusService> service =
                Robolectric.buildService(CheckRestaurantsStatusService.class).create().startCommand(0, 1);
        // Polls until restaurant 3's status arrives or the 5 s budget runs out.
        for (int i = 0; i < 250 && statuses.getRestaurantStatus(3) == null; i++) {
            Thread.sleep(20);
        }
        service.destroy();

        assertTrue(statuses.getRestaurantStatus(1).isOpen(false, true));
        assertFalse(statuses.getRestaurantStatus(3).isOpen(true, true));
    }
}
