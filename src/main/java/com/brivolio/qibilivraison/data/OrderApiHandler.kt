/*
 * Fetches the ClientModel for an order tracker string from the shared order service, passing the
 * response through ApiResponseErrorConverter.
 */
package com.brivolio.qibilivraison.data

import com.brivolio.qibilivraison.data.models.ClientModel
import io.reactivex.Flowable

class OrderApiHandler {
    fun getOrderTracker(orderTracker: String): Flowable<ClientModel> {
        return ApiHandler.apiHandlerInstance.orderService
            .getOrderTracker(orderTracker)
            .flatMap(ApiResponseErrorConverter())
    }

}
