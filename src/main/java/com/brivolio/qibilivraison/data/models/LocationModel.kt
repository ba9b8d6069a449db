/*
 * Holds a latitude and longitude pair as non-null doubles.
 */
package com.brivolio.qibilivraison.data.models

data class LocationModel(
    val lat: Double,
    val lng: Double
)
