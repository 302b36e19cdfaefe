/*
 * Wraps the Google Play Billing library behind the app's BillingClient base: it connects to Play,
 * stores product prices in the local billing database, restores owned purchases and runs the
 * purchase flow. The connection setup callback sets initialized first, then calls queryPurchases
 * and obtainProductInfo. Each of those returns early unless initialized is true. purchase checks
 * an in-app item's current state, then either opens order history or fetches product details and
 * launches the Play flow. Play callbacks are turned into coroutines or passed to purchaseListener
 * as BillingManager.Purchase lists, and awaitingPurchaseResult ties a launched flow to the later
 * onPurchasesUpdated call.
 */
package com.ixlevia.photostudio.billing.google

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.ixlevia.photostudio.billing.base.BillingClient
import com.ixlevia.photostudio.billing.base.BillingManager
import com.ixlevia.photostudio.billing.db.BillingDatabase
import com.ixlevia.photostudio.billing.db.PendingPurchaseEntity
import com.ixlevia.photostudio.billing.db.SkuDetailsEntity
import com.ixlevia.photostudio.billing.db.SkuOffer
import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.utils.AppConstants
import com.ixlevia.photostudio.utils.CommonUtils
import com.ixlevia.photostudio.utils.ConsumableEvent
import com.ixlevia.photostudio.utils.extensions.awaitPackCompletion
import com.ixlevia.photostudio.utils.packs.PackManager
import com.ixlevia.photostudio.visual.components.AppToast
import app.context.StudioLib
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import logging.Logger
import com.ixlevia.posters.R
import app.packs.install.StoreDialogHelper

