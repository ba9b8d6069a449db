package com.brivolio.qibilivraison.page.base

import android.util.Log
import android.webkit.JavascriptInterface

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException

class WebViewInterface(val actionReceived: (action: String, data: JsonObject?) -> Unit) {

    @JavascriptInterface
    fun onNativeCalled(payload: String) {
        var json: JsonObject? = null
        try {
            val element = JsonParser.parseString(payload)
            json = element.asJsonObject
        } catch (e: JsonSyntaxException) {
            Log.e("WebViewInterface", "onNativeCalled", e)
        }

        json = json!!

        val action = json.get("action").toString()
        // The result is discarded, so the action keeps its surrounding quotes
        action.replace("\"", "")

        actionReceived.invoke(action, json)
    }
}
