/*
 * Decides whether a locked pack or style should stop the caller. If so, it shows a purchase or
 * subscription dialog; otherwise it lets the caller continue through the ComponentCallback. The
 * action hooks all lead into either showLockedAlert or showPremiumSubscriptionDialog. Subscription
 * prices are read from the billing database on a worker thread, formatted, and then shown in a
 * dialog on the UI thread. A chosen plan goes to launchPurchase, which registers a
 * PurchaseInitCallback on the BillingManager. Once connected, that callback attaches a
 * PurchaseUpdateListener and starts the purchase. A successful result reloads packs, logs the
 * event and shows a thank-you dialog that resumes the caller.
 */
package com.ixlevia.posters.utils

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.billing.BillingProvider
import app.context.StudioLib
import com.ixlevia.photostudio.billing.base.BillingManager
import com.ixlevia.photostudio.billing.db.BillingDatabase
import com.ixlevia.photostudio.utils.ActivityTracker
import com.ixlevia.photostudio.utils.AppConstants
import com.ixlevia.photostudio.visual.activities.BaseActivity
import com.ixlevia.photostudio.visual.components.ComponentListener.CancelableCallback
import com.ixlevia.photostudio.visual.components.ComponentListener.ComponentCallback
import com.ixlevia.photostudio.visual.components.EmptyComponentListener
import com.ixlevia.photostudio.visual.fragments.SimpleDialog
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.fragment.BuyStyleDialog
import com.ixlevia.posters.ui.fragment.NewBuyPackDialog
import com.ixlevia.posters.ui.fragment.NewBuyStyleDialog
import com.ixlevia.posters.ui.view.SubscriptionDialog
import com.ixlevia.posters.utils.config.AppRemoteConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger
import java.util.concurrent.Executors

/**
 * Overrides the three action hooks of EmptyComponentListener and holds no state of its own, so
 * each dialog gets its activity, provider and listener through parameters.
 */
class AppPurchaseAlert : EmptyComponentListener() {

    /**
     * BaseActivity serves as both the Activity and the BillingProvider, so the same object is
     * passed twice. itemId is not forwarded past showAlert.
     */
    override fun onActivityAction(activity: BaseActivity, packId: Int, itemId: Int, listener: ComponentCallback?) {
        showAlert(activity, activity, packId, itemId, listener)
    }

    override fun onDialogAction(
        activity: Activity,
        provider: BillingProvider,
        packId: Int,
        itemId: Int,
        listener: ComponentCallback?
    ) {
        // Goes straight to the subscription picker without checking any lock. packId reaches
        // purchaseItemWithParams only if a plan is chosen.
        showPremiumSubscriptionDialog(activity, provider, packId, lockedDialogId = null, listener)
    }

    override fun onPurchaseAction(activity: Activity, provider: BillingProvider, listener: ComponentCallback?) {
        // Passes packId 0 and itemId -1. onDialogAction drops the itemId, and packId 0 is what a
        // resulting purchase carries.
        onDialogAction(activity, provider, 0, -1, listener)
    }

    fun showAlert(
        activity: Activity,
        provider: BillingProvider,
        packId: Int,
        itemId: Int,
        listener: ComponentCallback?
    ) {
        // Always passes false for addWatermarkMenuItem, so useWatermark is false whenever a lock
        // is reached through this path.
        showLockedAlert(activity, provider, packId, false, listener)
    }

    fun showLockedAlert(
        activity: Activity,
        provider: BillingProvider,
        packId: Int,
        addWatermarkMenuItem: Boolean,
        listener: ComponentCallback?
    ) {
        // Pack ids of 2 or less skip the store lookup entirely. For example, packId 2 calls
        // onProceed at once.
        if (packId > 2) {
            val pack = StudioLib.getPacksStore().getPack(packId)
            // A null pack, or one that is not locked, falls through to onProceed below.
            if (pack != null && pack.isLocked) {
                // When this remote-config flag is true, even a locked pack lets the caller
                // continue and no dialog appears.
                if (StudioLib.getRemoteConfig().getBoolean("ALLOW_SAVE_DUE_TO_AD_WAS_SHOWN")) {
                    listener?.onProceed()
                    return
                }
                // Both the message and the dialog type depend on isBizStyleId, so styles get the
                // style wording and style dialog, and other packs get the pack wording and pack
                // dialog.
                val lockedMessage = getLockedMessage(activity, packId)
                showLockedDialog(activity, provider, lockedMessage, packId, addWatermarkMenuItem, listener)
                return
            }
        }
        listener?.onProceed()
    }

