/*
 * Carries a ResponseCode as a Throwable, so an error code can be thrown or emitted as a stream
 * error.
 */
package com.brivolio.qibilivraison.data

class ApiErrorThrowable(val error: ResponseCode) : Throwable()
