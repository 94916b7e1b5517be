package com.example.CenovusCorp

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val theme = Color.parseColor("#050B14")

    @Test
    fun startShowsSplashBarsAndThePreloadedWebViewOnThePrimaryUrl() {
        val preloaded = WebViewManager.webView
        assertNotNull("PortalApplication preloads a WebView", preloaded)
        WebViewManager.webView = preloaded

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val container = activity.requireViewById<FrameLayout>(R.id.webview_container)
        val webView = container.getChildAt(0) as WebView
        assertSame(preloaded, webView)
        assertEquals("https://h5.portal.example", shadowOf(webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.guide_image_single).visibility)
        for (id in listOf(R.id.status_bar_placeholder, R.id.navigation_bar_placeholder)) {
            assertEquals(theme, (activity.requireViewById<View>(id).background as ColorDrawable).color)
        }
    }
}
