/*
 * Hosts a single WebView screen whose subclasses supply the URL and toolbar title. onCreate builds
 * the toolbar and sets the loading text. It then enables JavaScript and DOM storage and loads the
 * URL. When a subclass has already set webViewInterface, onCreate exposes it to the page as
 * restaurantNativeInterface. showLoading and hideLoading swap the WebView for an animated progress
 * view and switch back navigation off and on.
 */
package com.brivolio.qibilivraison.page.base

import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar

import com.brivolio.qibilivraison.R

abstract class BaseWebViewActivity : AppCompatActivity() {

    abstract fun getUrl(): String
    abstract fun getToolbarTitle(): String

    /**
     * Read only in onCreate, so a subclass has to assign it before calling super.onCreate or the
     * page gets no bridge.
     */
    var webViewInterface: WebViewInterface? = null
    var loadingText: String? = null

    /**
     * Set to false while the loading view is shown; onBackPressed then returns without doing
     * anything.
     */
    private var isOnBackPressedEnabled: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base_webview)

        val toolbarTitle = findViewById<AppCompatTextView>(R.id.toolbarTitleTextView)
        toolbarTitle.text = getToolbarTitle()

        val mainToolbar = findViewById<Toolbar>(R.id.mainToolbar)
        setSupportActionBar(mainToolbar)
        val toolbarBackIconView = findViewById<LinearLayout>(R.id.toolbarBackIconView)
        toolbarBackIconView.setOnClickListener {
            onBackPressed()
        }
        val baseWebViewLoadingText = findViewById<TextView>(R.id.baseWebViewLoadingText)
        // A null loadingText leaves the loading label empty.
        baseWebViewLoadingText.text = loadingText

        initWebViewSettings()
        findViewById<WebView>(R.id.baseWebView).loadUrl(getUrl())

        webViewInterface?.let {
            findViewById<WebView>(R.id.baseWebView).addJavascriptInterface(it, "restaurantNativeInterface")
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    fun showLoading() {
        // Blocking back navigation here keeps the user from leaving or paging back while a load is
        // in progress.
        isOnBackPressedEnabled = false
        findViewById<WebView>(R.id.baseWebView).visibility = View.GONE
        findViewById<TextView>(R.id.baseWebViewLoadingText).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.baseWebViewLoadingProgressImageView).visibility = View.VISIBLE

        val animation = AnimationUtils.loadAnimation(this, R.anim.progress_indeterminate_anim)
        // Repeats forever, so the progress image keeps spinning until hideLoading clears the
        // animation.
        animation.repeatCount = Animation.INFINITE


        findViewById<ImageView>(R.id.baseWebViewLoadingProgressImageView).startAnimation(animation)

    }

    fun hideLoading() {
        isOnBackPressedEnabled = true
        findViewById<WebView>(R.id.baseWebView).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.baseWebViewLoadingProgressImageView).clearAnimation()
        findViewById<ImageView>(R.id.baseWebViewLoadingProgressImageView).visibility = View.GONE
        findViewById<TextView>(R.id.baseWebViewLoadingText).visibility = View.GONE
    }


    private fun initWebViewSettings() {
        val webSettings = findViewById<WebView>(R.id.baseWebView).settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.allowContentAccess = true
        webSettings.allowFileAccess = true
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
    }

    /**
     * Back first steps through the WebView's own history and closes the activity only when no
     * earlier page is left.
     */
    override fun onBackPressed() {
        if (!isOnBackPressedEnabled) {
            return
        }
        val webView = findViewById<WebView>(R.id.baseWebView)
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Loads a blank page so the current page is replaced before the activity is destroyed.
        findViewById<WebView>(R.id.baseWebView).loadUrl("about:blank")
        super.onDestroy()
    }
}
