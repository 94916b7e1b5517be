/*
 * Drives MainActivity under Robolectric and checks its behaviour through the WebView it shows:
 * splash and bar placeholders, failover from the home URL to a bundled error page, the JavaScript
 * bridge, page hooks, SSL and link handling, file upload, back navigation and teardown. Most tests
 * call launch, which puts a recording WebView subclass into WebViewManager so the activity takes
 * it. They then fetch the WebViewClient and WebChromeClient the activity installed and call those
 * callbacks directly. The main looper is paused, so tests run idle or pastSplash before asserting.
 * JUnit makes a fresh instance per test, so the recording lists start empty; only the reflective
 * provider field is static and is cleared after each test.
 */
package com.example.CenovusCorp

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Insets
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsets
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import android.widget.FrameLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * home is the URL the tests expect MainActivity to load first and to retry on the first
     * main-frame failure; errorPage is the asset URL it moves to on the second.
     */
    private val home = "https://h5.portal.example"
    private val errorPage = "file:///android_asset/error.html"
    /**
     * The colour both bar placeholders are expected to carry, compared as an ARGB int with the
     * full alpha that parseColor gives a six-digit code.
     */
    private val theme = Color.parseColor("#050B14")

    /** What the activity does to the WebView that WebViewManager hands over, in order. */
    private val loads = mutableListOf<String>()
    /**
     * scripts holds each evaluateJavascript argument and calls the names of clearHistory and
     * stopLoading calls; order is checked within each list but not across lists.
     */
    private val scripts = mutableListOf<String>()
    private val calls = mutableListOf<String>()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var webView: WebView
    /**
     * Read from the shadow on each access, so it is the client MainActivity set during setup;
     * reading it before launch fails on the uninitialised webView.
     */
    private val client: WebViewClient get() = shadowOf(webView).webViewClient
    /**
     * Reflective handle on WebViewFactory's static provider; setting it makes WebView use the
     * given provider, which the upload test needs for parseResult.
     */
    private val webViewProvider = WebViewFactory::class.java.getDeclaredField("sProviderInstance").apply { isAccessible = true }

    /** The upload test's stand-in provider is static; later tests start without it. */
    @After
    fun forgetWebViewProvider() {
        webViewProvider.set(null, null)
    }

    /**
     * The WebView must be stored before the activity is built, because WebViewManager hands it
     * over only on the first read. setup runs create, start and resume. The WebView is the first
     * child of webview_container, and idle runs only work that is already due, leaving the splash
     * delay for pastSplash.
     */
    private fun launch() {
        // Each override records first and then calls super, so the shadow still sees the load,
        // script or call.
        WebViewManager.webView = object : WebView(RuntimeEnvironment.getApplication()) {
            override fun loadUrl(url: String) {
                loads += url
                super.loadUrl(url)
            }

            override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
                scripts += script
                super.evaluateJavascript(script, resultCallback)
            }

            override fun clearHistory() {
                calls += "clearHistory"
                super.clearHistory()
            }

            override fun stopLoading() {
                calls += "stopLoading"
                super.stopLoading()
            }
        }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        webView = controller.get().requireViewById<FrameLayout>(R.id.webview_container).getChildAt(0) as WebView
        idle()
    }

    /**
     * idle runs only tasks due now; pastSplash advances the looper clock by three seconds, which
     * the tests treat as past the splash.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun pastSplash() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

    /**
     * Only the URL and the main-frame flag vary, since those are what the error and link tests
     * tell apart.
     */
    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Reports a main-frame error with a null WebResourceError, then idles so any work the client
     * posts runs before the assertion.
     */
    private fun mainFrameError(url: String) {
        client.onReceivedError(webView, request(url, true), null)
        idle()
    }

    @Test
    fun startShowsSplashBarsAndThePreloadedWebViewOnThePrimaryUrl() {
        // Reading WebViewManager.webView clears it, so the WebView PortalApplication made is put
        // back; without that the activity would get null.
        val preloaded = WebViewManager.webView
        assertNotNull("PortalApplication preloads a WebView", preloaded)
        WebViewManager.webView = preloaded

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()

        val webView = activity.requireViewById<FrameLayout>(R.id.webview_container).getChildAt(0) as WebView
        assertSame(preloaded, webView)
        assertEquals(home, shadowOf(webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.guide_image_single).visibility)
        val statusBar = activity.requireViewById<View>(R.id.status_bar_placeholder)
        val navigationBar = activity.requireViewById<View>(R.id.navigation_bar_placeholder)
        for (bar in listOf(statusBar, navigationBar)) {
            assertEquals(theme, (bar.background as ColorDrawable).color)
        }

        // Dispatches insets of 40 px at the top and 30 px at the bottom; the activity is expected
        // to copy them into the placeholder heights.
        activity.window.decorView.dispatchApplyWindowInsets(
            WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 40, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 30))
                .build()
        )
        assertEquals(40, statusBar.layoutParams.height)
        assertEquals(30, navigationBar.layoutParams.height)
    }

    @Test
    fun splashBlocksBackThenFadesAndReloadsAnEmptyPage() {
        launch()
        val activity = controller.get()
        // While the splash shows, back must not move the task back.
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(shadowOf(activity).isTaskMovedToBack)

        // about:blank loaded during the splash is expected to be replaced by home once the splash
        // ends, giving home, about:blank, home.
        webView.loadUrl("about:blank")
        pastSplash()
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.guide_image_single).visibility)
        assertEquals(listOf(home, "about:blank", home), loads)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun failoverGoesToBackupThenToTheAppsErrorPage() {
        launch()
        // Neither of these errors may trigger failover: a subresource error, and the deprecated
        // form for another host whose query merely contains the home host.
        client.onReceivedError(webView, request("$home/logo.png", false), null)
        @Suppress("DEPRECATION")
        client.onReceivedError(webView, -2, "offline", "https://ads.other.example/pixel?ref=h5.portal.example")
        idle()
        assertEquals(listOf(home), loads)

        // The first main-frame failure retries home rather than going to the error page.
        mainFrameError(home)
        assertEquals(listOf(home, home), loads)
        // The WebView reports the failed home page as finished, which re-arms the latch.
        client.onPageFinished(webView, home)
        mainFrameError(home)
        assertEquals(listOf(home, home, errorPage), loads)
        // The asset name is the last segment of the android_asset URL. The page must offer both
        // bridge calls so it can re-arm failover and find the home URL.
        val page = controller.get().assets.open(Uri.parse(errorPage).lastPathSegment!!).bufferedReader().readText()
        assertTrue(page.contains("cannot be reached"))
        assertTrue(page.contains("AndroidBridge.resetErrorState()") && page.contains("AndroidBridge.getBaseUrl()"))
    }

    @Test
    fun bridgeGivesTheBaseUrlAndItsResetRearmsFailover() {
        launch()
        // The bridge is looked up by the name it is registered under, and its methods are called
        // by reflection.
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge")
        assertEquals(home, bridge.javaClass.getMethod("getBaseUrl").invoke(bridge))

        // The first error retries home and the second is ignored because no page finished in
        // between; resetErrorState re-arms like onPageFinished, so the third error goes to
        // errorPage.
        mainFrameError(home)
        mainFrameError(home)
        assertEquals("errors are ignored until the latch re-arms", listOf(home, home), loads)
        bridge.javaClass.getMethod("resetErrorState").invoke(bridge)
        mainFrameError(home)
        assertEquals(listOf(home, home, errorPage), loads)
    }

    @Test
    fun pageHooksInjectStylesTurnOffAutocompleteAndClearHistoryOnHomeAndErrorPages() {
        launch()
        // Starting a page injects exactly one script, whose text names the style
        // android-webview-top-fix.
        client.onPageStarted(webView, "$home/news", null)
        assertEquals(1, scripts.size)
        assertTrue(scripts[0].contains("android-webview-top-fix"))

        // Finishing pages that are neither home nor the error page runs the autocomplete script
        // but leaves history alone.
        for (url in listOf("$home/news", "https://other.example/index")) {
            client.onPageFinished(webView, url)
        }
        assertTrue(scripts.any { it.contains("'new-password'") })
        assertEquals(emptyList<String>(), calls)
        // The bare home URL, /index, repeated /index segments with a trailing slash and the error
        // page all count as home, so each clears history: four calls.
        for (url in listOf(home, "$home/index", "$home/index/index/index/", errorPage)) {
            client.onPageFinished(webView, url)
        }
        assertEquals(List(4) { "clearHistory" }, calls)

        // Starting about:blank makes the client load home at once, with no idle needed.
        client.onPageStarted(webView, "about:blank", null)
        assertEquals(listOf(home, home), loads)
    }

    @Test
    fun everySslErrorCancelsTheLoad() {
        launch()
        // SslErrorHandler has no public constructor, so Robolectric builds one; the error is null,
        // so cancelling cannot depend on its details.
        val handler = Shadow.newInstanceOf(SslErrorHandler::class.java)
        client.onReceivedSslError(webView, handler, null)
        assertTrue(shadowOf(handler).wasCancelCalled())
    }

    @Test
    fun otherSchemesGoToAnotherAppAndWebLinksStay() {
        launch()
        val activity = shadowOf(controller.get())
        // tel links are claimed and sent out as a browsable ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:123", true)))
        val sent = activity.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals(Uri.parse("tel:123"), sent.data)
        assertTrue(sent.hasCategory(Intent.CATEGORY_BROWSABLE))

        // With checkActivities on, starting an intent that nothing resolves fails. mailto must
        // still be claimed without crashing, web links on home are left to the WebView, and
        // neither records a started activity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:a@b.example", true)))
        assertFalse(client.shouldOverrideUrlLoading(webView, request("$home/news", true)))
        assertNull(activity.nextStartedActivity)
    }

    @Test
    fun fileChooserHandsTheChosenFileOrNullBackAndOpensAgain() {
        // parseResult asks the device's WebView provider; this stands in for it.
        val statics = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, _, args ->
            val data = args[1] as Intent?
            if (args[0] == Activity.RESULT_OK && data?.data != null) arrayOf(data.data) else null
        }
        // Every provider method returns null except getStatics. Its statics answer parseResult
        // with the result's URI in an array for RESULT_OK with data, and null otherwise.
        val provider = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider::class.java)) { _, method, _ ->
            if (method.name == "getStatics") statics else null
        }
        webViewProvider.set(null, provider)

        launch()
        val activity = shadowOf(controller.get())
        val chooser = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = chooser
        }
        val received = mutableListOf<List<Uri>?>()
        // Records each value the page receives, null included, as a list.
        val callback = ValueCallback<Array<Uri>> { received += it?.toList() }
        val chrome = shadowOf(webView).webChromeClient
        val file = Uri.parse("content://files/report.pdf")

        // Null params is refused so the WebView handles it. With params the chooser starts for
        // result; OK delivers the file, a second chooser opens afterwards, and cancel delivers
        // null.
        assertFalse(chrome.onShowFileChooser(webView, callback, null))
        assertTrue(chrome.onShowFileChooser(webView, callback, params))
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(file))
        assertTrue(chrome.onShowFileChooser(webView, callback, params))
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(file), null), received)
    }

    @Test
    fun backGoesToThePreviousRealPageElseMovesTheTaskBack() {
        // Each history runs oldest first, and its last entry is current. Back calls goBack only
        // from /news to home; it moves the task back when the current page is /index, which counts
        // as home, or the previous entry is about:blank or the error page.
        val histories = listOf(
            listOf(home, "$home/news") to true,
            listOf("$home/news", "$home/index") to false,
            listOf("about:blank", "$home/news") to false,
            listOf(errorPage, "$home/news") to false,
        )
        for ((history, goesBack) in histories) {
            // Each case is run through both the back dispatcher and the hardware key, with a fresh
            // launch each time so goBack counts start at zero.
            for (hardwareKey in listOf(false, true)) {
                launch()
                pastSplash()
                history.forEach { shadowOf(webView).pushEntryToHistory(it) }
                val activity = controller.get()
                if (hardwareKey) {
                    activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                } else {
                    activity.onBackPressedDispatcher.onBackPressed()
                }
                assertEquals("$history", if (goesBack) 1 else 0, shadowOf(webView).goBackInvocations)
                assertEquals("$history", !goesBack, shadowOf(activity).isTaskMovedToBack)
            }
        }
    }

    @Test
    fun destroyStopsDetachesAndDestroysTheWebView() {
        launch()
        // After destroy the WebView must have stopped loading, left its parent and been destroyed.
        controller.pause().stop().destroy()
        assertTrue(calls.contains("stopLoading"))
        assertNull(webView.parent)
        assertTrue(shadowOf(webView).wasDestroyCalled())
        // The splash delay still pending at destroy is expected not to hide the splash afterwards.
        pastSplash()
        assertEquals(View.VISIBLE, controller.get().requireViewById<View>(R.id.guide_image_single).visibility)
    }
}