    fun showLockedAlertForActivity(
        activity: BaseActivity,
        packId: Int,
        itemId: Int,
        addWatermarkMenuItem: Boolean,
        listener: ComponentCallback?
    ) {
        showLockedAlert(activity, activity, packId, addWatermarkMenuItem, listener)
    }

    /**
     * Runs the DAO lookup on the IO dispatcher so the coroutine started in lifecycleScope does not
     * block the main thread. "3$" is the fallback passed along with the sku.
     */
    private suspend fun getMonthPrice(context: Context, sku: String): String = withContext(Dispatchers.IO) {
        BillingDatabase.getInstance(context).skuDetailsDao().getPrice(sku, "3$")
    }

    /**
     * For a style, the count is taken from remote config, with 0 replaced by 1800. For example, 0
     * gives 1800 and 2500 stays 2500. For any other pack, its display name is inserted instead.
     */
    private fun getLockedMessage(context: Context, packId: Int): String =
        if (PosterPackManager.isBizStyleId(packId)) {
            val config = StudioLib.getPacksConfig().getConfig(false) as AppRemoteConfig
            val count = config.stylesCount.takeIf { it != 0 } ?: 1800
            context.resources.getString(R.string.locked_style_message).format(count)
        } else {
            val name = StudioLib.getPacksStore().getPackDisplayName(packId)
            context.resources.getString(R.string.locked_content_message_with_subscription, name)
        }

    private fun showLockedDialog(
        activity: Activity,
        provider: BillingProvider,
        message: String,
        packId: Int,
        addWatermarkMenuItem: Boolean,
        listener: ComponentCallback?
    ) {
        if (PosterPackManager.isBizStyleId(packId)) {
            // Style locks go through a coroutine because the dialog first needs a suspend price
            // lookup.
            showStyleAlert(activity, provider, message, packId, addWatermarkMenuItem, listener)
        } else {
            showNewPackDialog(activity, message, packId, listener)
        }
    }

    private fun showNewPackDialog(
        activity: Activity,
        message: String,
        packId: Int,
        listener: ComponentCallback?
    ) {
        // The caller's listener is attached to the dialog returned by show, so the pack dialog's
        // callbacks reach the caller.
        val dialog = NewBuyPackDialog.newBuilder(packId)
            .setMessage(message)
            .build()
        dialog.show(activity).setListener(listener)
    }

    private fun showPremiumSubscriptionDialog(
        activity: Activity,
        provider: BillingProvider,
        packId: Int,
        lockedDialogId: Int?,
        listener: ComponentCallback?
    ) {
        // Resources are taken here on the calling thread and passed to the worker along with the
        // activity.
        val resources = activity.resources
        // loadPricesAndShow makes synchronous DAO calls, so it runs on a separate single-thread
        // executor rather than on the caller's thread.
        Executors.newSingleThreadExecutor().execute {
            loadPricesAndShow(activity, this@AppPurchaseAlert, resources, provider, packId, listener)
        }
    }

