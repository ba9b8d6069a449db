/*
 * Holds a client's name, email and phone, which Gson fills from client_-prefixed JSON keys, plus
 * an optional nested address.
 */
package com.brivolio.qibilivraison.data.models

import com.google.gson.annotations.SerializedName

data class ClientModel(
    @SerializedName("client_first_name")
    val firstName: String,
    @SerializedName("client_last_name")
    val lastName: String,
    @SerializedName("client_email")
    val email: String,
    @SerializedName("client_phone")
    val phone: String,
    @SerializedName("client_address_parts")
    val address: ClientAddressModel?
)
