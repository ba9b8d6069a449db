/*
 * Holds fixed status strings, each equal to its own constant name.
 */
package com.brivolio.qibilivraison.utils

object Constants {

    const val GET_RESTAURANTS_SUCCESS = "GET_RESTAURANTS_SUCCESS"
    const val GET_RESTAURANTS_ERROR = "GET_RESTAURANTS_ERROR"
    const val APP_NEEDS_UPDATE = "APP_NEEDS_UPDATE"
}
