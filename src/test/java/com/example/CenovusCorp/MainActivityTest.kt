package com.example.CenovusCorp

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val home = "https://h5.portal.example"
    private val errorPage = "file:///android_asset/error.html"
    private val theme = Color.parseColor("#050B14")

    /** Every URL the activity loads, in order: the WebView that WebViewManager hands over records them. */
    private val loads = mutableListOf<String>()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var webView: WebView
    private val client: WebViewClient get() = shadowOf(webView).webViewClient

    private fun launch() {
        WebViewManager.webView = object : WebView(RuntimeEnvironment.getApplication()) {
            override fun loadUrl(url: String) {
                loads += url
                super.loadUrl(url)
            }
        }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        webView = controller.get().requireViewById<FrameLayout>(R.id.webview_container).getChildAt(0) as WebView
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun mainFrameError(url: String) {
        client.onReceivedError(webView, request(url, true), null)
        idle()
    }

    @Test
    fun startShowsSplashBarsAndThePreloadedWebViewOnThePrimaryUrl() {
        val preloaded = WebViewManager.webView
        assertNotNull("PortalApplication preloads a WebView", preloaded)
        WebViewManager.webView = preloaded

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()

        val webView = activity.requireViewById<FrameLayout>(R.id.webview_container).getChildAt(0) as WebView
        assertSame(preloaded, webView)
        assertEquals(home, shadowOf(webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.guide_image_single).visibility)
        for (id in listOf(R.id.status_bar_placeholder, R.id.navigation_bar_placeholder)) {
            assertEquals(theme, (activity.requireViewById<View>(id).background as ColorDrawable).color)
        }
    }

    @Test
    fun failoverGoesToBackupThenToTheAppsErrorPage() {
        launch()
        client.onReceivedError(webView, request("$home/logo.png", false), null)
        @Suppress("DEPRECATION")
        client.onReceivedError(webView, -2, "offline", "https://ads.other.example/pixel?ref=h5.portal.example")
        idle()
        assertEquals(listOf(home), loads)

        mainFrameError(home)
        assertEquals(listOf(home, home), loads)
        // The WebView reports the failed home page as finished, which re-arms the latch.
        client.onPageFinished(webView, home)
        mainFrameError(home)
        assertEquals(listOf(home, home, errorPage), loads)
        val page = controller.get().assets.open(Uri.parse(errorPage).lastPathSegment!!).bufferedReader().readText()
        assertTrue(page.contains("cannot be reached"))
        assertTrue(page.contains("AndroidBridge.resetErrorState()") && page.contains("AndroidBridge.getBaseUrl()"))
    }

    @Test
    fun bridgeGivesTheBaseUrlAndItsResetRearmsFailover() {
        launch()
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge")
        assertEquals(home, bridge.javaClass.getMethod("getBaseUrl").invoke(bridge))

        mainFrameError(home)
        mainFrameError(home)
        assertEquals("errors are ignored until the latch re-arms", listOf(home, home), loads)
        bridge.javaClass.getMethod("resetErrorState").invoke(bridge)
        mainFrameError(home)
        assertEquals(listOf(home, home, errorPage), loads)
    }
}
