package com.ixlevia.posters.utils

import android.os.Looper
import android.view.View
import app.context.StudioLib
import com.ixlevia.photostudio.billing.base.BillingManager
import com.ixlevia.photostudio.billing.db.BillingDatabase
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.activity.MainActivity
import com.ixlevia.posters.ui.view.SubButtonVersion1
import com.ixlevia.posters.ui.view.SubscriptionDialog
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.PlayStore
import java.time.Duration
import java.util.concurrent.Executors

/**
 * F1: the drawer's "my subscription" opens the app's subscription dialog with the store's prices; subscribing
 * goes through the store's purchase flow, which ends unpaid, and premium stays off.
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
    fun subscriptionDialogShowsStorePricesAndSubscribingEndsUnpaid() {
        PlayStore.install()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Billing setup stores the store's prices (read off the main thread, as the app reads them).
        val prices = BillingDatabase.getInstance(main).skuDetailsDao()
        val io = Executors.newSingleThreadExecutor()
        assertNotNull("prices stored", waitFor(15) {
            io.submit<String> { prices.getPrice("vipsubscription_monthly_12m", "") }.get().ifEmpty { null }
        })
        main.onClick(View(main).apply { id = R.id.my_subscription })
        val dialog = waitFor(10) {
            (main.supportFragmentManager.findFragmentByTag(SubscriptionDialog::class.java.simpleName) as SubscriptionDialog?)?.dialog
        }!!
        // $29.99 a year, shown per month.
        assertEquals("2.50 $", dialog.findViewById<SubButtonVersion1>(R.id.twelveMonthsButton).monthPriceTextView.text)

        // The app's answers: onCancelled once the store's flow is launched, onStarted for a purchase that failed.
        val answers = mutableListOf<String>()
        main.billingManager!!.addPurchaseListener(object : BillingManager.PurchaseListener {
            override fun onCancelled() { answers += "flow launched" }
            override fun onStarted() { answers += "not bought" }
            override fun onComplete(skus: List<String>, success: Boolean) { answers += "bought $skus" }
        })
        dialog.findViewById<View>(R.id.proceedButton).performClick()
        waitFor(10) { answers.takeIf { it.size >= 2 } }
        assertEquals(listOf("flow launched", "not bought"), answers)
        assertFalse(StudioLib.isPremium())
    }
}
