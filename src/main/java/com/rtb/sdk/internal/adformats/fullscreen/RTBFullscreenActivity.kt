/*
 * Shows a full-screen MRAID ad whose markup is handed over through the static adContent, with an
 * optional native close button revealed after a delay. onCreate reads the delay and force flag
 * from the launching intent, builds the ad view with the shared view and event listeners, and adds
 * it to the container. It schedules FullscreenCloseTask when a delay is set and either the ad does
 * not use its own close control or the native button is forced. closeFullscreen, reached from the
 * back key and closeAd, clears adContent, cancels the timer, removes and destroys the view, sends
 * a finish broadcast and ends the activity.
 */
package com.rtb.sdk.internal.adformats.fullscreen

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import com.ixlevia.posters.R
import rtb.fullscreen.FullscreenCloseTask
import fullscreen.FullscreenEventListener
import fullscreen.FullscreenViewListener
import java.util.Timer
import mraid.webview.FullscreenMraidView
import support.ActivityNameSupplier

class RTBFullscreenActivity: Activity() {

    companion object {
        /**
         * Must be set before the activity starts, since onCreate reads it once; closeFullscreen
         * resets it to empty.
         */
        var adContent: String = ""

        fun activityName() = RTBFullscreenActivity::class.java.simpleName
    }

    private val nameSupplier = ActivityNameSupplier { activityName() }

    internal var adView: FullscreenMraidView? = null
    private var closeButtonDelay = 0
    private var closeTimer: Timer? = null
    internal var forceNativeCloseButton = false

    private val viewListener: FullscreenViewListener = FullscreenViewListener(this)
    private val eventListener: FullscreenEventListener = FullscreenEventListener(this)

    var closeButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.rtb_fullscreen)

        val bannerIntent: Intent = intent
        // Given in seconds; the default 0 means no native close button and no timer are set up.
        closeButtonDelay = bannerIntent.getIntExtra("Close_button_delay", 0)
        forceNativeCloseButton = bannerIntent.getBooleanExtra("Force_native_close_button", false)

        adView = FullscreenMraidView(this, adContent, arrayListOf("inlineVideo"),
                viewListener, eventListener)

        adView?.also {
            val container = findViewById<FrameLayout>(R.id.container)
            container.addView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT))
        }

        // If the ad view were null this is false, so only the force flag could enable the native
        // button.
        val needsCustomClose = adView?.let { !it.useCustomClose } ?: false
        if (closeButtonDelay != 0 && (needsCustomClose || forceNativeCloseButton)) {
            // Native close button, shown by a timer after the configured delay
            closeButton = findViewById(R.id.close_button)
            closeButton?.visibility = View.GONE
            closeButton?.also { adView?.attachCloseButton(it) }

            // Converts seconds to milliseconds, e.g. a delay of 5 fires the task after 5000 ms.
            closeTimer = Timer().also { it.schedule(FullscreenCloseTask(this), closeButtonDelay * 1000L) }
        }
    }


    fun closeFullscreen() {
        adContent = ""
        closeTimer?.cancel()
        closeTimer = null

        adView?.also {
            (it.parent as ViewGroup).removeView(adView)
            it.destroy()
        }
        adView = null

        val intent = Intent().apply { action = "MRAID_FULLSCREEN_ACTIVITY_FINISH" }
        sendBroadcast(intent)
        finish()
    }

    @Suppress("UNUSED_PARAMETER")
    fun closeAd(view: View) {
        closeFullscreen()
    }

    /**
     * Routes the back key through closeFullscreen so the same cleanup and broadcast run as for the
     * close button.
     */
    override fun onBackPressed() {
        closeFullscreen()
    }
}
