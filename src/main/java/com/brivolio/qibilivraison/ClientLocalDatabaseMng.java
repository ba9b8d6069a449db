/*
 * Keeps the client's restaurant list, selected restaurant and favourite id in a private
 * SharedPreferences file, with the list also held in memory. The list is saved as JSON by
 * saveRestaurantsString and only reaches memory through decodeRestaurants, which the constructor
 * runs once. Callers then sort or narrow that in-memory list in place. The selected restaurant is
 * stored as its own JSON and the favourite as a long id that is looked up in the list.
 */
package com.brivolio.qibilivraison;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivolio.qibilivraison.restaurant.RestaurantDB;
import com.brivolio.qibilivraison.restaurant.RestaurantListDB;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;

public class ClientLocalDatabaseMng {

    private static final String CLIENT_DATABASE_FILE_NAME = "ClientLocalDatabaseFile";
    private static final String RESTAURANTS_KEY = "restaurants";
    private static final String SELECTED_RESTAURANT_KEY = "selected_restaurant";
    private static final String FAVORITE_RESTAURANT_ID_KEY = "favorite_restaurant_id";
    /**
     * Tied to the application context, so a call from any activity of the same app gets this
     * instance.
     */
    private static ClientLocalDatabaseMng mInstance = null;

    private final Context mContext;
    private final SharedPreferences mSharedPrefs;
    /**
     * getRestaurantList hands out this very list, so sortRestaurants and a caller's removeIf
     * change what the adapter shows until the next decodeRestaurants.
     */
    private ArrayList<RestaurantDB> mRestaurantList = new ArrayList<>();
    private RestaurantDB mSelectedRestaurant;

    /**
     * One instance per application; newInstance builds a fresh one that reads the saved data
     * again.
     */
    public static synchronized ClientLocalDatabaseMng getInstance(Context ctx, boolean newInstance) {
        Context appContext = ctx.getApplicationContext();
        // FilterDialog passes false, so it works on the same instance and list that the screen
        // reads; true drops the in-memory list and reads it back from the saved file.
        if (newInstance || mInstance == null || mInstance.mContext != appContext) {
            mInstance = new ClientLocalDatabaseMng(appContext);
        }
        return mInstance;
    }

    private ClientLocalDatabaseMng(Context appContext) {
        mContext = appContext;
        mSharedPrefs = appContext.getSharedPreferences(CLIENT_DATABASE_FILE_NAME, Context.MODE_PRIVATE);
        // A later saveRestaurantsString does not touch memory until decodeRestaurants runs again.
        decodeRestaurants();
        // Decoded from its own key, so it is an object separate from any entry in the list and may
        // exist while the list is empty.
        mSelectedRestaurant = new Gson().fromJson(mSharedPrefs.getString(SELECTED_RESTAURANT_KEY, ""), RestaurantDB.class);
    }

    /**
     * Saves the JSON of a RestaurantListDB; decodeRestaurants reads it into the list.
     */
    public void saveRestaurantsString(String restaurants) {
        // apply writes in the background and leaves the in-memory list as it was.
        mSharedPrefs.edit().putString(RESTAURANTS_KEY, restaurants).apply();
    }

    public void decodeRestaurants() {
        RestaurantListDB restaurantListDB = new Gson().fromJson(mSharedPrefs.getString(RESTAURANTS_KEY, ""), RestaurantListDB.class);
        // A new list replaces the old one rather than clearing it, so a reference taken earlier
        // from getRestaurantList keeps its old entries. When decoding gives null, or an object
        // without restaurants, the list stays empty.
        mRestaurantList = new ArrayList<>();
        if (restaurantListDB != null && restaurantListDB.getRestaurants() != null) {
            mRestaurantList.addAll(restaurantListDB.getRestaurants());
        }
    }

    public ArrayList<RestaurantDB> getRestaurantList() {
        return mRestaurantList;
    }

    /**
     * Open restaurants first, by the statuses held in RestaurantStatusList, then the nearest
     * first.
     */
    public void sortRestaurants() {
        final RestaurantStatusList statusList = RestaurantStatusList.getInstance(mContext);
        // For example, an open restaurant 2.5 away comes before a closed one 0.4 away, and two
        // closed ones are ordered 0.4 then 2.5.
        Collections.sort(mRestaurantList, (r1, r2) -> {
            boolean open1 = isOpen(statusList, r1);
            boolean open2 = isOpen(statusList, r2);
            if (open1 != open2) {
                return open1 ? -1 : 1;
            }
            return Float.compare(r1.distance, r2.distance);
        });
    }

    private static boolean isOpen(RestaurantStatusList statusList, RestaurantDB restaurant) {
        RestaurantStatusList.RestaurantStatus status = statusList.getRestaurantStatus(restaurant.id);
        // A restaurant with no fetched status counts as closed and sorts after every open one.
        return status != null && status.isOpen(restaurant.hasDelivery, restaurant.hasPickup);
    }

    /**
     * Linear scan that returns the first match, or null when no entry has this id.
     */
    public RestaurantDB getRestaurantById(Long id) {
        for (RestaurantDB restaurant : mRestaurantList) {
            if (restaurant.id == id) {
                return restaurant;
            }
        }
        return null;
    }

    public RestaurantDB getSelectedRestaurant() {
        return mSelectedRestaurant;
    }

    public void setSelectedRestaurant(RestaurantDB restaurant) {
        mSelectedRestaurant = restaurant;
        mSharedPrefs.edit().putString(SELECTED_RESTAURANT_KEY, new Gson().toJson(restaurant)).apply();
    }

    /**
     * The favourite is kept by id and looked up in the list, so it is null while it is not in
     * the list.
     */
    public RestaurantDB getFavoriteRestaurant() {
        return getRestaurantById(getFavoriteRestaurantId());
    }

    /**
     * Null clears the favourite.
     */
    public void setFavoriteRestaurant(RestaurantDB restaurant) {
        // Stored as -1, the same value getFavoriteRestaurantId returns when nothing was saved.
        setFavoriteRestaurant(restaurant == null ? -1L : restaurant.id);
    }

    public void setFavoriteRestaurant(long id) {
        mSharedPrefs.edit().putLong(FAVORITE_RESTAURANT_ID_KEY, id).apply();
    }

    /**
     * -1 when no favourite was chosen.
     */
    public long getFavoriteRestaurantId() {
        return mSharedPrefs.getLong(FAVORITE_RESTAURANT_ID_KEY, -1L);
    }
}
