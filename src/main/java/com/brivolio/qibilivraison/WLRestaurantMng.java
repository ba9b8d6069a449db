/*
 * Process-wide singleton that keeps the restaurant payload as a raw JSON string in its own private
 * preferences file and parses it into WLRestaurantData on each read.
 */
package com.brivolio.qibilivraison;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class WLRestaurantMng {

    private static final String WL_RESTAURANT_FILE_NAME = "WLRestaurantDataFile";
    private SharedPreferences mWLSharedPrefs;
    private static WLRestaurantMng mInstance = null;

    /**
     * Only the first caller's context opens the preferences file; contexts passed in later calls
     * are ignored.
     */
    public static WLRestaurantMng getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new WLRestaurantMng(ctx);
        }
        return mInstance;
    }

    private WLRestaurantMng(Context ctx) {
        mWLSharedPrefs = ctx.getSharedPreferences(WL_RESTAURANT_FILE_NAME, Context.MODE_PRIVATE);
    }

    public void SaveWLRestaurantsData (String wlRestaurantData) {
        // apply writes to disk asynchronously, but later reads in this process see the new value
        // at once.
        mWLSharedPrefs.edit().putString("wl_restaurants_data", wlRestaurantData).apply();
    }

    public WLRestaurantData GetWLRestaurantsData ()
    {
        // Before anything is saved, the default empty string parses to null, so callers get null
        // rather than an empty object.
        String wlRestaurantData = mWLSharedPrefs.getString("wl_restaurants_data", "");
        // Gson translation
        return new Gson().fromJson(wlRestaurantData, WLRestaurantData.class);
    }
}
