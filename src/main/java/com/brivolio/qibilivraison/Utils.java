/*
 * Stateless static helpers for the client app. They format opening hours and distances, fetch a
 * static map thumbnail over HTTP, and pull coordinates out of a geocoding response. Other helpers
 * store a favorite flag in shared preferences, read app identity details and check connectivity.
 * The only state they share is the preferences file named here.
 */
package com.brivolio.qibilivraison;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateFormat;

import com.facebook.FacebookSdk;
import com.brivolio.qibilivraison.data.models.AddressModel;
import com.brivolio.qibilivraison.data.models.AddressResponse;
import com.brivolio.qibilivraison.data.models.LocationModel;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class Utils {
    public static final String CLIENT_APP_PREFS = "ClientAppPreferences";

    /**
     * Minutes are wrapped into one day with modulo 1440, so 1530 becomes 90 and shows as 01:30.
     * The 12-hour setting is read through the Facebook SDK's application context, since no context
     * is passed in. Example: 780 and 1380 give "01:00 PM - 11:00 PM" in 12-hour mode and "13:00 -
     * 23:00" in 24-hour mode.
     */
    public static String GetOpenHoursReadable(OpenHours openHours) {
        int openingMinute = openHours.GetOpeningMinute();
        int closingMinute = openHours.GetClosingMinute();

        int hOpening = (openingMinute % 1440) / 60;
        int mOpening = (openingMinute % 1440) % 60;

        int hClosing = (closingMinute % 1440) / 60;
        int mClosing = (closingMinute % 1440) % 60;

        String closingSuffix, openingSuffix;

        if(!DateFormat.is24HourFormat(FacebookSdk.getApplicationContext())) {

            // Only hours above 12 are reduced, so 12 stays 12 PM; hour 0 shows as 12 AM.
            if (hOpening >= 12) {
                if (hOpening > 12)
                    hOpening = hOpening % 12;
                openingSuffix = " PM";
            } else {
                if (hOpening == 0)
                    hOpening = 12;
                openingSuffix = " AM";
            }

            // Closing hour follows the same 12-hour rule as the opening hour.
            if (hClosing >= 12) {
                if (hClosing > 12)
                    hClosing = hClosing % 12;
                closingSuffix = " PM";
            } else {
                if (hClosing == 0)
                    hClosing = 12;
                closingSuffix = " AM";
            }

        } else {
            openingSuffix = "";
            closingSuffix = "";
        }

        // Each part is padded to two digits, so 9 becomes "09".
        String stringH1 = "" + hOpening;
        String stringH2 = "" + hClosing;
        String stringM1 = "" + mOpening;
        String stringM2 = "" + mClosing;

        if (stringH1.length() == 1)
            stringH1 = "0" + stringH1;
        if (stringH2.length() == 1)
            stringH2 = "0" + stringH2;

        if (stringM1.length() == 1)
            stringM1 = "0" + stringM1;
        if (stringM2.length() == 1)
            stringM2 = "0" + stringM2;

        return  stringH1 + ":" + stringM1  + openingSuffix  + " - "
                + stringH2 + ":" + stringM2 + closingSuffix;
    }

    /** A static map proxy is used to load the thumbnail picture from a restaurants'
     * geo coordinates.
     *
     * @param width: width of the picture in pixels.
     * @param height: height of the picture in pixels.
     *
     * @return A bitmap resulting from the static map, or null on failure.
     */
    public static Bitmap getGoogleMapThumbnail(Context context, double lati, double longi, int width, int height) {
        // The size sent is half the requested pixels, with scale=2 asked for; for 400 by 200 the
        // query carries size=200x100. Coordinates are appended in Java's default double text form.
        String url = "https://service.example/api/v2/maps_proxy/staticmap?center=" + lati + "," + longi + "&zoom=16&size=" + (width / 2)+ "x" + (height / 2) + "&scale=2&sensor=false";
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();

        Bitmap result = null;
        try {
            // execute blocks the calling thread, so callers must run off the main thread, where
            // Android rejects network I/O.
            Response response = client.newCall(request).execute();
            // decodeStream yields null when the body is not a decodable image, so result can be
            // null even without an exception.
            result = BitmapFactory.decodeStream(response.body().byteStream());
            response.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Only the first geocoding result is used. The method returns null when the response is null,
     * has no results, or has a latitude or longitude exactly 0, so points on the equator or prime
     * meridian also give null.
     */
    public static LatLng getLatLong(AddressResponse addressResponse) {

        double latitude =0, longitude = 0;

        if (addressResponse != null) {
            List<AddressModel> results = addressResponse.getResults();

            if (results != null && results.size() > 0) {
                AddressModel resultModel = results.get(0);
                LocationModel locationModel = resultModel.getGeometry().getLocation();
                latitude = locationModel.getLat();
                longitude = locationModel.getLng();
            }
        }

        if (latitude != 0 && longitude != 0)
            return new LatLng(latitude, longitude);
        else
            return null;
    }

    /**
     * commit writes synchronously before returning.
     */
    public static void SetUserChoseFavorite(Context context) {
        SharedPreferences pref = context.getSharedPreferences(CLIENT_APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("user_chose_favorite", true);
        editor.commit();
    }

    /**
     * Reads false until SetUserChoseFavorite has run on this device.
     */
    public static Boolean GetUserChoseFavorite(Context context) {
        SharedPreferences pref = context.getSharedPreferences(CLIENT_APP_PREFS, Context.MODE_PRIVATE);
        return pref.getBoolean("user_chose_favorite", false);
    }

    /**
     * True for every package name except the one literal compared here.
     */
    public static boolean isWLA(Context context) {
        return !context.getPackageName().contentEquals("com.brivolio.clientapp");
    }

    /**
     * labelRes is 0 when the label is declared as plain text rather than a string resource, so
     * nonLocalizedLabel is used then.
     */
    public static String GetApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /**
     * Returns an empty string when the package info cannot be found.
     */
    public static String getAppVersion(Context context) {
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pInfo != null ? pInfo.versionName : "";
    }

    /**
     * A substring check: any country string containing "US" gets miles. dist is read as meters:
     * 2414 gives "1.5 mi" or "2.4 km". String.format uses the default locale, so the decimal
     * separator may be a comma.
     */
    public static String GetDistanceLocalized(String country, float dist) {

        if (country.contains("US")) {
            double miles = dist / 1609.34;
            return String.format("%.1f", miles) + " mi";
        }
        else {
            double km = dist / 1000.0;
            return String.format("%.1f", km) + " km";
        }

    }

    /**
     * Check whether the device is connected.
     */
    public static boolean hasInternetConnectivity(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A missing connectivity service counts as offline.
        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // isConnectedOrConnecting also counts a network that is still being set up.
        return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
    }
}
