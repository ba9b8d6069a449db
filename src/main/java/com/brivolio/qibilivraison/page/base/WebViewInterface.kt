/*
 * Bridges JavaScript calls from the page to a Kotlin callback. The page passes a JSON string,
 * which is parsed into an object. The action field is read with its quotes kept and passed to the
 * callback together with the whole object.
 */
package com.brivolio.qibilivraison.page.base

import android.util.Log
import android.webkit.JavascriptInterface

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException

class WebViewInterface(val actionReceived: (action: String, data: JsonObject?) -> Unit) {

    /**
     * The WebView calls this from a background thread, so the callback also runs off the main
     * thread.
     */
    @JavascriptInterface
    fun onNativeCalled(payload: String) {
        var json: JsonObject? = null
        try {
            json = JsonParser.parseString(payload).asJsonObject
        } catch (e: JsonSyntaxException) {
            Log.e("WebViewInterface", "onNativeCalled", e)
        }

        // The action keeps its surrounding JSON quotes
        val action = json!!.get("action").toString()

        actionReceived(action, json)
    }
}
