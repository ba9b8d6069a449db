/*
 * Describes one language entry read by Gson: language_code, app_version and url fill languageCode,
 * appVersion and languageUrl, while name and id match directly.
 */
package com.brivolio.qibilivraison.data.models

import com.google.gson.annotations.SerializedName

data class LanguageModel(
    @SerializedName("language_code")
    val languageCode: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("id")
    val id: Int,
    @SerializedName("app_version")
    val appVersion: String,
    @SerializedName("url")
    val languageUrl: String
)
