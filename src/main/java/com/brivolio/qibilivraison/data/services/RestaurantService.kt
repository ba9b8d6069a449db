/*
 * Retrofit calls for restaurant data: restaurants near given coordinates, a raw status body for a
 * set of ids, one restaurant by numeric id, and white-label setup data for a bundle id. Each call
 * emits the whole Response, so callers can check status codes before reading the body.
 */
package com.brivolio.qibilivraison.data.services

import com.brivolio.qibilivraison.WLRestaurantData
import com.brivolio.qibilivraison.restaurant.RestaurantDB
import com.brivolio.qibilivraison.restaurant.RestaurantListDB

import io.reactivex.Flowable

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface RestaurantService {

    /**
     * Retrofit leaves a null query value out of the URL, so a null ids sends only lat and lng.
     */
    @GET("restaurant/")
    fun getNearbyRestaurants(
        @Query("lat") latitude: Double,
        @Query("lng") longitude: Double,
        @Query("ids") ids: String?
    ): Flowable<Response<RestaurantListDB>>

    @GET("restaurant_status/")
    fun getRestaurantStatus(@Query("ids") ids: String): Flowable<Response<ResponseBody>>

    @GET("restaurant/{restaurantId}")
    fun getRestaurantById(@Path("restaurantId") restaurantId: Long): Flowable<Response<RestaurantDB>>

    @GET("white_label/init")
    fun getWLRestaurantData(@Query("bundle_id") bundleId: String): Flowable<Response<WLRestaurantData>>

}
