package com.brivolio.qibilivraison;

import android.content.Context;
import android.util.Log;

import com.brivolio.qibilivraison.data.RestaurantsApiHandler;
import com.brivolio.qibilivraison.restaurant.RestaurantDB;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class RestaurantStatusList {

    private static final String TAG = "RestaurantStatusList";
    private static RestaurantStatusList mInstance = null;

    private final Context mContext;
    /**
     * Updates run on a background thread while sorting may read on another, hence the concurrent
     * map.
     */
    private final ConcurrentHashMap<Long, RestaurantStatus> mStatuses = new ConcurrentHashMap<>();

    /**
     * One open state of a restaurant, as restaurant_status/ answers it for each id:
     * {"1": {"delivery_open": true, "pickup_open": false}, ...}.
     */
    public static class RestaurantStatus {

        @SerializedName("delivery_open")
        private boolean mDeliveryOpen;

        @SerializedName("pickup_open")
        private boolean mPickupOpen;

        /**
         * Open when one of the services that the restaurant offers is open now.
         */
        public boolean isOpen(boolean hasDelivery, boolean hasPickup) {
            return (hasDelivery && mDeliveryOpen) || (hasPickup && mPickupOpen);
        }
    }

    public static synchronized RestaurantStatusList getInstance(Context ctx) {
        Context appContext = ctx.getApplicationContext();
        if (mInstance == null || mInstance.mContext != appContext) {
            mInstance = new RestaurantStatusList(appContext);
        }
        return mInstance;
    }

    private RestaurantStatusList(Context appContext) {
        mContext = appContext;
    }

    /**
     * Fetches the statuses of the given restaurants and waits for them, so they are stored when
     * this returns; it must not run on the main thread. A failed fetch keeps the statuses known
     * before.
     */
    public void updateRestaurantStatusList(ArrayList<RestaurantDB> restaurants) {
        // The same form as the nearby request's ids, e.g. "[1,2]"
        StringBuilder ids = new StringBuilder("[");
        for (RestaurantDB restaurant : restaurants) {
            // A comma goes before every id but the first. An empty list gives "[]".
            if (ids.length() > 1)
                ids.append(",");
            ids.append(restaurant.id);
        }
        ids.append("]");
        try {
            // blockingFirst blocks this thread until the first answer arrives, or throws its error
            // into the catch below.
            String json = RestaurantsApiHandler.Companion.getInstance().getRestaurantStatus(ids.toString()).blockingFirst();
            // Gson turns the JSON object's string keys, such as "1", into Long keys.
            HashMap<Long, RestaurantStatus> statuses = new Gson().fromJson(json, new TypeToken<HashMap<Long, RestaurantStatus>>() {}.getType());
            if (statuses != null) {
                // putAll merges the answer: ids that are missing from it keep their earlier
                // status.
                mStatuses.putAll(statuses);
            }
        } catch (Exception e) {
            Log.e(TAG, "updateRestaurantStatusList", e);
        }
    }

    /**
     * Null when no status was fetched for this restaurant.
     */
    public RestaurantStatus getRestaurantStatus(long id) {
        // The long is boxed to Long, the key type, so a fetched id matches.
        return mStatuses.get(id);
    }
}
