/*
 * Holds a client's address parts, all nullable; Gson maps the keys zipcode and more_address onto
 * zipCode and moreAddress.
 */
package com.brivolio.qibilivraison.data.models

import com.google.gson.annotations.SerializedName

data class ClientAddressModel(
    val city: String?,
    val street: String?,
    @SerializedName("zipcode")
    val zipCode: String?,
    @SerializedName("more_address")
    val moreAddress: String?,
    val bloc: String?,
    val intercom: String?,
    val floor: String?,
    val apartment: String?
)
