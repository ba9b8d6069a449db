/*
 * Gson model of one restaurant entry, mapping the JSON keys "id" and "subscription"; subscription
 * is a boxed Boolean, so it stays null when the key is absent.
 */
package com.brivolio.qibilivraison;

import com.google.gson.annotations.SerializedName;

public class WLRestaurant {

    @SerializedName("id")
    private long mRestaurantId;

    @SerializedName("subscription")
    private Boolean mSubscription;

    public long GetRestaurantId() {
        return mRestaurantId;
    }

    public Boolean GetSubscription() { return mSubscription; }

}