class GoogleIAPClient(private val activity: AppCompatActivity) : BillingClient(),
    PurchasesUpdatedListener, LifecycleEventObserver {

    /**
     * Shared by the coroutines launched on activity.lifecycleScope below, so a failure inside one
     * of them is logged instead of being rethrown.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        Logger.logException(exception)
    }

    /**
     * Updated by onStateChanged once the class is registered as an observer in connect.
     * onPurchasesUpdated reads it to decide whether order history may be opened.
     */
    private var lifecycleEvent: Lifecycle.Event = Lifecycle.Event.ON_CREATE

    /**
     * The Play client reports every purchase result to this object's onPurchasesUpdated, because
     * the listener is set to this. Pending one-time purchases are enabled; without that, Play
     * would not report pending in-app purchases.
     */
    private val billingClient = com.android.billingclient.api.BillingClient
        .newBuilder(activity)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build()

    private val productStore: PackManager<ContentItem<*>, *> = StudioLib.getPacksStore()
    /**
     * Opened lazily with no synchronization, on the first product-details or purchase write. Those
     * writes run on Dispatchers.IO coroutines.
     */
    private val database by lazy(LazyThreadSafetyMode.NONE) {
        val context = StudioLib.getAppContext()
        BillingDatabase.getInstance(context)
    }

    /**
     * Set true just before launchBillingFlow and reset at the end of onPurchasesUpdated. Purchase
     * updates that arrive while it is false are ignored.
     */
    private var awaitingPurchaseResult = false

    // Проверяем доступность поддержки подписок
    private fun checkSubscriptionSupport(): Boolean {
        // On an emulator, subscriptions are reported as supported without asking Play.
        if (CommonUtils.isEmulator()) {
            return true
        }
        // isFeatureSupported is only asked when the client is ready. A client that is not
        // connected yields false.
        if (billingClient.isReady) {
            val billingResult = billingClient.isFeatureSupported("subscriptions")
            if (billingResult.responseCode == 0) {
                return true
            }
        }
        return false
    }

    override fun clearListeners() {
        // The base listeners are cleared first. The Play connection is ended only if it is ready,
        // and any exception from that is logged so the observer and flags are still reset.
        super.clearListeners()

        try {
            Logger.log("disconnect")
            
            if (billingClient.isReady) {
                billingClient.endConnection()
            } 
        } catch (e: Exception) {
            Logger.logError(e)
        }
        
        activity.lifecycle.removeObserver(this)
        // Resets the flags, so a later connect starts from a clean state.
        connecting = false
        purchaseListener = null
    }

    override fun connect() {
        Logger.log("connect")
        // Marked true before startConnection. It is cleared when setup finishes or the service
        // disconnects.
        connecting = true
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // initialized must be set before queryPurchases and obtainProductInfo run, because
                // both return immediately while it is false. An emulator always counts as
                // initialized.
                initialized = CommonUtils.isEmulator() || billingResult.responseCode == 0
                Logger.log("isReady: ${initialized}")
                val isSubscriptionSupported = checkSubscriptionSupport()
                
                // Subscription support is published to remote config so other code can read it.
                StudioLib.getRemoteConfig().setBoolean("BILLING_SUB_SUPPORTED", isSubscriptionSupported)
                queryPurchases()
                obtainProductInfo()
                notifyListeners()
                connecting = false

                if (!initialized) {
                    // The toast is launched on the activity scope because Play may invoke the
                    // setup callback off the main thread.
                    activity.lifecycleScope.launch(exceptionHandler) {
                        AppToast.showAtBottomFromResource(activity, R.string.billing_unavailable)
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
                connecting = false
            }
        })
        // Registered after startConnection, so lifecycleEvent keeps its ON_CREATE default until
        // the activity's next lifecycle event.
        activity.lifecycle.addObserver(this)
    }

    private fun queryProductAndLaunchFlow(sku: String, offerId: String?) {
        try {
            // The product type is taken from the pack store: names in the subscription list are
            // queried as "subs", all others as "inapp". Play needs the correct type to find the
            // product.
            val skuType = if (productStore.getSubPackNames().contains(sku)) {
                "subs"
            } else {
                "inapp"
            }
            
            val productList = listOf(
                QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(skuType).build()
            )

            val queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build()

            billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
                onProductDetailsResult(skuType, offerId, billingResult, productDetailsList)
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    private fun onProductDetailsResult(
        skuType: String,
        offerId: String?,
        billingResult: BillingResult,
        productDetailsResult: List<ProductDetails>
    ) {
        val responseCode = billingResult.responseCode
        val errorCode = responseCode
        // A non-zero response code or an empty details list both count as failure. Two specific
        // codes are reported as a cancellation; every other code is passed to onErrorCode.
        if (errorCode != 0 || productDetailsResult.isEmpty()) {
            if (errorCode == 12 || errorCode == 2) {
                purchaseListener?.onPurchaseCancelled()
            } else {
                purchaseListener?.onErrorCode(billingResult.responseCode)
            }
        } else {
            // Set before the flow starts, so the result that Play delivers to onPurchasesUpdated
            // is processed rather than dropped.
            awaitingPurchaseResult = true
            // Only one product was requested, so only the first details entry is used.
            val productDetails = productDetailsResult.first()

            val productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams
                .newBuilder()
                .setProductDetails(productDetails)
            if (skuType == "subs") {
                // Prefer the requested offer, otherwise fall back to the first available one
                val offerToken = productDetails.subscriptionOfferDetails?.find { it.offerId == offerId }?.offerToken
                    ?: productDetails.subscriptionOfferDetails?.firstOrNull()?.offerToken
                // If no offer token is found, none is set on the builder.
                offerToken?.let { nonNullToken ->
                    productDetailsParamsBuilder.setOfferToken(nonNullToken)
                }
            }
            val productDetailsParams = productDetailsParamsBuilder.build()
            val productDetailsParamsList = listOf(productDetailsParams)
            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build()

            billingClient.launchBillingFlow(activity, billingFlowParams)
            purchaseListener?.onPurchaseFailed()
        }
    }

    private suspend fun fetchProductDetails(items: List<String>, skuType: String) {
        // The coroutine resumes once the query callback fires, whether or not it succeeded. The
        // isActive check stops a resume after cancellation.
        suspendCancellableCoroutine<Unit> { cont ->
            val productList = items.map { sku ->
                QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(skuType).build()
            }
            val queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build()
            billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
                if (cont.isActive) {
                    if (billingResult.responseCode == 0 && productDetailsList.isNotEmpty()) {
                        val productInfoList = productDetailsList.map { productDetails ->
                            toProductInfoEntity(productDetails)
                        }
                        // The database write is launched as a separate coroutine, so resume does
                        // not wait for insertAll and populateCache to finish.
                        activity.lifecycleScope.launch(Dispatchers.IO + exceptionHandler) {
                            database.skuDetailsDao().insertAll(productInfoList)
                            database.skuDetailsDao().populateCache()
                        }
                    }
                    cont.resume(Unit)
                }
            }
        }
    }

    override fun querySkuDetails(skuList: List<String>) {
        // An empty list makes no query, because Play's product list must not be empty.
        if (skuList.isNotEmpty()) {
            activity.lifecycleScope.launch {
                fetchProductDetails(skuList, "inapp")
            }
        }
    }

    fun obtainProductInfo() {
        // Returns before the pack store is awaited, so nothing is fetched until connection setup
        // succeeds.
        if (!initialized) {
            return
        }
        
        activity.lifecycleScope.launch {
            // Waits until the pack store has finished loading, so both name lists are complete
            // before the queries are sent.
            productStore.awaitPackCompletion()
            querySkuDetails(productStore.getPackNames())
            obtainSubProductInfo(productStore.getSubPackNames())
        }
    }

    fun obtainSubProductInfo(skuList: List<String>) {
        if (skuList.isNotEmpty()) {
            activity.lifecycleScope.launch {
                fetchProductDetails(skuList, "subs")
                // After the subscription details query returns, the state is set to a true event
                // and then replaced by a false one.
                obtainSubProductInfoState = ConsumableEvent(true)
                obtainSubProductInfoState = ConsumableEvent(false)
            }
        }
    }

    private fun isPending(purchase: Purchase): Boolean {
        return purchase.purchaseState == Purchase.PurchaseState.PENDING
    }

    private fun toPurchaseEntity(purchase: Purchase): PendingPurchaseEntity {
        // Only the first product of the purchase is stored, along with its purchase state.
        return PendingPurchaseEntity(purchase.products.first(), purchase.purchaseState)
    }

    private suspend fun processInAppPurchases(result: QueryPurchasesResult) {
        val billingResult = result.getBillingResult()
        val purchases = result.getPurchases()
        // Purchases are restored only on a zero response code; any other code is skipped without
        // notifying the listener.
        if (billingResult.responseCode == 0) {
            Logger.log("queryInAppPurchases OK")
            // The token and orderId slots carry the signed purchase JSON and its signature, the two
            // that BillingSecurity checks.
            val mapped = purchases.map {
                val sku = it.products.first()
                BillingManager.Purchase(it.signature, it.originalJson, sku, it.purchaseState == Purchase.PurchaseState.PURCHASED)
            }
            // The listener is notified first, then purchases are acknowledged, then pending rows
            // for completed items are removed.
            purchaseListener?.onPurchasesUpdated(mapped)
            acknowledgePurchases(purchases)
            removePendingPurchasesFromDatabase(purchases)
        }
    }

    private fun processSubsPurchases(result: QueryPurchasesResult) {
        val billingResult = result.getBillingResult()
        val purchases = result.getPurchases()
        if (billingResult.responseCode == 0) {
            Logger.log("querySubsPurchases OK")
            val mapped = purchases.map {
                val sku = it.products.first()
                BillingManager.Purchase(it.signature, it.originalJson, sku, it.purchaseState == Purchase.PurchaseState.PURCHASED)
            }
            // Records the SKU of the first returned subscription, or an empty string when there is
            // none. On a failed query it is cleared in the same way.
            StudioLib.getRemoteConfig().setString("LAST_PURCHASED_SUB", mapped.firstOrNull()?.sku ?: "")
            // Subscription purchases go to onSkuDetails, while in-app purchases go to
            // onPurchasesUpdated.
            purchaseListener?.onSkuDetails(mapped)
            acknowledgePurchases(purchases)
        } else {
            StudioLib.getRemoteConfig().setString("LAST_PURCHASED_SUB", "")
            Logger.logFormatted(Exception("Query purchases error:"), "code %s", billingResult.responseCode)
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        lifecycleEvent = event
    }

    override fun queryPurchases() {
        if (!initialized) return

        activity.lifecycleScope.launch(exceptionHandler) {
            // Both helpers use coroutineScope, which returns only after its async child completes.
            // So each Deferred is already finished, and the subscription query completes before
            // the in-app query starts.
            val subsPurchasesAsync = querySubsPurchasesAsync()
            val inAppPurchasesAsync = queryInAppPurchasesAsync()
            // A null Deferred means the client was not ready or does not support subscriptions, so
            // that type is skipped.
            val subsResult = subsPurchasesAsync?.await()
            if (subsResult != null) {
                processSubsPurchases(subsResult)
            }
            val inAppPurchasesResult = inAppPurchasesAsync?.await()
            if (inAppPurchasesResult != null) {
                processInAppPurchases(inAppPurchasesResult)
            }
        }
    }

    fun checkPurchaseState(sku: String, callback: BillingManager.PurchaseStateListener) {
        // Only in-app purchases are queried, so a subscription SKU never matches and its state is
        // reported as UNDEFINED.
        val params = QueryPurchasesParams.newBuilder().setProductType("inapp").build()

        billingClient.queryPurchasesAsync(params) { billingResult, purchases ->
            onInAppPurchaseQueried(callback, sku, billingResult, purchases)
        }
    }

    private fun onInAppPurchaseQueried(
        listener: BillingManager.PurchaseStateListener,
        sku: String,
        billingResult: BillingResult,
        purchases: List<Purchase>
    ) {
        if (billingResult.responseCode != 0) {
            listener.onPurchaseStateChanged(BillingManager.PurchaseState.UNDEFINED)
            return
        }
        // A purchase matches when its first product equals the SKU. A failed query and a missing
        // purchase both produce UNDEFINED.
        val purchase = purchases.firstOrNull { it.products.firstOrNull() == sku }
        if (purchases.isEmpty() || purchase == null) {
            listener.onPurchaseStateChanged(BillingManager.PurchaseState.UNDEFINED)
        } else {
            val state = when (purchase.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> BillingManager.PurchaseState.PURCHASED
                Purchase.PurchaseState.PENDING -> BillingManager.PurchaseState.PENDING
                Purchase.PurchaseState.UNSPECIFIED_STATE -> BillingManager.PurchaseState.UNDEFINED
                else -> BillingManager.PurchaseState.UNDEFINED
            }
            listener.onPurchaseStateChanged(state)
        }
    }

    override fun launchPurchaseFlow(sku: String) {
        purchase(sku, null)
    }

    override fun purchase(sku: String, offerId: String?) {
        Logger.log("purchaseItem $sku")
        // In the pro build, a subscription SKU is reported through onSkuDetails and any other SKU
        // through onPurchasesRestored. Both are followed by onPurchasesUpdated.
        if (AppConstants.isProVersion) {
            // Reports a successful purchase after a short delay without going through Google Play
            purchaseListener?.let {
                activity.lifecycleScope.launch(exceptionHandler) {
                    delay(3000)
                    // The signature and JSON slots are left empty because no Play purchase exists.
                    val purchase = BillingManager.Purchase("", "", sku, true)

                    val purchases = listOf(purchase)
                    if (productStore.getSubPackNames().contains(sku)) {
                        it.onSkuDetails(purchases)
                    } else {
                        it.onPurchasesRestored(purchases)
                    }

                    it.onPurchasesUpdated(purchases)
                }
            }
            return
        }
        // The flow is launched only after the current purchase state is known, so an item that is
        // already pending is not bought a second time.
        checkPurchaseState(sku) { purchaseState -> handlePurchaseState(sku, offerId, purchaseState) }
    }

    private fun handlePurchaseState(sku: String, offerId: String?, purchaseState: BillingManager.PurchaseState) {
        // A pending purchase sends the user to order history; any other state, including a query
        // error, starts a new purchase.
        if (purchaseState == BillingManager.PurchaseState.PENDING) {
            openOrderHistory()
        } else {
            queryProductAndLaunchFlow(sku, offerId)
        }
    }

    private fun openOrderHistory() {
        StoreDialogHelper.showStoreDialog(activity, "Play Store", "https://play.google.com/store/account/orderhistory")
    }

    // QueryPurchases API
    private suspend fun queryInAppPurchasesAsync(): Deferred<QueryPurchasesResult>? {
        return coroutineScope {
            // Returns null without querying if the client is not connected, so the caller skips
            // in-app processing.
            if (!billingClient.isReady) {
                return@coroutineScope null
            }
            async {
                queryPurchasesByTypeAsync(billingClient, "inapp")
            }
        }
    }

    private suspend fun queryPurchasesByTypeAsync(client: com.android.billingclient.api.BillingClient, type: String): QueryPurchasesResult {
        // The callback resumes the continuation exactly once with the Play result.
        return suspendCoroutine { continuation ->
            val params = QueryPurchasesParams.newBuilder().setProductType(type).build()
            client.queryPurchasesAsync(params, PurchasesQueryCallback(continuation))
        }
    }

    private suspend fun querySubsPurchasesAsync(): Deferred<QueryPurchasesResult>? {
        return coroutineScope {
            // Subscriptions are queried only when the client is ready and the feature check
            // passes.
            if (!billingClient.isReady || !checkSubscriptionSupport()) {
                return@coroutineScope null
            }
            async {
                queryPurchasesByTypeAsync(billingClient, "subs")
            }
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchasesList: MutableList<Purchase>?) {
        // Results that arrive while no flow launched here is waiting are ignored.
        if (!awaitingPurchaseResult) return

        val errorCode = billingResult.responseCode
        if (errorCode == 0 && purchasesList != null) {
            // Pending purchases are saved to the database so they persist beyond this callback.
            // removePendingPurchasesFromDatabase deletes them once a later query shows them as
            // purchased.
            val hasPendingPurchases = purchasesList.any { isPending(it) }
            if (hasPendingPurchases) {
                val pendingPurchases = purchasesList.filter { isPending(it) }.map { toPurchaseEntity(it) }
                if (pendingPurchases.isNotEmpty()) {
                    activity.lifecycleScope.launch(Dispatchers.IO + exceptionHandler) {
                        database.pendingPurchaseDao().insert(pendingPurchases)
                    }
                }
            }
            // Lifecycle.Event values are ordered ON_CREATE, ON_START, ON_RESUME, ON_PAUSE,
            // ON_STOP. So order history opens after ON_CREATE through ON_PAUSE, but not after
            // ON_STOP or ON_DESTROY.
            if (lifecycleEvent < Lifecycle.Event.ON_STOP && hasPendingPurchases) {
                activity.lifecycleScope.launch(exceptionHandler) {
                    openOrderHistory()
                }
            }

            val mapped = purchasesList.map {
                val sku = it.products.first()
                BillingManager.Purchase(it.signature, it.originalJson, sku, it.purchaseState == Purchase.PurchaseState.PURCHASED)
            }
            // A non-empty result triggers a full re-query, which refreshes both subscription and
            // in-app state.
            if (mapped.isNotEmpty()) {
                queryPurchases()
            }
            purchaseListener?.onPurchasesRestored(mapped)
            acknowledgePurchases(purchasesList)
        } else if (errorCode == 7) {
            purchaseListener?.onPurchaseCompleted()
        } else if (errorCode == 1) {
            purchaseListener?.onPurchaseStarted()
        } else if (errorCode == 12 || errorCode == 2) {
            purchaseListener?.onPurchaseCancelled()
        } else {
            purchaseListener?.onErrorCode(errorCode)
        }

        // Cleared on every path that passed the guard above, so the next unrelated update is
        // ignored.
        awaitingPurchaseResult = false
    }

    private suspend fun removePendingPurchasesFromDatabase(purchasesList: List<Purchase>) {
        // Only SKUs whose purchases are now PURCHASED are looked up. Rows for purchases that are
        // still pending stay in the database.
        val skuList = purchasesList.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }.map { it.products.first() }

        if (skuList.isEmpty()) return

        withContext(Dispatchers.IO) {
            val purchases = database.pendingPurchaseDao().findBySkus(skuList)
            if (purchases.isNotEmpty()) {
                database.pendingPurchaseDao().delete(purchases)
            }
        }
    }

    private fun toProductInfoEntity(productDetails: ProductDetails): SkuDetailsEntity {
        val type = productDetails.productType

        // An in-app product without one-time offer details is stored with an empty price and an
        // amount of 0.
        if (type == "inapp") {
            val price = productDetails.oneTimePurchaseOfferDetails?.formattedPrice ?: ""
            val priceAmount = productDetails.oneTimePurchaseOfferDetails?.priceAmountMicros ?: 0L
            return SkuDetailsEntity(productDetails.productId, price, priceAmount)
        }

        // The price comes from the last pricing phase of the first offer. For example, if phases
        // are a free trial and then 4990000 micros, the stored price is the recurring 4990000.
        val offer = productDetails.subscriptionOfferDetails?.let { offers ->
            offers.firstOrNull()?.pricingPhases?.pricingPhaseList?.last()
        }
        val price = offer?.formattedPrice ?: ""
        val priceAmount = offer?.priceAmountMicros ?: 0L

        val productId = productDetails.productId

        // Every offer is stored with its token. A missing offerId becomes an empty string, and
        // offers that fail isValid are dropped.
        val skuOffers = productDetails.subscriptionOfferDetails?.map { offerDetail ->
            SkuOffer(offerDetail.offerId ?: "", offerDetail.offerToken)
        }?.filter { it.isValid() } ?: emptyList<SkuOffer>()

        return SkuDetailsEntity(productId, price, priceAmount, skuOffers)
    }

    private fun acknowledgePurchases(purchaseList: List<Purchase>) {
        // Only purchases in the PURCHASED state that are not yet acknowledged are sent. A pending
        // or already-acknowledged purchase is skipped.
        val purchases = purchaseList.filter { !it.isAcknowledged && it.purchaseState == Purchase.PurchaseState.PURCHASED }
        if (purchases.isEmpty()) return

        activity.lifecycleScope.launch(Dispatchers.IO + exceptionHandler) {
            for (purchase in purchases) {
                val purchaseToken = purchase.purchaseToken
                val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build()
                // The acknowledgement result is only logged; a failure is not retried here.
                billingClient.acknowledgePurchase(params) { billingResult ->
                    val sku = purchase.products.first()
                    val isSuccess = billingResult.responseCode == 0
                    Logger.log("purchase $sku acknowledged: $isSuccess")
                }
            }
        }
    }

    /**
     * Bridges Play's purchase-query listener to a suspended coroutine in
     * queryPurchasesByTypeAsync.
     */
    private class PurchasesQueryCallback(private val cont: Continuation<QueryPurchasesResult>) :
        PurchasesResponseListener {
        override fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>) {
            cont.resume(QueryPurchasesResult(billingResult, purchases))
        }
    }

    /**
     * Pairs a query's response code with its purchases, so processInAppPurchases and
     * processSubsPurchases receive both together.
     */
    private class QueryPurchasesResult(private val billingResult: BillingResult, private val purchaseList: List<Purchase>) {
        fun getBillingResult() = billingResult
        fun getPurchases() = purchaseList

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is QueryPurchasesResult) return false

            if (billingResult != other.billingResult) return false
            if (purchaseList != other.purchaseList) return false

            return true
        }

        /**
         * The usual 31-based combination of both fields, which stays consistent with equals.
         */
        override fun hashCode(): Int {
            var result = billingResult.hashCode()
            result = 31 * result + purchaseList.hashCode()
            return result
        }

        override fun toString(): String {
            return "QueryPurchasesResult(billingResult=$billingResult, purchaseList=$purchaseList)"
        }
    }

}
