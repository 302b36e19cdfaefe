/*
 * Base for a store billing client that tracks connection state and hands out one-shot connection
 * callbacks. Callers register through addListener, which answers at once when the client is
 * already initialized and otherwise queues the listener and starts connect. A subclass sets
 * initialized and connecting, then calls notifyListeners to deliver the result and clear the
 * queue. purchase drops the offer id by default and calls launchPurchaseFlow.
 */
package com.ixlevia.photostudio.billing.base

import android.content.Intent
import androidx.lifecycle.MutableLiveData
import com.ixlevia.photostudio.billing.db.PendingPurchaseEntity as PendingPurchase
import com.ixlevia.photostudio.utils.ConsumableEvent as LiveDataEvent
import com.ixlevia.photostudio.utils.extensions.NonNullLiveDataDelegate
import java.util.concurrent.CopyOnWriteArrayList

abstract class BillingClient {
    var initialized = false
        protected set
    var connecting = false
        protected set
    var purchaseListener: BillingManager.BillingEventListener? = null

    private val obtainSubProductInfoStateLiveData = MutableLiveData(LiveDataEvent(false))

    var obtainSubProductInfoState: LiveDataEvent<Boolean> by NonNullLiveDataDelegate(obtainSubProductInfoStateLiveData, false)

    private val listeners = CopyOnWriteArrayList<BillingManager.ConnectionListener>()
    fun addListener(listener: BillingManager.ConnectionListener) {
        if (initialized) {
            listener.onConnected()
            return
        }
        // A listener is queued only once, and a connection already in progress is not started a
        // second time.
        if (!listeners.contains(listener)) listeners.add(listener)
        if (!connecting) connect()
    }

    open fun clearListeners() {
        listeners.clear()
    }

    internal val pendingPurchase: PendingPurchase?
        get() = null

    protected fun notifyListeners() {
        for (listener in listeners) {
            if (initialized) listener.onConnected() else listener.onDisconnected()
        }
        listeners.clear()
    }

    open fun querySkuDetails(skuList: List<String>) {}
    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    abstract fun connect()
    abstract fun queryPurchases()
    open fun purchase(sku: String, offerId: String?) {
        launchPurchaseFlow(sku)
    }
    protected abstract fun launchPurchaseFlow(sku: String)
}
