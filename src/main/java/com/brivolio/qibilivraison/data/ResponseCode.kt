/*
 * Pairs named response cases with numeric codes, with UNKNOWN set to -1.
 */
package com.brivolio.qibilivraison.data

enum class ResponseCode(val value: Int) {
    UNKNOWN(-1), APP_NEEDS_UPDATE(460)
}
