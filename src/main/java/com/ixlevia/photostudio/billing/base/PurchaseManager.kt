/*
 * Connects a BillingClient to the app's pack store: on creation it starts the client's connection
 * and registers itself for the client's purchase events. Each purchase list is processed on one
 * background thread, where purchases are checked unless the app is the pro version. Pack lock
 * states are then saved, and the result is posted to the registered PurchaseListeners on the main
 * thread. Restored purchases unlock one-time packs and log an analytics event. Updated purchases
 * unlock packs with their extra packs and relock the rest, and subscription details do the same
 * for subscription packs. dispose shuts the executor down, so it has to be the last call.
 */
package com.ixlevia.photostudio.billing.base

import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.billing.PurchaseParams
import app.context.StudioLib
import com.ixlevia.photostudio.billing.utils.BillingSecurity
import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.utils.AppConstants as AppConfig
import com.ixlevia.photostudio.utils.packs.PackManager
import logging.Logger
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PurchaseManager(private val iapClient: BillingClient) : BillingManager(), BillingManager.BillingEventListener {
    private var pendingPurchaseParams: PurchaseParams? = null
    private val billingListeners = CopyOnWriteArrayList<PurchaseListener>()
    /**
     * Shared pack store; every processing method reads lock state through it and saves lock state
     * to it.
     */
    private val packCache: PackManager<ContentItem<*>, *> = StudioLib.getPacksStore()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread keeps purchase processing in arrival order and off the main thread.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    init {
        iapClient.connect()
        iapClient.purchaseListener = this
    }

    /**
     * A purchase counts as invalid when the signature check on its token and order id fails, or
     * when it is not auto-renewing.
     */
    private fun isInvalidPurchase(purchase: Purchase): Boolean {
        return !BillingSecurity.verifyPurchase(BillingSecurity.publicKey, purchase.token, purchase.orderId) || !purchase.isAutoRenewing
    }

    /**
     * Starts from all pack names and removes each valid purchase together with its extra packs.
     * For example, with names A, B and C and a valid purchase of A whose extra pack is B, any
     * locked pack among A and B is unlocked, and C then takes lockState.
     */
    private fun processPurchases(purchases: List<Purchase>) {
        val packNames = packCache.getPackNames()
        val purchasedPacksPackIds = mutableListOf<String>()
        val purchasedPacks = mutableListOf<ContentItem<*>>()

        for (purchase in purchases) {
            Logger.d("Purchased pack: %s, isPurchased: %s", purchase.sku, purchase.isAutoRenewing)

            // Recorded for every purchase sku, before the lookup and the validity check.
            packCache.addPendingName(purchase.sku)
            val pack = packCache.getPackByName(purchase.sku) ?: continue
            if (!AppConfig.isProVersion && isInvalidPurchase(purchase)) continue
            purchasedPacksPackIds.add(purchase.sku)
            packNames.remove(purchase.sku)

            val extraPacks = packCache.getExtraPacks(pack.packId)
            if (pack.isLocked || extraPacks != null) {
                if (pack.isLocked) {
                    purchasedPacks.add(pack)
                }
                extraPacks?.forEach {
                    packNames.remove(it.sku)
                    if (it.isLocked) {
                        purchasedPacks.add(it)
                    }
                }
            }
        }

        packCache.setPurchasedAndSave(purchasedPacks, false)

        // Packs that were not purchased take this lock state, which follows the custom source while syncing
        val lockState = if (packCache.isSyncing) packCache.hasCustomSource() else true
        // Only packs whose lock differs from lockState are saved, so packs that already match are
        // not rewritten.
        val otherCustomPacksPackIds = packNames.mapNotNull(packCache::getPackByName).filter { it.isLocked != lockState }
        packCache.setPurchasedAndSave(otherCustomPacksPackIds, lockState)

        // Listeners get isPurchased false here, unlike on the one-time and subscription paths.
        if (purchasedPacksPackIds.isNotEmpty()) {
            notifyPurchased(purchasedPacksPackIds, false)
        }
    }

    private fun processOneTimePurchases(purchases: List<Purchase>) {
        val purchasedSkuList = ArrayList<ContentItem<*>>()
        purchases.forEach { purchase ->
            val pack = packCache.getPackByName(purchase.sku) ?: return@forEach
            if (AppConfig.isProVersion || !isInvalidPurchase(purchase)) {
                purchasedSkuList.add(pack)
            }
        }

        packCache.setPurchasedAndSave(purchasedSkuList, false)

        if (purchasedSkuList.isNotEmpty()) {
            // The event carries the state, the first unlocked sku, any params saved by
            // enqueueRequest (used up once) and the remote TEST_ID value.
            val testId = StudioLib.getRemoteConfig().getInt("TEST_ID")
            val purchasedSku = purchasedSkuList.first().sku
            val params = hashMapOf<String, String>("state" to "success", "purchasedSku" to purchasedSku)
            pendingPurchaseParams?.let {
                params.putAll(it.toParams())
                pendingPurchaseParams = null
            }
            params["testId"] = "$testId"
            StudioLib.logEventMap("PurchaseV3", params)

            notifyPurchased(purchasedSkuList.map { it.sku }, true)
        }

        Logger.d("purchases update: size %s, isPurchased %s", purchases.size, purchasedSkuList.isNotEmpty())
    }

    private fun processSubscriptionPurchases(subPurchases: List<Purchase>) {
        // Valid subscriptions are unlocked, and every remaining subscription pack that is unlocked
        // is locked again.
        val packNames = packCache.getSubPackNames()
        val purchasedSubs = mutableListOf<ContentItem<*>>()

        // Read before saving, so a change in custom-source status can be detected afterwards.
        val hadCustomSource = packCache.hasCustomSource()
        for (purchase in subPurchases) {
            Logger.d("Purchased sub: %s, isPurchased: %s", purchase.sku, purchase.isAutoRenewing)

            val sub = packCache.getPackByName(purchase.sku) ?: continue
            if (!AppConfig.isProVersion && isInvalidPurchase(purchase)) continue
            purchasedSubs.add(sub)
            packNames.remove(purchase.sku)
        }

        packCache.setPurchasedAndSave(purchasedSubs, false)
        packNames.mapNotNull(packCache::getPackByName).filter { !it.isLocked }.let {
            packCache.setPurchasedAndSave(it, true)
        }
        if (purchasedSubs.isNotEmpty()) {
            notifyPurchased(purchasedSubs.map { it.sku }, true)
        }
        // Posts onDisposed only when saving changed whether a custom source exists.
        if (hadCustomSource != packCache.hasCustomSource()) {
            notifySubscriptionChanged()
        }
    }

    /**
     * The notifiers below post to the main thread and are named apart from what they call: this
     * one sends onCancelled and is used by onPurchaseFailed.
     */
    private fun notifyBillingReady() {
        mainHandler.post {
            billingListeners.forEach(PurchaseListener::onCancelled)
        }
    }

    /**
     * Sends onStarted; it is used by onErrorCode and onPurchaseStarted.
     */
    private fun notifyPurchaseCanceled() {
        mainHandler.post {
            billingListeners.forEach(PurchaseListener::onStarted)
        }
    }

    private fun notifyPurchased(purchasedSkuList: List<String>, isPurchased: Boolean) {
        mainHandler.post {
            billingListeners.forEach {
                it.onComplete(purchasedSkuList, isPurchased)
            }
        }
    }

    /**
     * Sends onDisposed to each listener; it is called only from the subscription path.
     */
    private fun notifySubscriptionChanged() {
        mainHandler.post {
            billingListeners.forEach(PurchaseListener::onDisposed)
        }
    }

    override fun onErrorCode(responseCode: Int) {
        Logger.w(Exception("Unable to purchase error"), "response %s", responseCode)
        notifyPurchaseCanceled()
    }

    /**
     * Client callbacks map to processors: restored purchases go to one-time handling, updated
     * purchases to pack handling and sku details to subscription handling.
     */
    override fun onPurchasesRestored(purchases: List<Purchase>) {
        executor.execute { processOneTimePurchases(purchases) }
    }

    override fun onPurchasesUpdated(purchases: List<Purchase>) {
        executor.execute { processPurchases(purchases) }
    }

    override fun onSkuDetails(subPurchases: List<Purchase>) {
        executor.execute { processSubscriptionPurchases(subPurchases) }
    }

    override fun onPurchaseStarted() {
        Logger.d("purchase canceled")
        notifyPurchaseCanceled()
    }

    /**
     * Reports a cancelled purchase to listeners as onNetworkError.
     */
    override fun onPurchaseCancelled() {
        mainHandler.post {
            billingListeners.forEach {
                it.onNetworkError()
            }
        }
    }

    override fun onPurchaseFailed() {
        notifyBillingReady()
    }

    override fun onPurchaseCompleted() {
        Logger.d("purchase already owned")
    }

    /**
     * Each listener is kept once, and adding it again does nothing.
     */
    override fun addPurchaseListener(billingListener: PurchaseListener) {
        if (billingListeners.contains(billingListener)) return
        billingListeners.add(billingListener)
    }

    override fun setConnectionListener(listener: ConnectionListener) {
        iapClient.addListener(listener)
    }

    /**
     * Ready means the client's initialized flag is set.
     */
    override fun isReady(): Boolean = iapClient.initialized

    override fun querySkuDetails(skuList: List<String>) {
        iapClient.querySkuDetails(skuList)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        iapClient.onActivityResult(requestCode, resultCode, data)
    }

    // connect() and disconnect() are the names this release and refresh go by in their callers.
    override fun connect() = dispose()

    override fun disconnect() = queryPurchases()

    /**
     * Clears this manager's listeners and the client's queued connection listeners; an exception
     * from the client is logged, not thrown.
     */
    override fun dispose() {
        executor.shutdownNow()
        billingListeners.clear()
        try {
            iapClient.clearListeners()
        } catch (e: Exception) {
            Logger.e(e, "::::Error")
        }
    }

    /**
     * Saves the params so the next one-time purchase event can include them, then starts the
     * client's purchase for the sku and offer id.
     */
    override fun enqueueRequest(purchaseParams: PurchaseParams) {
        pendingPurchaseParams = purchaseParams
        iapClient.purchase(purchaseParams.sku, purchaseParams.offerId)
    }

    override fun queryPurchases() {
        iapClient.queryPurchases()
    }

    override fun removePurchaseListener(billingListener: PurchaseListener) {
        if (!billingListeners.contains(billingListener)) return
        billingListeners.remove(billingListener)
    }

    companion object
}
