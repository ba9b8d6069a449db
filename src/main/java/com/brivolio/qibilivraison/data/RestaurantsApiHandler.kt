/*
 * Refreshes the stored list of nearby restaurants and reports the outcome by broadcasting
 * GET_RESTAURANTS_SUCCESS or GET_RESTAURANTS_ERROR. sync is the entry point. When Utils.isWLA
 * holds, it first fetches and saves the WL restaurant data, then requests nearby restaurants
 * restricted to subscribed ids; otherwise it requests them at once. A received list is saved and
 * decoded into ClientLocalDatabaseMng, and the favourite restaurant may be fetched on its own.
 * updateStatuses then closes every path by refreshing statuses, sorting and broadcasting success.
 * Every request is a Flowable subscribed to here, so each step runs in its callback.
 */
package com.brivolio.qibilivraison.data

import android.content.Context
import android.content.Intent

import com.brivolio.qibilivraison.ClientLocalDatabaseMng
import com.brivolio.qibilivraison.RestaurantStatusList
import com.brivolio.qibilivraison.Utils
import com.brivolio.qibilivraison.WLRestaurantMng
import com.brivolio.qibilivraison.data.ApiHandler.Companion.getApiHandlerInstance
import com.brivolio.qibilivraison.data.ResponseCode.APP_NEEDS_UPDATE
import com.brivolio.qibilivraison.restaurant.RestaurantDB
import com.brivolio.qibilivraison.restaurant.RestaurantListDB

import io.reactivex.Flowable

class RestaurantsApiHandler {
    fun sync(context: Context) {
        if (Utils.isWLA(context)) {
            // A false result (a non-200 reply) and a stream error both end in the same error
            // broadcast, and the nearby request is never made.
            getWLRestaurantData(context)
                .subscribe({ isSuccess ->
                    if (isSuccess) {
                        makeGetRestaurantsCall(context)
                    } else {
                        val finishIntent = Intent()
                        finishIntent.action = "GET_RESTAURANTS_ERROR"
                        context.sendBroadcast(finishIntent)
                    }
                },{
                    val finishIntent = Intent()
                    finishIntent.action = "GET_RESTAURANTS_ERROR"
                    context.sendBroadcast(finishIntent)
                })
        } else {
            makeGetRestaurantsCall(context)
        }
    }

    private fun makeGetRestaurantsCall(context: Context) {
        val location = LocationDataHandler.instance(context).location
        val latitude = location.latitude
        val longitude = location.longitude
        // Stays null outside WLA mode, and null is then passed to the nearby request.
        var forSubRestaurantsID:String? = null
        if(Utils.isWLA(context)) {
            // Builds a JSON-like array of the subscribed restaurant ids, e.g. "[1,2]"
            var strIds = "["
            val wlRestaurantsData = WLRestaurantMng.getInstance(context).GetWLRestaurantsData()
            if(wlRestaurantsData != null) {
                for (wlRestaurant in wlRestaurantsData.GetWLRestaurants()) {
                    if (wlRestaurant.GetSubscription() == true) {
                        // A comma is added only once something follows the opening bracket, so
                        // with no data or no subscriptions the result is "[]".
                        if(strIds.length > 1)
                            strIds += ","
                        strIds += wlRestaurant.GetRestaurantId()
                    }
                }
            }
            strIds += "]"
            forSubRestaurantsID = strIds
        }
        // Replies pass through ApiResponseErrorConverter before reaching the success or error
        // handler.
        ApiHandler.getApiHandlerInstance().restaurantService.getNearbyRestaurants(latitude, longitude, forSubRestaurantsID)
                .flatMap(ApiResponseErrorConverter())
                .subscribe({ restaurantListDBResponse ->
                    restaurantListSuccess(context, restaurantListDBResponse)
                }) { error -> restaurantListDBError(context, error) }
    }

