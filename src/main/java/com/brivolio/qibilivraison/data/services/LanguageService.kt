/*
 * Retrofit interface with two GET calls: one to the base URL itself, returning the raw body, and
 * one returning the Android language pack list.
 */
package com.brivolio.qibilivraison.data.services

import com.brivolio.qibilivraison.data.models.LanguageModel

import io.reactivex.Flowable

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.GET

interface LanguageService {

    @GET(".")
    fun getLanguage(): Flowable<Response<ResponseBody>>

    @GET("translation/language_pack?app=brivolio_android")
    fun getLanguagePack(): Flowable<Response<List<LanguageModel>>>


}
