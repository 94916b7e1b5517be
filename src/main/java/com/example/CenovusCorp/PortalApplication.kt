package com.example.CenovusCorp

import android.app.Application
import android.webkit.WebView

/** Makes the shared WebView when the app process starts, before MainActivity needs it. */
class PortalApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        try {
            WebViewManager.webView = WebView(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