    /**
     * For each of the three plans, reads the stored price text and its micro-unit amount, each
     * with a fallback for a sku with no stored details. It then builds per-month labels and the
     * feature list before switching to the UI thread.
     */
    private fun loadPricesAndShow(
        activity: Activity,
        alert: AppPurchaseAlert,
        resources: Resources,
        provider: BillingProvider,
        packId: Int,
        listener: ComponentCallback?
    ) {
        val db = BillingDatabase.getInstance(activity)
        val originalMonthPrice = db.skuDetailsDao().getPrice("premium_subscription", "3$")
        val originalQuarterPrice = db.skuDetailsDao().getPrice("vipsubscription_monthly_3m", "7$")
        val originalYearPrice = db.skuDetailsDao().getPrice("vipsubscription_monthly_12m", "27$")

        // Price values are stored in micro-units
        val monthPriceValue = db.skuDetailsDao().getPriceMicros("premium_subscription", 3000000L)
        val quarterPriceValue = db.skuDetailsDao().getPriceMicros("vipsubscription_monthly_3m", 7000000L)
        val yearPriceValue = db.skuDetailsDao().getPriceMicros("vipsubscription_monthly_12m", 27000000L)

        val THREE_MONTHS = 3f
        val TWELVE_MONTHS = 12f
        // The quarterly amount in micros is divided by 1,000,000 and then by 3, formatted to two
        // decimals in the default locale, and followed by the currency text. For example, the
        // fallback of 7,000,000 micros with "7$" gives 2.333 and then "2.33 $".
        val get3MonthPriceText = "%.2f".format((quarterPriceValue / 1_000_000.0).toFloat() / THREE_MONTHS) + " " +
                alert.cleanPriceText(originalQuarterPrice)
        // The yearly amount is divided by 12. For example, the fallback of 27,000,000 micros gives
        // 2.25 and then "2.25 $".
        val getYearPriceText = "%.2f".format((yearPriceValue / 1_000_000.0).toFloat() / TWELVE_MONTHS) + " " +
                alert.cleanPriceText(originalYearPrice)
        // The monthly plan is not divided, so the fallback of 3,000,000 micros gives "3.00 $".
        val getMonthPriceText = "%.2f".format((monthPriceValue / 1_000_000.0).toFloat()) + " " +
                alert.cleanPriceText(originalMonthPrice)

        val config = StudioLib.getPacksConfig().getConfig(false) as AppRemoteConfig
        // Uses the same 1800 fallback as getLockedMessage, so the first feature line and the
        // locked-style message quote the same count.
        val stylesCount = config.stylesCount.let { if (it == 0) 1800 else it }
        val features = arrayOf(
            resources.getString(R.string.premium_line_1, stylesCount),
            resources.getString(R.string.premium_line_2),
            resources.getString(R.string.premium_line_3),
            resources.getString(R.string.premium_line_4),
            resources.getString(R.string.premium_line_5),
            resources.getString(R.string.premium_line_6)
        )

        // Every string is resolved on the worker, so the UI-thread block only builds and shows the
        // dialog.
        activity.runOnUiThread {
            showSubscriptionDialog(
                features, resources,
                get3MonthPriceText, originalQuarterPrice,
                getYearPriceText, originalYearPrice,
                getMonthPriceText, originalMonthPrice,
                activity, alert, provider, packId, listener
            )
        }
    }

    /**
     * Each button pairs a per-month label with the raw stored price and the sku that is returned
     * on choice. The top button is quarterly, the middle yearly and the bottom monthly.
     */
    private fun showSubscriptionDialog(
        features: Array<String>,
        resources: Resources,
        threeMonthPrice: String, threeMonthText: String,
        yearPrice: String, yearText: String,
        monthPrice: String, monthText: String,
        activity: Activity,
        alert: AppPurchaseAlert,
        provider: BillingProvider,
        packId: Int,
        listener: ComponentCallback?
    ) {
        SubscriptionDialog.Builder()
            .setDialogId(1)
            .setFeatures(*features)
            .setTopButton(
                resources.getString(R.string.three_months),
                threeMonthPrice, threeMonthText,
                "vipsubscription_monthly_3m"
            )
            .setMiddleButton(
                resources.getString(R.string.twelve_months),
                yearPrice, yearText,
                "vipsubscription_monthly_12m"
            )
            .setBottomButton(
                resources.getString(R.string.one_month),
                monthPrice, monthText,
                "premium_subscription"
            )
            .create()
            .show(activity)
            .setButtonsListener(SubscriptionChoiceListener(alert, activity, provider, packId, listener))
    }

    /**
     * Keeps the purchase context alive until the dialog reports which sku was picked.
     */
    private class SubscriptionChoiceListener(
        private val alert: AppPurchaseAlert,
        private val activity: Activity,
        private val provider: BillingProvider,
        private val packId: Int,
        private val listener: ComponentCallback?
    ) : SubscriptionDialog.SubscribeListener {
        override fun onSubscribe(sku: String, dialogId: Int) {
            // The dialog id becomes purchaseDialogId and lockedDialogId is null, so success from
            // this path is logged only under subscription_dialog_id.
            alert.launchPurchase(activity, provider, sku, packId, listener, dialogId, null)
        }
    }

    /**
     * Keeps only the currency part of a stored price by removing digits, runs of commas or dots,
     * and whitespace. For example, "US$ 7.99" becomes "US$" and "3$" becomes "$".
     */
    private fun cleanPriceText(s: String): String =
        s.replace("[0-9]".toRegex(), "")
            .replace("\\,+".toRegex(), "")
            .replace("\\.+".toRegex(), "")
            .replace("\\s+".toRegex(), "")

