package com.ixlevia.posters.utils

import android.os.Looper
import android.view.View
import app.context.StudioLib
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.activity.MainActivity
import com.ixlevia.posters.ui.view.SubscriptionDialog
import org.junit.AfterClass
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * F1: with billing unpaid, the drawer's "my subscription" opens the app's subscription dialog and premium stays off.
 */
@RunWith(RobolectricTestRunner::class)
class PurchaseGateTest {
    companion object {
        private var server: ContentServer? = null

        /** Before App starts, so its config fetch reaches the stub server. */
        @BeforeClass @JvmStatic fun startServer() { server = ContentServer.start() }

        @AfterClass @JvmStatic fun stopServer() { server?.close() }
    }

    private fun <T> waitFor(seconds: Int, get: () -> T?): T? {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            get()?.let { return it }
            Thread.sleep(100)
        }
        return get()
    }

    @Test
    fun subscriptionDialogShownAndPremiumStaysLocked() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor(1) { null }
        main.onClick(View(main).apply { id = R.id.my_subscription })
        assertNotNull("subscription dialog shown", waitFor(10) {
            main.supportFragmentManager.findFragmentByTag(SubscriptionDialog::class.java.simpleName)
        })
        assertFalse(StudioLib.isPremium())
    }
}
