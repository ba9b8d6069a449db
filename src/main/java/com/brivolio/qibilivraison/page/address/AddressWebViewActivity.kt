/*
 * Shows an address web page inside BaseWebViewActivity and turns the page's JavaScript messages
 * into native work. When the page reports a chosen location, or that all addresses were removed,
 * the activity updates LocationDataHandler, asks RestaurantsApiHandler to sync and switches to the
 * loading view. Two broadcast receivers, registered in onCreate and unregistered in onDestroy,
 * then react to that sync. On success the activity opens RestaurantListActivity as a fresh task.
 * On error it shows a dialog offering a retry.
 */
package com.brivolio.qibilivraison.page.address

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import com.brivolio.qibilivraison.MyDelegate
import com.brivolio.qibilivraison.R
import com.brivolio.qibilivraison.ResourceMng
import com.brivolio.qibilivraison.data.LocationDataHandler
import com.brivolio.qibilivraison.data.RestaurantsApiHandler
import com.brivolio.qibilivraison.dialogs.MyDialog
import com.brivolio.qibilivraison.page.RestaurantListActivity
import com.brivolio.qibilivraison.page.base.BaseWebViewActivity
import com.brivolio.qibilivraison.page.base.WebViewInterface
import com.google.android.gms.maps.model.LatLng

class AddressWebViewActivity : BaseWebViewActivity() {

    /**
     * Runs on the GET_RESTAURANTS_SUCCESS broadcast and leaves this screen for the restaurant
     * list.
     */
    private val receiverRestaurantsLoaded: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            restaurantsLoadingEndUI()
        }
    }

    /**
     * Runs on the GET_RESTAURANTS_ERROR broadcast and offers a retry instead of leaving the
     * screen.
     */
    private val receiverConnectionError: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            showDialogConnection()
        }
    }

    override fun getUrl(): String {
        val language = ResourceMng.getInstance(this).getSelectedLanguageCode()

        // The {language} placeholder is replaced with the selected code, so for example "fr"
        // yields language_code=fr at the end of the URL.
        return "https://app.ordering.example/ordering/user/address?client=brivolio&client_platform=android&language_code={language}"
            .replace("{language}",
                language
            )
    }

    override fun getToolbarTitle(): String {
        return ResourceMng.getInstance(this)
            .getString(R.string.left_drawer_menu_address, "left_drawer_menu_address")
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // Actions still carry their JSON quotes, so they match the quoted constants in the
        // companion object; any other action is ignored.
        webViewInterface = WebViewInterface { action, data ->
            when (action) {
                LOCATION_SET -> {
                    data?.let {
                        // A message without a location object does nothing; the object must hold
                        // numeric latitude and longitude fields for asDouble to succeed.
                        it.get("location")?.asJsonObject?.let { locationObject ->
                            val lat = locationObject.get("latitude").asDouble
                            val lng = locationObject.get("longitude").asDouble
                            locationSelected(lat, lng)
                        }
                    }
                }
                ALL_ADDRESS_REMOVED -> {
                    // The stored selection is cleared before syncing, and the loading view stays
                    // up until one of the two broadcasts arrives.
                    LocationDataHandler.instance(this).removeSelected()
                    RestaurantsApiHandler.getInstance().sync(this)
                    restaurantsLoadingStartUI()
                }
            }
        }

        // The base onCreate copies this text into its loading view, so it has to be set before
        // super.onCreate.
        loadingText = ResourceMng.getInstance(this).getString(R.string.screen_restaurant_list_finding_restaurants, "screen_restaurant_list_finding_restaurants")

        val intentFilterLoaded = IntentFilter()
        intentFilterLoaded.addAction("GET_RESTAURANTS_SUCCESS")
        registerReceiver(receiverRestaurantsLoaded, intentFilterLoaded)

        val intentFilterConnection = IntentFilter()
        intentFilterConnection.addAction("GET_RESTAURANTS_ERROR")
        registerReceiver(receiverConnectionError, intentFilterConnection)

        // Called last, because the base class reads webViewInterface and loadingText while it
        // builds the screen.
        super.onCreate(savedInstanceState)
    }

    /**
     * Saves the picked point, for example (48.85, 2.35), as the selected location, then starts the
     * same sync and loading view as an address removal.
     */
    private fun locationSelected(lat: Double, lng: Double) {
        val location = LatLng(lat, lng)
        LocationDataHandler.instance(this).saveSelected(location)

        RestaurantsApiHandler.getInstance().sync(this)
        restaurantsLoadingStartUI()
    }

    private fun showDialogConnection() {
        val resourceMng = ResourceMng.getInstance(this)
        // On this dialog the OK button is labelled cancel and hides the loading view, while the
        // cancel button is labelled retry and starts another sync.
        val dialog = MyDialog(this, true)
        dialog.SetTitleText(
            resourceMng.getString(R.string.dialog_connection_title, "dialog_connection_title"))
        dialog.SetContentText(resourceMng.getString(R.string.dialog_connection_no_internet, "dialog_connection_no_internet"))

        val delegateCancel = object : MyDelegate {
            override fun execute(vararg params: Any?) {
                RestaurantsApiHandler.getInstance().sync(this@AddressWebViewActivity)
            }
        }
        val delegateOk = object : MyDelegate {
            override fun execute(vararg params: Any?) {
                restaurantsLoadingCancelUI()
            }
        }

        dialog.SetButtonOkText(resourceMng.getString(R.string.dialog_cancel,"dialog_cancel"))
        dialog.SetButtonCancelText(resourceMng.getString(R.string.dialog_retry,"dialog_retry"))

        dialog.SetCancelDelegate(delegateCancel)
        dialog.SetOkDelegate(delegateOk)

        dialog.show()
    }

    private fun restaurantsLoadingStartUI() {
        // Posted to the main thread because the WebView calls JavaScript interface methods on a
        // background thread, and views must be changed on the main thread.
        runOnUiThread {
            showLoading()
        }
    }

    private fun restaurantsLoadingEndUI() {
        val intent = Intent(this, RestaurantListActivity::class.java)
        // NEW_TASK together with CLEAR_TASK empties the existing back stack, so the restaurant
        // list becomes the task root; finish() then closes this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        overridePendingTransition(R.anim.screen_next_to_left, R.anim.screen_current_to_left)
        finish()
    }

    private fun restaurantsLoadingCancelUI() {
        hideLoading()
    }

    override fun onDestroy() {
        // Both receivers are unregistered here to match their registration in onCreate.
        unregisterReceiver(receiverRestaurantsLoaded)
        unregisterReceiver(receiverConnectionError)
        super.onDestroy()
    }

    companion object {
        // Actions arrive with their JSON quotes still in place
        private const val LOCATION_SET: String = "\"locationSet\""
        private const val ALL_ADDRESS_REMOVED: String = "\"allLocationsRemoved\""

    }

}