    private fun launchPurchase(
        activity: Activity,
        provider: BillingProvider,
        sku: String,
        packId: Int,
        listener: ComponentCallback?,
        purchaseDialogId: Int? = null,
        lockedDialogId: Int? = null
    ) {
        // Without a billing manager, the method returns and the listener is never called.
        val billingManager = provider.billingManager ?: return
        // Nothing is bought here. The purchase starts only in PurchaseInitCallback.onConnected.
        billingManager.setConnectionListener(
            PurchaseInitCallback(
                manager = billingManager,
                sku = sku,
                packId = packId,
                activity = activity,
                purchaseDialogId = purchaseDialogId,
                lockedDialogId = lockedDialogId,
                listener = listener
            )
        )
    }

    private fun showStyleAlert(
        activity: Activity,
        provider: BillingProvider,
        message: String,
        packId: Int,
        addWatermarkMenuItem: Boolean,
        listener: ComponentCallback?
    ): Job? {
        // For an activity that is not an AppCompatActivity, it returns null and shows nothing. The
        // launched coroutine is tied to the activity's lifecycle.
        val activityAppCompat = activity as? AppCompatActivity ?: return null

        return activityAppCompat.lifecycleScope.launch {
            showNewLockedDialog(activity, provider, message, packId, addWatermarkMenuItem, listener)
        }
    }

    /**
     * Offers three choices: a one-time purchase at the stored price, a subscription, or a rewarded
     * video. The positive button buys the pack sku with lockedDialogId 0. The neutral button opens
     * the subscription picker with packId 0. The negative button finishes the activity.
     */
    private suspend fun showDefaultLockedDialog(
        activity: Activity,
        provider: BillingProvider,
        message: String,
        packId: Int,
        listener: ComponentCallback?
    ) {
        val resources = activity.resources
        val pack = StudioLib.getPacksStore().getPack(packId)
        // Suspends while the price is read on IO, then resumes on the coroutine's dispatcher to
        // build the dialog.
        val price = getMonthPrice(activity, pack.sku)
        // Newlines in the resource are flattened so the video label sits on one line.
        val videoText = resources.getString(R.string.review_rewarded_video).replace("\n", " ")

        val dialog = BuyStyleDialog.newBuilder(packId)
            .setMessage(message)
            .setNeutralButton(
                resources.getString(R.string.subscription),
                resources.getString(R.string.subscription_trial_message)
            )
            .setPositiveButton(
                resources.getString(R.string.buy_style, price),
                resources.getString(R.string.unlock_it_forever)
            )
            .setNegativeButton(videoText, resources.getString(R.string.to_save_your_work_now))
            .setCustomBannerResId(R.drawable.buy_pack_banner)
            .build()

        dialog.setButtonsListener(object : BuyStyleDialog.ButtonsListener() {
            override fun onPositiveClick() {
                launchPurchase(
                    activity = activity,
                    provider = provider,
                    sku = pack.sku,
                    packId = packId,
                    listener = listener,
                    lockedDialogId = 0
                )
            }

            override fun onNeutralClick() {
                showPremiumSubscriptionDialog(activity, provider, 0, 0, listener)
            }

            override fun onNegativeClick() {
                ActivityTracker.finishActivity(activity)
            }
        })

        dialog.show(activity)
    }

    /**
     * Shows the newer style dialog with the stored price and an optional watermark choice. Each
     * choice is routed through the anonymous ButtonsListener.
     */
    private suspend fun showNewLockedDialog(
        activity: Activity,
        provider: BillingProvider,
        message: String,
        packId: Int,
        addWatermarkMenuItem: Boolean,
        listener: ComponentCallback?
    ) {
        val pack = StudioLib.getPacksStore().getPack(packId)
        val sku = pack.sku
        val price = getMonthPrice(activity, sku)
        // The watermark option is offered only when the caller asked for it and remote config
        // enables it. If either is false, the option is not offered.
        val useWatermark = addWatermarkMenuItem &&
                (StudioLib.getPacksConfig().getConfig(false) as AppRemoteConfig).isUseWatermark

        val dialog = NewBuyStyleDialog.createInstance(1, message, price, useWatermark, object : NewBuyStyleDialog.ButtonsListener {
            override fun onVideoSelected() {
                // Choosing the video finishes the activity without notifying the listener.
                ActivityTracker.finishActivity(activity)
            }

            override fun onThreeDaysSelected(dialogId: Int) {
                // Opens the subscription picker with packId 0, so a resulting purchase does not
                // carry this style's id.
                showPremiumSubscriptionDialog(activity, provider, 0, null, listener)
            }

            override fun onWatermarkSelected() {
                (listener as? CancelableCallback)?.onCancel()
            }
        })

        // The cast holds because showStyleAlert launches this coroutine only for an
        // AppCompatActivity. The class's simple name serves as the fragment tag.
        dialog.show((activity as AppCompatActivity).supportFragmentManager, NewBuyStyleDialog::class.java.simpleName)
    }

