/*
 * Carries a single non-null country string and nothing else.
 */
package com.brivolio.qibilivraison.data.models

data class DeviceLocationModel(
    val country: String
)
