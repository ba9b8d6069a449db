package com.brivolio.qibilivraison.restaurant;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class RestaurantDB {

    @SerializedName("id")
    public long id;

    @SerializedName("uid")
    public String uid;

    @SerializedName("name")
    public String name;

    @SerializedName("cuisines")
    public String cuisines;

    @SerializedName("city")
    public String city;

    @SerializedName("street")
    public String street;

    /**
     * Coordinates come as strings and are parsed as doubles by the map screen.
     */
    @SerializedName("latitude")
    public String latitude;

    @SerializedName("longitude")
    public String longitude;

    /**
     * For example "fr_FR"; one containing "US" shows distances in miles.
     */
    @SerializedName("locale")
    public String locale;

    /**
     * Metres from the location sent with the nearby request.
     */
    @SerializedName("distance")
    public float distance;

    /**
     * Base URL that the picture paths are appended to.
     */
    @SerializedName("cdn")
    public String cdn;

    @SerializedName("ordering_url")
    public String orderingUrl;

    /**
     * A key missing from the JSON leaves its flag false.
     */
    @SerializedName("has_delivery")
    public boolean hasDelivery;

    @SerializedName("has_pickup")
    public boolean hasPickup;

    @SerializedName("has_reservation")
    public boolean hasReservation;

    @SerializedName("has_preserve")
    public boolean hasPreserve;

    @SerializedName("has_order_later")
    public boolean hasOrderLater;

    @SerializedName("in_review")
    private boolean mInReview;

    @SerializedName("show_in_brivolio")
    private boolean mShowInBrivoLio;

    /**
     * Picture name to its path under the cdn, e.g. "native_teaser".
     */
    @SerializedName("pictures")
    private HashMap<String, String> mPictures;

    public boolean isInReview() {
        return mInReview;
    }

    public boolean showInBrivoLio() {
        return mShowInBrivoLio;
    }

    /**
     * Each path asks for a picture as wide as the screen.
     */
    public HashMap<String, String> getPicturesUrlHash(Context context) {
        HashMap<String, String> pictures = new HashMap<>();
        // If the JSON has no pictures, the result is an empty map, not null. A new map is built on
        // every call.
        if (mPictures != null) {
            int width = context.getResources().getDisplayMetrics().widthPixels;
            for (Map.Entry<String, String> picture : mPictures.entrySet()) {
                // Appends a query to the path as it stands, so the path is expected to carry none.
                // On a 1080-pixel-wide screen, "a.jpg" becomes "a.jpg?width=1080". The cdn is not
                // prefixed here.
                pictures.put(picture.getKey(), picture.getValue() + "?width=" + width);
            }
        }
        return pictures;
    }
}
