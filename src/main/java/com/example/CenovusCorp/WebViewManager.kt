package com.example.CenovusCorp

import android.webkit.WebView

/**
 * Holds the WebView that PortalApplication makes ahead of time when the app process starts.
 * Reading webView hands it over once and then gives null: MainActivity destroys the WebView it
 * took in onDestroy, so a later MainActivity makes its own.
 */
object WebViewManager {
    var webView: WebView? = null
        get() = field.also { field = null }
}
