/*
 * Declares one Retrofit call that puts an order tracker string into the URL path and emits the
 * whole response parsed as ClientModel.
 */
package com.brivolio.qibilivraison.data.services

import com.brivolio.qibilivraison.data.models.ClientModel

import io.reactivex.Flowable

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path

interface OrderService {

    @GET("order_tracker/{tracker}")
    fun getOrderTracker(@Path("tracker") orderTracker: String): Flowable<Response<ClientModel>>

}