    /**
     * Links the billing connection to the purchase. It keeps both dialog ids only to hand them to
     * the PurchaseUpdateListener.
     */
    class PurchaseInitCallback(
        private val manager: BillingManager,
        private val sku: String,
        private val packId: Int,
        private val activity: Activity,
        private val purchaseDialogId: Int?,
        private val lockedDialogId: Int?,
        private val listener: ComponentCallback?
    ) : BillingManager.ConnectionListener {
        override fun onConnected() {
            val purchaseUpdatedListener = PurchaseUpdateListener(
                activity = activity,
                purchaseDialogId = purchaseDialogId,
                lockedDialogId = lockedDialogId,
                manager = manager,
                listener = listener
            )
            // The listener is registered before purchaseItemWithParams is called, so it is already
            // attached when the purchase begins. The trailing -1 is passed as given.
            manager.addPurchaseListener(purchaseUpdatedListener)
            manager.purchaseItemWithParams(sku, packId, -1)
        }

        /**
         * A disconnect neither retries nor notifies the caller's listener.
         */
        override fun onDisconnected() {}

        /**
         * Unregisters itself from the manager in both onStarted and onComplete.
         */
        class PurchaseUpdateListener(
            private val activity: Activity,
            private val purchaseDialogId: Int?,
            private val lockedDialogId: Int?,
            private val manager: BillingManager,
            private val listener: ComponentCallback?
        ) : BillingManager.PurchaseListener {

            override fun onStarted() {
                if (AppConstants.isProVersion) {
                    Logger.instance.log("::::onPurchaseError")
                }
                manager.removePurchaseListener(this)
            }

            override fun onComplete(purchasedSkuList: List<String>, isPurchased: Boolean) {
                if (AppConstants.isProVersion) {
                    Logger.instance.log("::::onPurchaseUpdated")
                }

                // Only a purchased result with at least one sku continues. Otherwise the listener
                // just unregisters and the caller's callback is not invoked.
                if (isPurchased && purchasedSkuList.isNotEmpty()) {
                    // Only the first sku is checked. When it is a known pack name, packs reload,
                    // the activity refreshes and subscription_dialog_id is logged.
                    if (StudioLib.getPacksStore().containsPackName(purchasedSkuList[0])) {
                        StudioLib.getPacksStore().reloadPacks()
                        ActivityTracker.refreshActivity(activity as ComponentActivity)
                        purchaseDialogId?.let {
                            StudioLib.logEventMap("Purchase", mapOf("subscription_dialog_id" to it.toString()))
                        }
                    }
                    // Logged for any successful purchase that carried a locked dialog id, whether
                    // or not the sku matched a pack.
                    lockedDialogId?.let {
                        StudioLib.logEventMap("Purchase", mapOf("locked_item_dialog_id" to it.toString()))
                    }

                    // Both the close button and cancelling the dialog call onProceed, so the
                    // caller resumes either way.
                    val message = activity.resources.getString(R.string.thanks_for_purchase, "Posters")
                    val simpleDialog = SimpleDialog.newBuilder()
                        .setMessage(message)
                        .setPositiveText(R.string.close)
                        .build()
                    simpleDialog.setButtonsListener(ThanksDialogListener(listener))
                    simpleDialog.setOnCancelListener { listener?.onProceed() }
                    simpleDialog.show(activity)
                }

                manager.removePurchaseListener(this)
            }

            /**
             * Resumes the caller's flow when the thank-you dialog's positive button is pressed.
             */
            class ThanksDialogListener(private val listener: ComponentCallback?) : SimpleDialog.ButtonsListener() {
                override fun onPositive() {
                    listener?.onProceed()
                }
            }
        }
    }

    companion object
}
