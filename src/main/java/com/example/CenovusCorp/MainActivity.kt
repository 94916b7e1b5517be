/*
 * Hosts one full-screen WebView that loads a remote web home page behind a timed splash image,
 * with the system bars painted the page's dark background color. onCreate sizes the bar
 * placeholders from window insets and either reuses a shared WebView or creates one. It then
 * attaches settings and clients, posts the first load of PRIMARY_URL and schedules the splash to
 * fade after 2.5 seconds. Main-frame load errors go through handleUrlFailover, which moves once to
 * BACKUP_URL and then to a bundled error page, using two flags that the web client, the JavaScript
 * bridge and the splash exit all read or write. Back presses walk WebView history, except on a
 * home page, where the task is moved to the background instead.
 */
package com.example.CenovusCorp

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    /**
     * Stays true until the splash fade finishes; while it is true, handleWebViewBack ignores back
     * presses entirely.
     */
    private var isSplashActive = true
    /**
     * Bound to the main looper, so posted work touches views on the UI thread; onDestroy drops
     * every pending callback and message from it.
     */
    private val uiHandler = Handler(Looper.getMainLooper())

    // =================================================================
    // 布局配置区
    // =================================================================
    private var webView: WebView? = null
    /**
     * Pending file-chooser callback from the page. onShowFileChooser sets it, and onActivityResult
     * delivers then clears it, so only one chooser request is tracked at a time.
     */
    private var uploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * Matched in onActivityResult to tell the chooser result apart from other activity results.
     */
    private val FILE_CHOOSER_REQUEST_CODE = 100

    /**
     * Splash illustration; if the layout lacks it, exitSplashWithAnimation only clears
     * isSplashActive and skips the fade.
     */
    private var singleGuideImage: ImageView? = null

    // =================================================================
    // 配置区域：双域名热备
    // =================================================================
    private val PRIMARY_URL = "https://h5.portal.example"
    /**
     * Failover target; its host is matched by substring in handleUrlFailover and by equality in
     * isHomePage.
     */
    private val BACKUP_URL = "https://h5.portal.example"
    /**
     * Bundled page shown after the backup also fails; handleWebViewBack never steps back onto it,
     * and onPageFinished clears history whenever it loads.
     */
    private val errorUrl = "file:///android_asset/error.html"

    /**
     * Latches after one failover step, so further error callbacks for the same failing load are
     * ignored; it is reset when a home page finishes loading or when the page calls
     * resetErrorState.
     */
    private var hasTriggeredFailover = false
    /**
     * Nothing in this class clears it once set, so later reloads, the bridge's getBaseUrl and the
     * splash exit all keep using BACKUP_URL.
     */
    private var isUsingBackupUrl = false

    // =================================================================
    // 核心颜色（Web 首页背景色）
    // =================================================================
    companion object {
        /**
         * Single background color used for the window bars, the placeholders and the WebView; the
         * injected CSS repeats the same hex value, so both must change together.
         */
        val WEB_THEME_COLOR = Color.parseColor("#050B14")
    }

    // 使用命名 Runnable 方便统一管理并防止重复调度
    private val splashExitRunnable = Runnable {
        exitSplashWithAnimation()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ====================================================
        // 开启硬件加速
        // ====================================================
        try {
            // Failures in these window setup steps are only logged, so the activity still reaches
            // setContentView.
            window.setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            // Keeps the keyboard hidden at launch and resizes the window when the keyboard opens,
            // so focused web inputs stay visible.
            window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // 设置沉浸式状态栏与导航栏
        setupImmersionMode()

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Excludes the whole view tree from the system autofill service on API 26+;
                // setupWebViewSettings repeats this for the WebView itself.
                window.decorView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // 加载布局
        setContentView(R.layout.activity_main)

        // Either lookup can be null if the layout lacks the id, which is why later code uses safe
        // calls throughout.
        val webContainer = findViewById<FrameLayout>(R.id.webview_container)
        singleGuideImage = findViewById(R.id.guide_image_single)

        // 顶部/底部占位块（用于覆盖状态栏区域）
        val statusBarPlaceholder = findViewById<View>(R.id.status_bar_placeholder)
        val navigationBarPlaceholder = findViewById<View>(R.id.navigation_bar_placeholder)

        // ====================================================
        // 占位条和底部占位条 颜色设置
        // ====================================================
        statusBarPlaceholder?.let { placeholder: View ->
            placeholder.setBackgroundColor(WEB_THEME_COLOR)
            placeholder.visibility = View.VISIBLE
            // 重置 padding 避免布局偏移
            placeholder.setPadding(0, 0, 0, 0)
            // 清除可能存在的 layoutParams 的多余边距
            val lp = placeholder.layoutParams
            if (lp is ViewGroup.MarginLayoutParams) {
                lp.topMargin = 0
                lp.bottomMargin = 0
                placeholder.layoutParams = lp
            }
        }

        navigationBarPlaceholder?.let {
            it.setBackgroundColor(WEB_THEME_COLOR)
        }

        // ====================================================
        // 【状态栏占位】
        // 使用系统 status_bar_height 资源确保与系统状态栏精确一致
        // ====================================================
        try {
            // First pass at the status bar height, read from the platform dimen resource; the
            // insets listener below overwrites it with the real top inset once insets arrive.
            val resId = resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resId > 0) {
                statusBarPlaceholder?.let { placeholder ->
                    val lp = placeholder.layoutParams
                    lp.height = resources.getDimensionPixelSize(resId)
                    placeholder.layoutParams = lp
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // 使用 WindowInsets 更精确地同步顶部高度（覆盖刘海屏/折叠屏等情况）
        try {
            // Runs on every inset dispatch and resizes both placeholders to the current insets.
            // Heights are reassigned only when they differ, which avoids requesting a layout pass
            // on each dispatch.
            window.decorView.setOnApplyWindowInsetsListener { _, insets ->
                var topInset = 0
                var bottomInset = 0
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Combining the cutout with the status bar makes the top placeholder cover a
                    // notch taller than the bar: a 24px bar with a 30px cutout yields a 30px top
                    // inset.
                    val types = WindowInsets.Type.statusBars() or WindowInsets.Type.displayCutout()
                    topInset = insets.getInsets(types).top

                    bottomInset = insets.getInsets(WindowInsets.Type.navigationBars()).bottom
                } else {
                    @Suppress("DEPRECATION")
                    topInset = insets.systemWindowInsetTop
                    @Suppress("DEPRECATION")
                    bottomInset = insets.systemWindowInsetBottom
                }

                if (topInset >= 0) {
                    statusBarPlaceholder?.let { placeholder ->
                        val lp = placeholder.layoutParams
                        if (lp != null && lp.height != topInset) {
                            lp.height = topInset
                            placeholder.layoutParams = lp
                        }
                    }
                }

                val navLp = navigationBarPlaceholder?.layoutParams
                if (navLp != null && navLp.height != bottomInset) {
                    navLp.height = bottomInset
                    navigationBarPlaceholder?.layoutParams = navLp
                }

                // Consuming the insets stops them from reaching child views, so the WebView gets
                // no system padding and the placeholders alone reserve the bar areas.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) WindowInsets.CONSUMED else @Suppress("DEPRECATION") insets.consumeSystemWindowInsets()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // 在布局完成后再次强制一次状态栏图标
        uiHandler.post { forceStatusBarWhiteIcons() }

        // 复用 WebView 实例（提前），并把它加入 container
        var reused = false
        try {
            // A WebView kept by WebViewManager is detached from its old parent before being added,
            // because a view can have only one parent. Otherwise a fresh one is built on the
            // application context, so it does not hold a reference to this activity.
            val sharedWebView = WebViewManager.webView
            if (sharedWebView != null) {
                (sharedWebView.parent as? ViewGroup)?.removeView(sharedWebView)
                webView = sharedWebView
                webContainer?.addView(webView)
                reused = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (!reused) {
            try {
                webView = WebView(applicationContext)
                webContainer?.addView(webView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        webView?.let {
            // 保证容器背景色与 web 背景一致，防止透视到系统背景
            it.setBackgroundColor(WEB_THEME_COLOR)
            // 确保内容从顶部紧贴状态栏（无间隙）
            it.setPadding(0, 0, 0, 0)
            val lp = it.layoutParams
            if (lp is ViewGroup.MarginLayoutParams) {
                lp.topMargin = 0
                it.layoutParams = lp
            }
        }

        // 初始化 WebView（即使 singleton 已存在，这里也保证配置与回调绑定到当前 Activity 实例）
        setupWebViewSettings()
        setupWebChromeClient()

        // Routes system back gestures to handleWebViewBack; onKeyDown does the same for the
        // hardware back key.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleWebViewBack()
            }
        })

        // 异步加载主域名
        uiHandler.post {
            try {
                // Loads only when the WebView has no page yet, so a reused WebView keeps the page
                // it already shows.
                if (webView?.url == null || webView?.url == "about:blank") {
                    webView?.loadUrl(PRIMARY_URL)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // 启动 2.5 秒倒数
        startSplashCountDown()
    }

    // =========================================================
    // 倒计时逻辑：2.5 秒后无条件退出插画
    // =========================================================
    private fun startSplashCountDown() {
        // Removing first means that calling this twice still schedules only one exit, 2500 ms
        // after the latest call.
        uiHandler.removeCallbacks(splashExitRunnable)
        uiHandler.postDelayed(splashExitRunnable, 2500)
    }

    /**
     * Fades the splash over 500 ms. The end action hides the splash, unlocks back handling,
     * reasserts white icons and loads the base URL now in use if nothing has loaded yet.
     */
    private fun exitSplashWithAnimation() {
        if (singleGuideImage == null) {
            isSplashActive = false
            return
        }
        singleGuideImage?.animate()
            ?.alpha(0f)
            ?.setDuration(500)
            ?.withEndAction {
                singleGuideImage?.visibility = View.GONE
                isSplashActive = false
                forceStatusBarWhiteIcons()
                if (webView?.url == null || webView?.url == "about:blank") {
                    webView?.loadUrl(if (isUsingBackupUrl) BACKUP_URL else PRIMARY_URL)
                }
            }?.start()
    }

    /**
     * Lets content extend into the cutout on API 28+, turns off translucent bars and paints both
     * bars WEB_THEME_COLOR, matching the placeholders drawn beneath them.
     */
    private fun setupImmersionMode() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val lp = window.attributes
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                window.attributes = lp
            }
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

            window.statusBarColor = WEB_THEME_COLOR
            window.navigationBarColor = WEB_THEME_COLOR
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // 再次确保图标为白色
        forceStatusBarWhiteIcons()
    }

    private fun forceStatusBarWhiteIcons() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Clearing both LIGHT appearance bits gives white status and navigation icons on
                // API 30+. Below that, the flags lay content out behind the status bar and leave
                // out the light-status flag, which also yields white icons.
                window.insetsController?.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    // =========================================================
    // 基础逻辑
    // =========================================================

    private fun injectHeaderFixJs(view: WebView?) {
        // Runs at both page start and page finish. The style id check adds the stylesheet only
        // once per document, and adding the class again has no further effect.
        view?.evaluateJavascript(
            """
            (function() {
                try {
                    document.documentElement.classList.add('is-android-webview');
                    var styleId = 'android-webview-top-fix';
                    if (!document.getElementById(styleId)) {
                        var style = document.createElement('style');
                        style.id = styleId;
                        style.textContent = `
                            html, body {
                                margin-top: 0 !important;
                                padding-top: 0 !important;
                                background-color: #050B14 !important;
                            }
                            .is-android-webview [class*="header"],
                            .is-android-webview [class*="nav-bar"],
                            .is-android-webview [class*="navbar"],
                            .is-android-webview [class*="top-bar"],
                            .is-android-webview header {
                                margin-top: 0 !important;
                                padding-top: 0 !important;
                            }
                        `;
                        (document.head || document.documentElement).appendChild(style);
                    }
                } catch (e) {}
            })();
            """.trimIndent(),
            null
        )
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebViewSettings() {
        // Returns early when no WebView could be created. All configuration sits in one try block,
        // so an exception skips every later setting, including the web client.
        val targetWebView = webView ?: return
        try {
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            cookieManager.setAcceptThirdPartyCookies(targetWebView, true)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                targetWebView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            }

            targetWebView.isFocusable = true
            targetWebView.isFocusableInTouchMode = true

            val settings = targetWebView.settings
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.databaseEnabled = true
            settings.allowFileAccess = true

            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

            settings.cacheMode = WebSettings.LOAD_DEFAULT
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
            settings.loadsImagesAutomatically = true
            settings.savePassword = false
            settings.saveFormData = false

            targetWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

            // Exposed to page scripts as AndroidBridge: getBaseUrl reports the domain in use, and
            // resetErrorState re-arms failover. WebView calls these methods on a background
            // thread, not the UI thread.
            targetWebView.addJavascriptInterface(object {
                @JavascriptInterface
                fun getBaseUrl(): String = if (isUsingBackupUrl) BACKUP_URL else PRIMARY_URL

                @JavascriptInterface
                fun resetErrorState() {
                    hasTriggeredFailover = false
                }
            }, "AndroidBridge")

            targetWebView.webViewClient = object : WebViewClient() {
                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    // Only main-frame failures trigger failover; failed subresources such as
                    // images are ignored.
                    if (request != null && request.isForMainFrame) {
                        handleUrlFailover(view, request.url.toString())
                    }
                }

                // The legacy callback gives no frame information, so it filters by URL prefix
                // instead and reacts only to the two configured domains.
                override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                    if (failingUrl != null && (failingUrl.startsWith(PRIMARY_URL) || failingUrl.startsWith(BACKUP_URL))) {
                        handleUrlFailover(view, failingUrl)
                    }
                }

                override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                    // Cancelling aborts any load with a certificate error, and that path does not
                    // go through failover.
                    handler?.cancel()
                }

                // After each load, cookies are persisted, the header fix is applied again and
                // autocomplete hints are stripped from every input and form.
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    try {
                        CookieManager.getInstance().flush()
                    } catch (e: Exception) { e.printStackTrace() }
                    injectHeaderFixJs(view)

                    view?.evaluateJavascript(
                        """
                        (function() {
                            try {
                                var inputs = document.getElementsByTagName('input');
                                for (var i = 0; i < inputs.length; i++) {
                                    var item = inputs[i];
                                    item.setAttribute('autocomplete', 'off'); 
                                    item.setAttribute('autocompletetype', 'off');
                                    item.setAttribute('autocorrect', 'off');
                                    item.setAttribute('autocapitalize', 'off');
                                    
                                    if(item.type === 'password') {
                                        item.setAttribute('autocomplete', 'new-password');
                                    }
                                }
                                var forms = document.getElementsByTagName('form');
                                for (var j = 0; j < forms.length; j++) {
                                    forms[j].setAttribute('autocomplete', 'off');
                                }
                            } catch(e) { console.log(e); }
                        })();
                        """.trimIndent(),
                        null
                    )

                    // Reaching a home page clears back history, so Back cannot return past it, and
                    // re-arms failover; loading the error page also clears history.
                    if (url != null && isHomePage(url)) {
                        view?.clearHistory()
                        hasTriggeredFailover = false
                    } else if (url == errorUrl) {
                        view?.clearHistory()
                    }
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    injectHeaderFixJs(view)
                    // 如果出现 about:blank，立刻重新加载主页
                    if (url == "about:blank" && view != null) {
                        view.loadUrl(if (isUsingBackupUrl) BACKUP_URL else PRIMARY_URL)
                    }
                }

                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    // Returning true stops the WebView from loading the URL itself; only non-HTTP
                    // schemes are diverted.
                    return handleCustomScheme(request?.url.toString())
                }

                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    return handleCustomScheme(url ?: "")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns false for blank and http(s) URLs, so the WebView loads them itself. Any other scheme
     * is sent out as a browsable VIEW intent with its component and selector cleared. True is
     * returned even when no app handles the intent, so the WebView never tries to load that URL.
     */
    private fun handleCustomScheme(url: String): Boolean {
        if (url.isBlank()) return false
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                intent.component = null
                intent.selector = null
                startActivity(intent)
            } catch (_: Exception) { }
            return true
        }
        return false
    }

    /**
     * Flushing here writes cookies to storage before the process may be killed while in the
     * background.
     */
    override fun onPause() {
        super.onPause()
        try {
            CookieManager.getInstance().flush()
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Two-step chain: an error on the primary host while using the primary switches to BACKUP_URL,
     * and an error on the backup host while using the backup loads errorUrl. The host is matched
     * as a substring of the whole URL. The latch blocks a second step until a home page loads or
     * the page calls resetErrorState.
     */
    private fun handleUrlFailover(view: WebView?, failingUrl: String) {
        if (hasTriggeredFailover) return
        if (view == null) return

        val primaryHost = Uri.parse(PRIMARY_URL).host ?: ""
        val backupHost = Uri.parse(BACKUP_URL).host ?: ""

        if (!isUsingBackupUrl && failingUrl.contains(primaryHost)) {
            isUsingBackupUrl = true
            hasTriggeredFailover = true
            // The new load is posted so that it starts after stopLoading takes effect and outside
            // the error callback.
            view.stopLoading()
            view.post {
                view.loadUrl(BACKUP_URL)
            }
        } else if (isUsingBackupUrl && failingUrl.contains(backupHost)) {
            hasTriggeredFailover = true
            view.stopLoading()
            view.post {
                view.loadUrl(errorUrl)
            }
        }
    }

    /**
     * Only file-chooser requests are handled here; the page's filePathCallback is stored and
     * answered in onActivityResult.
     */
    private fun setupWebChromeClient() {
        val target = webView ?: return
        try {
            target.webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
                    uploadMessage = filePathCallback
                    val intent = fileChooserParams?.createIntent()
                    try {
                        // A null intent makes the non-null assertion throw into this catch. The
                        // callback is then dropped, and returning false tells the WebView that no
                        // chooser was shown.
                        startActivityForResult(intent!!, FILE_CHOOSER_REQUEST_CODE)
                    } catch (e: Exception) {
                        uploadMessage = null
                        return false
                    }
                    return true
                }
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            // parseResult turns a cancelled or empty result into null, which still completes the
            // page's pending request; clearing the field afterwards lets a later chooser start.
            uploadMessage?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            uploadMessage = null
        }
    }

    /**
     * Consuming the back key here means handleWebViewBack runs from the key event, and the default
     * back handling does not run as well.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleWebViewBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Does nothing while the splash is showing. It steps back only when the current page is not a
     * home page and the previous entry is a real page; otherwise the task goes to the background,
     * and finish runs only if that call throws.
     */
    private fun handleWebViewBack() {
        if (isSplashActive) return

        val currentUrl = webView?.url
        if (webView != null && webView!!.canGoBack() && !isHomePage(currentUrl)) {
            val history = webView!!.copyBackForwardList()
            // With history [home, list, detail] at index 2, the previous index is 1, which gives
            // the list URL, so goBack proceeds.
            val previousIndex = history.currentIndex - 1
            var previousUrl: String? = null
            if (previousIndex >= 0) {
                previousUrl = history.getItemAtIndex(previousIndex)?.url
            }

            if (previousUrl != null &&
                previousUrl != "about:blank" &&
                previousUrl != errorUrl) {
                webView!!.goBack()
                return
            }
        }

        try {
            moveTaskToBack(true)
        } catch (_: Exception) {
            finish()
        }
    }

    /**
     * Null, blank and about:blank count as home. Otherwise the host must equal one of the
     * configured hosts, and the path, with trailing slashes trimmed, must be empty, /index or
     * /index/index/index. A primary-host URL ending in /index/ trims to /index and counts as home;
     * one ending in /index/list does not.
     */
    private fun isHomePage(url: String?): Boolean {
        if (url.isNullOrBlank() || url == "about:blank") return true
        return try {
            val uriCurrent = Uri.parse(url)
            val uriP = Uri.parse(PRIMARY_URL)
            val uriB = Uri.parse(BACKUP_URL)

            val hostCurrent = uriCurrent.host ?: ""
            val pathCurrent = uriCurrent.path?.trimEnd('/') ?: ""

            val isOurDomain = hostCurrent == uriP.host || hostCurrent == uriB.host
            val isHomePagePath = pathCurrent.isEmpty() || pathCurrent == "/index" || pathCurrent == "/index/index/index"

            isOurDomain && isHomePagePath
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Order matters: pending splash and load posts are dropped first so none run against a
     * destroyed WebView, and the view is detached from its container before destroy is called.
     */
    override fun onDestroy() {
        // 清理 handler 回调
        uiHandler.removeCallbacksAndMessages(null)

        try {
            CookieManager.getInstance().flush()
            val container = findViewById<FrameLayout>(R.id.webview_container)

            webView?.let { wv ->
                wv.stopLoading()
                wv.clearHistory()
                wv.removeAllViews()
                container?.removeView(wv)
                wv.destroy()
            }
            webView = null
        } catch (e: Exception) { e.printStackTrace() }
        super.onDestroy()
    }
}
