package com.brivolio.qibilivraison;

import com.google.gson.annotations.SerializedName;

/**
 * Gson fills the private fields by their JSON names; nothing in this class sets them.
 */
public class OpenHours {

    /**
     * Minutes from the start of the day; the closing minute may pass 1440 when the range ends
     * after midnight.
     */
    @SerializedName("opening_minute")
    private int mOpeningMinute;

    @SerializedName("closing_minute")
    private int mClosingMinute;

    public int GetOpeningMinute() {
        return mOpeningMinute;
    }

    public int GetClosingMinute() {
        return mClosingMinute;
    }
}
