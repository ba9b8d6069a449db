/*
 * Bridges JavaScript running in the restaurant web page to native actions on the restaurant list
 * activity. onNativeCalled reads the "action" field of each JSON message and dispatches it:
 * "loadFinished" and "goBack" show or hide the web view, "shareOnFacebook" checks the share with
 * the API before opening a share dialog, and "call" stores a number and dials it once the call
 * permission allows. The number sits in a field, so callNow dials whatever the last "call" message
 * set. destroy disposes the pending share subscription.
 */
package com.brivolio.qibilivraison;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.brivolio.qibilivraison.data.ApiHandler;
import com.brivolio.qibilivraison.data.ShareApiHandler;
import com.brivolio.qibilivraison.page.RestaurantListActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class RestaurantWebViewInterface {

    /**
     * Request code sent with the CALL_PHONE permission request, so the activity can tell its
     * result apart from other permission requests.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    private RestaurantListActivity mRestaurantListActivity;
    private ResourceMng mResMng;
    /**
     * Number from the most recent "call" message, stored as given; empty until such a message
     * arrives.
     */
    private String mPhoneNb = "";

    /**
     * Only the latest share check is kept here; a second share overwrites it, and destroy disposes
     * just that one.
     */
    private Disposable disposable;

    public RestaurantWebViewInterface(RestaurantListActivity restaurantListActivity) {
        mRestaurantListActivity = restaurantListActivity;
        mResMng = ResourceMng.getInstance(restaurantListActivity);
    }

    @JavascriptInterface
    public void onNativeCalled(String json) {
        JsonParser jsonParser = new JsonParser();

        JsonObject jsonObject = null;
        try{
            jsonObject = jsonParser.parse(json).getAsJsonObject();
        }catch(JsonSyntaxException ex){
            ex.printStackTrace();
        }

        // toString gives the element's JSON text, so a string value keeps its quotes; stripping
        // every double quote turns "\"goBack\"" into goBack.
        String action = jsonObject.get("action").toString().replace("\"", "");

        // Actions not listed below are ignored.
        switch (action) {
            case "loadFinished":
                mRestaurantListActivity.showWebView();
                break;
            case "shareOnFacebook":
                String shareText = jsonObject.get("shareText").getAsString();
                String sharingTracker = jsonObject.get("sharingTracker").getAsString();
                shareOnFacebook(sharingTracker, shareText);
                break;
            case "call":
                // Stored before the permission check, so callNow finds the number whether it runs
                // now or later.
                mPhoneNb = jsonObject.get("phoneUrl").getAsString();
                call_onClick();
                break;
            case "goBack":
                mRestaurantListActivity.hideWebView();
                break;
        }
    }

    /**
     * Hyphens are removed from the tracker both for the API check and for the shared link, e.g.
     * "ab-cd" becomes "abcd". Results are observed on the main thread because the success path
     * builds and shows a dialog on the activity. The dialog opens only after the check succeeds;
     * on failure the error goes to the common handler instead.
     */
    public void shareOnFacebook(String sharingTracker, String shareText) {

        disposable = new ShareApiHandler().checkShare(sharingTracker.replace("-", ""))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        (success) -> {
                            ShareLinkContent content = new ShareLinkContent.Builder()
                                    .setContentUrl(Uri.parse("https://service.example/api/share/" + sharingTracker.replace("-", "")))
                                    .build();
                            ShareDialog shareDialog = new ShareDialog(mRestaurantListActivity);
                            shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
                        },
                        (error) -> {
                            ApiHandler.Companion.getApiHandlerInstance().handleCommonError(
                                mRestaurantListActivity, error, "RestaurantWebView", "shareOnFacebook", false);
                        });
    }

    /**
     * Runtime permissions exist only from API 23 (M); on older versions the permission is treated
     * as granted and the dialer opens at once.
     */
    public void call_onClick() {
        int hasCallPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? mRestaurantListActivity.checkSelfPermission(Manifest.permission.CALL_PHONE) : PackageManager.PERMISSION_GRANTED;
        if (hasCallPermission == PackageManager.PERMISSION_GRANTED) {
            callNow();
        }else{
            requestCallPermission();
        }
    }

    /**
     * The answer arrives in the activity's permission result callback; nothing here dials after
     * the user grants it.
     */
    public void requestCallPermission() {
        mRestaurantListActivity.requestPermissions(new String[] {Manifest.permission.CALL_PHONE}, REQUEST_CODE_ASK_PERMISSIONS);
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and lets the user place the call. The
     * dialer opens only when the SIM reports ready; any other SIM state shows a toast instead.
     */
    public void callNow() {
        TelephonyManager telephonyManager = (TelephonyManager)mRestaurantListActivity.getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.fromParts("tel", mPhoneNb, null));
            mRestaurantListActivity.startActivity(intent);
        }else{
            Toast.makeText(mRestaurantListActivity,  mResMng.getString(R.string.device_not_phone, "device_not_phone"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Call when the activity is torn down, so a share check still in flight cannot show a dialog
     * on a finished activity.
     */
    public void destroy() {
        if (disposable != null && !disposable.isDisposed()) disposable.dispose();
    }
}
