/*
 * Turns a free-text address into a LatLng by geocoding it through the shared location service. The
 * first response passes through ApiResponseErrorConverter, and an empty result list becomes an
 * IllegalStateException. When the top result is typed as a country, the address is cut to its
 * first segment and geocoded again. Coordinates come from Utils.getLatLong, and a null there also
 * ends the stream with an error.
 */
package com.brivolio.qibilivraison.data

import com.brivolio.qibilivraison.Utils
import com.google.android.gms.maps.model.LatLng
import io.reactivex.Flowable

class LocationApiHandler {

    fun getLocationInfo(address: String): Flowable<LatLng> {
        return ApiHandler.apiHandlerInstance
            .locationService.getLocation(address)
            .flatMap(ApiResponseErrorConverter())
            .flatMap {
                if (it.results == null || it.results.isEmpty()) {
                    Flowable.error<LatLng>(IllegalStateException("Empty"))
                } else {
                    // If it is a country, we'll pick the "first" sub-location
                    val types = it.results[0].types
                    // Only the first result's types are checked; a null or empty types list takes
                    // the direct path below.
                    if(types != null && !types.isEmpty() && types.contains("country")){
                        // The cut uses the first separator present, in the order comma, semicolon,
                        // period, then space: "Lyon, France" becomes "Lyon" and "Paris France"
                        // becomes "Paris"; without any separator the whole address is kept.
                        var addr = address
                        if (address.contains(",")) {
                            addr = address.split(",")[0]
                        }  else if (address.contains(";")) {
                            addr = address.split(";")[0]
                        } else if (address.contains(".")) {
                            addr = address.split(".")[0]
                        } else {
                            addr = address.split(" ")[0]
                        }
                        // This second request skips ApiResponseErrorConverter, so only an HTTP 200
                        // whose body Utils.getLatLong can read gives a coordinate; any other code
                        // errors with "Empty".
                        ApiHandler.apiHandlerInstance
                            .locationService.getLocation(addr)
                            .flatMap { response ->
                                if(response.code() == 200){
                                    val latLong = Utils.getLatLong(response.body())
                                    if (latLong == null) {
                                        Flowable.error<LatLng>(IllegalStateException("Empty"))
                                    } else {
                                        Flowable.just(latLong)
                                    }
                                } else {
                                    Flowable.error<LatLng>(IllegalStateException("Empty"))
                                }
                            }
                    } else {
                        val latLong = Utils.getLatLong(it)
                        if (latLong == null) {
                            Flowable.error<LatLng>(IllegalStateException("Empty"))
                        } else {
                            Flowable.just(latLong)
                        }
                    }
                }
            }
    }
}
