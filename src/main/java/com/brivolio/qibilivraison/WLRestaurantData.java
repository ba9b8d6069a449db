/*
 * Gson model of the stored restaurant payload, holding the restaurant entries and a company id.
 * The list getter returns the field itself, null when "restaurants" is absent.
 */
package com.brivolio.qibilivraison;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class WLRestaurantData {

    @SerializedName("restaurants")
    private ArrayList<WLRestaurant> mWLRestaurantList;

    @SerializedName("company_id")
    private long mCompanyId;

    public long GetCompanyId() {
        return mCompanyId;
    }

    public ArrayList<WLRestaurant> GetWLRestaurants() {
        return mWLRestaurantList;
    }

}
