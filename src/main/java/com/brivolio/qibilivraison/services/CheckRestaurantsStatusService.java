/*
 * An unbound started service whose Timer feeds the shared restaurant status list from the locally
 * stored restaurants, once at start and then every REFRESH_PERIOD.
 */
package com.brivolio.qibilivraison.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.brivolio.qibilivraison.ClientLocalDatabaseMng;
import com.brivolio.qibilivraison.RestaurantStatusList;
import com.brivolio.qibilivraison.restaurant.RestaurantDB;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Refreshes the open state of the stored restaurants every minute while the app runs.
 */
public class CheckRestaurantsStatusService extends Service {

    /**
     * 60 * 1000 ms is one minute.
     */
    private static final long REFRESH_PERIOD = 60 * 1000;
    private Timer mTimer;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service can only be started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start keeps the running timer.
        if (mTimer == null) {
            mTimer = new Timer();
            // The timer thread may block on the status request.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Copying gives the status update a snapshot that later changes to the stored
                    // list do not affect.
                    ArrayList<RestaurantDB> restaurants =
                            new ArrayList<>(ClientLocalDatabaseMng.getInstance(CheckRestaurantsStatusService.this, false).getRestaurantList());
                    RestaurantStatusList.getInstance(CheckRestaurantsStatusService.this).updateRestaurantStatusList(restaurants);
                }
            }, 0, REFRESH_PERIOD);
        }
        // START_STICKY asks the system to recreate the service if it is killed, so the refresh
        // resumes.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mTimer != null) {
            // Cancelling ends the timer thread, which would otherwise keep running after the
            // service is gone.
            mTimer.cancel();
        }
        super.onDestroy();
    }
}
