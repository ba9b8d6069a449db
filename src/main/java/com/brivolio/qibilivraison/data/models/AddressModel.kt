/*
 * Holds one result's geometry, which leads to its coordinates, plus its type strings.
 */
package com.brivolio.qibilivraison.data.models

data class AddressModel(
    val geometry: GeometryModel,
    val types: List<String>
)