    private fun getWLRestaurantData(context: Context): Flowable<Boolean> {
        return ApiHandler.getApiHandlerInstance().restaurantService.getWLRestaurantData(context.packageName)
            .flatMap { response ->
                var isSuccess = false
                // Only a 200 reply counts as success and is stored re-serialised to JSON; a null
                // body is replaced by an empty string first.
                if (response.code() == 200) {
                    isSuccess = true
                    WLRestaurantMng.getInstance(context)
                        .SaveWLRestaurantsData(
                            getApiHandlerInstance().toJson(
                                response.body() ?: ""
                            )
                        )
                } else if (response.code() == ResponseCode.APP_NEEDS_UPDATE.value) {
                    getApiHandlerInstance().handleCommonError(
                        context,
                        ApiErrorThrowable(APP_NEEDS_UPDATE)
                    )
                }
                Flowable.just(isSuccess)
            }
    }

    private fun restaurantListSuccess(context: Context, restaurantListDBResponse: RestaurantListDB) {
        val clientDB = ClientLocalDatabaseMng.getInstance(context, true)
        clientDB.saveRestaurantsString(getApiHandlerInstance().toJson(restaurantListDBResponse))
        // Decoding failures are swallowed, so the flow still reaches the status update with
        // whatever the list holds.
        try {
            clientDB.decodeRestaurants()
        } catch (e: Exception) {
        }
        if (!Utils.isWLA(context)) {
            // Outside WLA mode, the favourite is fetched separately only when its id is set (not
            // -1) but decoding left the favourite restaurant null.
            if (clientDB.favoriteRestaurant == null && clientDB.favoriteRestaurantId != -1L) {
                getApiHandlerInstance().restaurantService
                    .getRestaurantById(clientDB.favoriteRestaurantId).flatMap(ApiResponseErrorConverter())
                    .subscribe({ restaurantDBResponse -> getFavouriteRestaurantSuccess(context, restaurantDBResponse) }
                    ) { error -> getFavouriteRestaurantError(context, error) }
            } else {
                updateStatuses(context)
            }
        } else {
            updateStatuses(context)
        }
    }

    private fun restaurantListDBError(context: Context, error: Throwable) {
        getApiHandlerInstance().handleCommonError(context, error, TAG, "restaurantListDBError")
        val finishIntent = Intent()
        finishIntent.action = "GET_RESTAURANTS_ERROR"
        context.sendBroadcast(finishIntent)
    }

    private fun updateStatuses(context: Context) {
        // Reads the list decoded by restaurantListSuccess. Statuses are updated before sorting,
        // and the broadcast goes last so listeners see the sorted list.
        val clientDB = ClientLocalDatabaseMng.getInstance(context, false)
        val statusList = RestaurantStatusList.getInstance(context)
        statusList.updateRestaurantStatusList(clientDB.restaurantList)
        clientDB.sortRestaurants()
        val finishIntent = Intent()
        finishIntent.action = "GET_RESTAURANTS_SUCCESS"
        context.sendBroadcast(finishIntent)
    }

    private fun getFavouriteRestaurantSuccess(context: Context, restaurantDBResponse: RestaurantDB) {
        val clientDB = ClientLocalDatabaseMng.getInstance(context, false)
        // A favourite that showInBrivoLio rejects is cleared instead of being added to the list.
        if (restaurantDBResponse.showInBrivoLio()) {
            clientDB.restaurantList.add(restaurantDBResponse)
        } else {
            clientDB.favoriteRestaurant = null
        }
        updateStatuses(context)
    }

    /**
     * A failed favourite lookup still ends in a success broadcast, because the main list was
     * already stored.
     */
    private fun getFavouriteRestaurantError(context: Context, error: Throwable) {
        getApiHandlerInstance().handleCommonError(context, error, TAG, "getFavouriteRestaurantError")
        updateStatuses(context)
    }

    companion object {
        /**
         * One eagerly created shared instance; the class keeps no state of its own.
         */
        private val instance = RestaurantsApiHandler()
        private const val TAG = "RestaurantsApiHandler"

        fun getInstance(): RestaurantsApiHandler {
            return instance
        }
    }

    /**
     * Separate from sync: returns the raw status reply for the given ids as a string, without
     * touching the client database.
     */
    fun getRestaurantStatus(ids: String): Flowable<String> {
        return getApiHandlerInstance().restaurantService.getRestaurantStatus(ids)
            .flatMap(ApiResponseErrorConverter())
            .map { responseBody -> responseBody.string() }

    }
}
