/*
 * Gson fills the list from the response, and getRestaurants returns it as it is. The list is null
 * when the key is absent.
 */
package com.brivolio.qibilivraison.restaurant;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Body of GET restaurant/: {"restaurants": [...]}.
 */
public class RestaurantListDB {

    @SerializedName("restaurants")
    private ArrayList<RestaurantDB> mRestaurants;

    public ArrayList<RestaurantDB> getRestaurants() {
        return mRestaurants;
    }
}
