/*
 * Declares one Retrofit call that checks a share tracker given in the URL path and emits the raw
 * response body.
 */
package com.brivolio.qibilivraison.data.services

import io.reactivex.Flowable

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path

interface ShareService {

    @GET("share/{tracker}")
    fun checkShare(@Path("tracker") tracker: String): Flowable<Response<ResponseBody>>

}
