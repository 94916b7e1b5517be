package com.example.CenovusCorp

import android.webkit.WebView

/**
 * Holds the WebView that PortalApplication makes ahead of time when the app process starts.
 * Reading webView hands it over once and then gives null: MainActivity destroys the WebView it
 * took in onDestroy, so a later MainActivity makes its own.
 */
object WebViewManager {
    private var held: WebView? = null

    var webView: WebView?
        get() = held.also { held = null }
        set(value) {
            held = value
        }
}
