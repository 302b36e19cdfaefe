package com.ixlevia.posters.utils

import android.os.Looper
import android.view.View
import android.widget.TextView
import app.context.StudioLib
import com.ixlevia.photostudio.billing.base.BillingManager
import com.ixlevia.photostudio.billing.db.BillingDatabase
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.activity.FavoritesActivity
import com.ixlevia.posters.ui.activity.MainActivity
import com.ixlevia.posters.ui.fragment.NewBuyPackDialog
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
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
 * F1: the save gate lets a free style through and stops a paid (locked) one with the buy-pack dialog, priced by the
 * store; buying it ends unpaid, so the save does not proceed and the style stays locked.
 */
@RunWith(RobolectricTestRunner::class)
class LockedPackGateTest {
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
    fun lockedStyleSaveShowsBuyDialogAndBuyingEndsUnpaid() {
        PlayStore.install()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        FavoritesActivity.start(main, Statistics.FirstChoiceParam.FAVORITE_ICON)
        val intent = generateSequence { shadowOf(main).nextStartedActivity }
            .first { it.component?.className == FavoritesActivity::class.java.name }
        val activity = Robolectric.buildActivity(FavoritesActivity::class.java, intent).setup().get()
        val paid = waitFor(20) { StudioLib.getPacksStore().getPack(1000106) }
        assertTrue("paid style registered and locked", paid!!.isLocked)
        // Billing setup stores the store's price of the style (read off the main thread, as the app reads it).
        val prices = BillingDatabase.getInstance(activity).skuDetailsDao()
        val io = Executors.newSingleThreadExecutor()
        assertNotNull("price stored", waitFor(15) { io.submit<String> { prices.getPrice(paid.sku, "") }.get().ifEmpty { null } })
        val proceeded = mutableListOf<Int>()
        val alert = StudioLib.getWorkspaceView() as AppPurchaseAlert
        alert.showLockedAlertForActivity(activity, 1000105, -1, true) { proceeded += 1000105 }
        alert.showLockedAlertForActivity(activity, 1000106, -1, true) { proceeded += 1000106 }
        val buy = waitFor(10) {
            (activity.supportFragmentManager.findFragmentByTag(NewBuyPackDialog::class.java.simpleName) as NewBuyPackDialog?)
                ?.dialog?.findViewById<View>(R.id.btn_1)
        }
        assertNotNull("buy dialog shown", buy)
        val buyText = buy!!.findViewById<TextView>(R.id.top_text)
        assertEquals("Buy now $1.99", waitFor(10) { buyText.text.toString().takeIf { it.endsWith("$1.99") } })

        // Buy now goes through the store's purchase flow, which ends unpaid: the save does not proceed.
        val failed = mutableListOf<Boolean>()
        activity.billingManager!!.addPurchaseListener(object : BillingManager.PurchaseListener {
            override fun onStarted() { failed += true }
            override fun onComplete(skus: List<String>, success: Boolean) { failed += !success }
        })
        buy.performClick()
        assertEquals(listOf(true), waitFor(10) { failed.takeIf { it.isNotEmpty() } })
        assertEquals(listOf(1000105), proceeded)
        assertTrue(StudioLib.getPacksStore().getPack(1000106).isLocked)
    }
}
