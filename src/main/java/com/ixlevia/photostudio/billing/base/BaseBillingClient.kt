/*
 * Abstract billing client that holds setup listeners until a connection attempt finishes.
 * addListener answers at once when connected; otherwise it queues the listener and calls
 * startConnection. A subclass sets connected, then calls notifyListeners to report the result.
 */
package com.ixlevia.photostudio.billing.base

import android.content.Intent
import androidx.annotation.CallSuper
import com.ixlevia.photostudio.billing.base.BillingManager.BillingEventListener as BillingEventHandler
import com.ixlevia.photostudio.billing.base.BillingManager.SetupListener
import java.util.concurrent.CopyOnWriteArrayList

abstract class BaseBillingClient {
    /**
     * A copy-on-write list lets notifyListeners iterate over a snapshot even if listeners are
     * added meanwhile.
     */
    private val listeners = CopyOnWriteArrayList<SetupListener>()

    var connected = false
        protected set
    var sessionState: BillingEventHandler? = null
        protected set
    protected var initialized = false

    /**
     * Методы для set-up
     */

    fun addListener(listener: SetupListener) {
        if (connected) {
            listener.onSetupSucceeded()
        } else {
            if (!listeners.contains(listener)) {
                listeners.add(listener)
            }
            // Nothing here sets initialized, so a subclass must set it; until then, each
            // addListener call starts another connection.
            if (!initialized) {
                startConnection()
            }
        }
    }

    @CallSuper
    open fun clearListeners() {
        listeners.clear()
    }

    protected fun notifyListeners() {
        for (listener in listeners) {
            if (connected) {
                listener.onSetupSucceeded()
            } else {
                listener.onSetupFailed()
            }
        }
        // Clearing after notifying means each queued listener hears one result; calling
        // addListener again queues it anew.
        listeners.clear()
    }

    /**
     * Общий методы работы с покупками
     */

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }
    abstract fun purchase(sku: String)

    open fun querySkus(skuList: List<String>) {
    }

    abstract fun startConnection()
    abstract fun release()
}
