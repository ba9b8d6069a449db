/*
 * Wraps a nullable results list, so callers must handle both null and empty.
 */
package com.brivolio.qibilivraison.data.models

data class AddressResponse(
    val results: List<AddressModel>?
)
