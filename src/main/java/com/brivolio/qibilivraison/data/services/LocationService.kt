/*
 * Declares one Retrofit geocoding call that sends a free-text address as the address query
 * parameter and emits the whole AddressResponse.
 */
package com.brivolio.qibilivraison.data.services

import com.brivolio.qibilivraison.data.models.AddressResponse

import io.reactivex.Flowable

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface LocationService {
    @GET("v2/maps_proxy/geocode")
    fun getLocation(@Query("address") address: String): Flowable<Response<AddressResponse>>
}
