/*
 * Fetches language data through the shared ApiHandler instance, and each emitted response passes
 * through ApiResponseErrorConverter in flatMap before reaching subscribers.
 */
package com.brivolio.qibilivraison.data

import com.brivolio.qibilivraison.data.models.LanguageModel
import io.reactivex.Flowable
import okhttp3.ResponseBody

class LanguageApiHandler {

    fun getLanguagePack(): Flowable<List<LanguageModel>> {
        return ApiHandler.apiHandlerInstance.languageService
            .getLanguagePack()
            .flatMap(ApiResponseErrorConverter())
    }

    fun getSpecificLanguage(url: String): Flowable<ResponseBody> {
        // The service is built for the url with a trailing slash added, so "lang/fr" is requested
        // as "lang/fr/".
        return ApiHandler.apiHandlerInstance.getSpecificLanguageService(url + "/")
            .getLanguage()
            .flatMap(ApiResponseErrorConverter())
    }
}
