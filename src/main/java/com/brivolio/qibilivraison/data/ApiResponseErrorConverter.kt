package com.brivolio.qibilivraison.data

import io.reactivex.Flowable
import io.reactivex.functions.Function
import retrofit2.Response

/**
 * Turns a response into its body when it is successful, else into an ApiErrorThrowable:
 * APP_NEEDS_UPDATE for 460, UNKNOWN for any other code.
 */
class ApiResponseErrorConverter<T> : Function<Response<T>, Flowable<T>> {

    override fun apply(response: Response<T>): Flowable<T> {
        if (response.isSuccessful) {
            // RxJava 2 carries no null items, so a successful response must have a body; !! throws
            // otherwise.
            return Flowable.just(response.body()!!)
        }
        // Only 460 is told apart; every other failing code becomes UNKNOWN.
        val code = if (response.code() == ResponseCode.APP_NEEDS_UPDATE.value) ResponseCode.APP_NEEDS_UPDATE else ResponseCode.UNKNOWN
        return Flowable.error(ApiErrorThrowable(code))
    }
}
