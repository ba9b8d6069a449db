/*
 * Wraps one LocationModel, adding a nesting level between address and coordinates.
 */
package com.brivolio.qibilivraison.data.models

data class GeometryModel(
    val location: LocationModel
)
