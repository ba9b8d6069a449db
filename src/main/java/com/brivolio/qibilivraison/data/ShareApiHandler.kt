/*
 * Looks up a share tracker through the share service, passing replies through
 * ApiResponseErrorConverter.
 */
package com.brivolio.qibilivraison.data

import io.reactivex.Flowable

import okhttp3.ResponseBody

class ShareApiHandler {
    fun checkShare(tracker: String): Flowable<ResponseBody> {
        return ApiHandler.getApiHandlerInstance().shareService.checkShare(tracker)
                .flatMap(ApiResponseErrorConverter())
    }
}
