/*
 * Prints a plain-text snapshot instead of asserting, so it passes whatever the screen holds. It
 * fails only if the launch intent or a view is absent, or a bar lacks a ColorDrawable background.
 */
package com.example.CenovusCorp

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * README's start command (not part of `mvn test`): starts the app's launcher activity as Android
 * does, lets the main looper run past the splash and prints what the screen then holds.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The launcher activity comes from the package manager as on a device, so this follows the
        // manifest; the !! fails the run if none is declared.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // Passing the intent lets the activity read it through getIntent as on a real launch.
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        fun bar(id: Int): String {
            val view = activity.requireViewById<View>(id)
            // Masks off alpha so the colour prints as six hex digits, e.g. 0xFF050B14 becomes
            // #050B14.
            val colour = String.format("#%06X", (view.background as ColorDrawable).color and 0xFFFFFF)
            return "$colour, height ${view.layoutParams.height} px"
        }
        // The same lookup MainActivityTest uses: the WebView is the container's first child.
        val webView = activity.requireViewById<FrameLayout>(R.id.webview_container).getChildAt(0) as WebView
        println("Started ${intent.component!!.flattenToShortString()}")
        println("Splash showing: ${activity.requireViewById<View>(R.id.guide_image_single).visibility == View.VISIBLE}")
        println("Status bar placeholder: ${bar(R.id.status_bar_placeholder)}")
        println("Navigation bar placeholder: ${bar(R.id.navigation_bar_placeholder)}")
        println("WebView loaded: ${shadowOf(webView).lastLoadedUrl}")
    }
}
