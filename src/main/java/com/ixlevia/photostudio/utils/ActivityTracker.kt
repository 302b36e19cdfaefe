package com.ixlevia.photostudio.utils

import android.app.Application
import android.content.Context
import android.view.View
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import app.miniature.ListItemViewHolder
import com.ixlevia.photostudio.ads.AbstractAdNetwork
import com.ixlevia.photostudio.ads.AdState
import com.ixlevia.posters.utils.ads.AdLoadedListener

/**
 * The screens' way to the ads: every call goes to the network App picked from the registry
 * (setAdNetwork). The bottom banner follows the screens (shown on resume while ads may load,
 * hidden on pause), banners in other layouts follow their fragments, native ad rows go through the
 * network's holders, and the interstitial and rewarded video are loaded and shown on request.
 */
object ActivityTracker {
    private var network: AbstractAdNetwork? = null
    private var bannerShown = false
    private var rewardedTarget: AbstractAdNetwork.RewardedAdListener<Any>? = null
    private var loadedListener: AdLoadedListener? = null
    private val idleState = MutableLiveData<AdState>(AdState.Shown)

    /** True while the user waits for a rewarded video (it is shown as soon as it loads). */
    @JvmStatic
    var isRewardPending = false

    /** Hands the rewarded video's events to the registered screen, and tells when one loaded. */
    private val rewardedForwarder = object : AbstractAdNetwork.RewardedAdListener<Any> {
        override fun onRewardedAdLoaded() {
            rewardedTarget?.onRewardedAdLoaded()
            loadedListener?.onAdLoaded()
        }
        override fun onRewardedAdFailedToShow(errorCode: Int) { rewardedTarget?.onRewardedAdFailedToShow(errorCode) }
        override fun onRewardedAdOpened() { rewardedTarget?.onRewardedAdOpened() }
        override fun onRewardedAdClosed() { rewardedTarget?.onRewardedAdClosed() }
        override fun onUserEarnedReward(item: Any?) { rewardedTarget?.onUserEarnedReward(item) }
    }

    @JvmStatic
    fun isAdNetworkSupported(networkClass: Class<*>): Boolean = AbstractAdNetwork::class.java.isAssignableFrom(networkClass)

    @JvmStatic
    fun setAdNetwork(adNetwork: AbstractAdNetwork) {
        network = adNetwork
    }

    @JvmStatic
    fun init(application: Application) {
        network?.onApplicationCreate(application)
    }

    /** The rewarded video's state: loaded, shown, reward earned or failed. */
    @JvmStatic
    val rewardedAdState: LiveData<AdState>
        get() = network?.getState() ?: idleState

    /** Ads are shown only to users who may see them, once the network is ready. */
    @JvmStatic
    fun isAdsAvailable(): Boolean = network?.let { it.canLoadAds() && it.shouldShowAds() } == true

    @JvmStatic fun isAdsEnabled() = isAdsAvailable()
    @JvmStatic fun shouldShowAds() = isAdsAvailable()
    @JvmStatic fun canShowNativeAd() = isAdsAvailable()

    @JvmStatic
    fun isConsentRequired(): Boolean = network?.isRestrictedCountry == true

    @JvmStatic
    fun setupConsentButton(activity: ComponentActivity, button: View) {
        network?.onConsentUpdated(activity, button)
    }

    /** Asks for consent where it is needed and starts loading ads. */
    @JvmStatic
    fun init(activity: ComponentActivity) {
        network?.preloadAds(activity)
    }

    // The screen's lifecycle reaches the network (pausing and resuming its placements).

    @JvmStatic
    fun onResume(activity: ComponentActivity) {
        network?.registerKeyboardListener(activity)
    }

    @JvmStatic
    fun onPause(activity: ComponentActivity) {
        network?.unregisterKeyboardListener(activity)
    }

    @JvmStatic fun resume(activity: ComponentActivity) = onResume(activity)
    @JvmStatic fun pause(activity: ComponentActivity) = onPause(activity)
    @JvmStatic fun onActivityResumed(activity: ComponentActivity) = onResume(activity)
    @JvmStatic fun onActivityPaused(activity: ComponentActivity) = onPause(activity)
    @JvmStatic fun notifyActivityResumed(activity: ComponentActivity) = onResume(activity)
    @JvmStatic fun notifyActivityPaused(activity: ComponentActivity) = onPause(activity)

    @JvmStatic
    fun release(activity: ComponentActivity) {
        network?.removePendingActivity(activity)
    }

    // The bottom banner of a screen.

    /** Shows the banner at the bottom of the screen while ads may be shown, else hides it. */
    @JvmStatic
    fun attach(activity: ComponentActivity) {
        if (isAdsAvailable()) {
            network?.onActivityCreate(activity)
            bannerShown = true
        } else {
            detach(activity)
        }
    }

    @JvmStatic
    fun detach(activity: ComponentActivity) {
        network?.onActivityCreated(activity)
        bannerShown = false
    }

    /** After a purchase or an ads change: the banner of a resumed screen is shown or hidden anew. */
    @JvmStatic
    fun refresh(activity: ComponentActivity) {
        if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) attach(activity) else detach(activity)
    }

    @JvmStatic fun isBannerShown() = bannerShown
    @JvmStatic fun start(activity: ComponentActivity) = attach(activity)
    @JvmStatic fun stop(activity: ComponentActivity) = detach(activity)
    @JvmStatic fun startTracking(activity: ComponentActivity) = attach(activity)
    @JvmStatic fun stopTracking(activity: ComponentActivity) = detach(activity)
    @JvmStatic fun showBanner(activity: ComponentActivity) = attach(activity)
    @JvmStatic fun animatePromoBadge(activity: ComponentActivity) = attach(activity)
    @JvmStatic fun clearPromoBadge(activity: ComponentActivity) = detach(activity)
    @JvmStatic fun onStylesShown(activity: ComponentActivity) = attach(activity)
    @JvmStatic fun onStylesHidden(activity: ComponentActivity) = detach(activity)
    @JvmStatic fun resumeInLandscape(activity: ComponentActivity) = attach(activity)
    @JvmStatic fun pauseInLandscape(activity: ComponentActivity) = detach(activity)
    @JvmStatic fun clear(activity: ComponentActivity) = detach(activity)
    @JvmStatic fun updateBanner(activity: ComponentActivity) = refresh(activity)
    @JvmStatic fun refreshActivity(activity: ComponentActivity) = refresh(activity)
    @JvmStatic fun showPaywall(activity: ComponentActivity) = refresh(activity)
    @JvmStatic fun showUpgradeDialog(activity: ComponentActivity) = refresh(activity)
    @JvmStatic fun showPremiumPromo(activity: ComponentActivity) = refresh(activity)

    /** While the keyboard is open the banner steps aside. */
    @JvmStatic
    fun setAdsState(keyboardShown: Boolean) {
        network?.setShown(keyboardShown)
    }

    // A banner in a layout of its own (layoutId inside rootView, or inside the activity).

    @JvmStatic
    fun showAdBanner(activity: ComponentActivity, rootView: View?, layoutId: Int) {
        if (isAdsAvailable()) network?.onViewInflated(activity, rootView, layoutId)
    }

    @JvmStatic
    fun hideAdBanner(activity: ComponentActivity, rootView: View?, layoutId: Int) {
        network?.onViewCreated(activity, rootView, layoutId)
    }

    @JvmStatic fun resume(activity: ComponentActivity, rootView: View?, layoutId: Int) = showAdBanner(activity, rootView, layoutId)
    @JvmStatic fun pause(activity: ComponentActivity, rootView: View?, layoutId: Int) = hideAdBanner(activity, rootView, layoutId)
    @JvmStatic fun removeAdLayout(activity: ComponentActivity, rootView: View?, layoutId: Int) = hideAdBanner(activity, rootView, layoutId)
    @JvmStatic fun hideAdLayout(activity: ComponentActivity, rootView: View?, layoutId: Int) = hideAdBanner(activity, rootView, layoutId)

    // Native ad rows.

    @JvmStatic
    fun createAdHolder(context: Context): ListItemViewHolder<Any?>? = network?.createDefaultAdLoader(context)

    @JvmStatic
    fun createRecyclerViewAdHolder(context: Context, adLocation: Int): ListItemViewHolder<Any?> =
        network!!.createAdLoader(context, adLocation)!!

    @JvmStatic
    fun createAdViewHolder(context: Context, adLocation: Int, orientation: AbstractAdNetwork.AdOrientation): ListItemViewHolder<Any?> =
        network!!.createOrientedAdLoader(context, adLocation, orientation)!!

    @JvmStatic
    fun bindAdHolder(holder: RecyclerView.ViewHolder, ad: Any?) {
        network?.bindNativeAd(holder, ad)
    }

    @JvmStatic
    fun clearAd(holder: RecyclerView.ViewHolder) {
        network?.bindViewHolder(holder)
    }

    @JvmStatic fun destroyAdHolder(holder: RecyclerView.ViewHolder) = clearAd(holder)
    @JvmStatic fun releaseAdHolder(holder: RecyclerView.ViewHolder) = clearAd(holder)

    @JvmStatic
    fun loadNativeAd(activity: ComponentActivity, adLocation: Int, listener: AbstractAdNetwork.NativeAdListener?) {
        network?.loadNativeAd(activity, adLocation, 1, listener)
    }

    // The interstitial.

    @JvmStatic
    fun loadInterstitial(activity: ComponentActivity) {
        network?.onContextInit(activity)
    }

    @JvmStatic
    fun showInterstitial(activity: ComponentActivity) {
        network?.onActivityDestroy(activity)
    }

    @JvmStatic fun showAd(activity: ComponentActivity) = showInterstitial(activity)

    // The rewarded video.

    /** The screen (a RewardedAdListener) hears about the rewarded video from now on. */
    @JvmStatic
    fun registerActivity(activity: ComponentActivity) {
        @Suppress("UNCHECKED_CAST")
        rewardedTarget = activity as? AbstractAdNetwork.RewardedAdListener<Any>
        network?.setRewardedListener(rewardedForwarder)
    }

    @JvmStatic
    fun unregister(activity: ComponentActivity) {
        if (rewardedTarget === activity) rewardedTarget = null
        loadedListener = null
    }

    @JvmStatic fun register(activity: ComponentActivity) = registerActivity(activity)
    @JvmStatic fun initRewardedAd(activity: ComponentActivity) = registerActivity(activity)

    @JvmStatic
    fun setAdListener(listener: AbstractAdNetwork.AdVisibilityListener?) {
        network?.setVisibilityListener(listener)
    }

    @JvmStatic
    fun setRewardedAdListener(listener: AdLoadedListener?) {
        loadedListener = listener
    }

    @JvmStatic
    fun load(activity: ComponentActivity) {
        network?.onContextDestroy(activity)
    }

    @JvmStatic fun loadRewardedAd(activity: ComponentActivity) = load(activity)

    @JvmStatic
    fun showReward(activity: ComponentActivity) {
        network?.onContextAttach(activity)
    }

    /** The user chose to watch a video to save: it is shown now, or as soon as it has loaded. */
    @JvmStatic
    fun finishActivity(activity: android.app.Activity) {
        isRewardPending = true
        (activity as? ComponentActivity)?.let { showReward(it) }
    }

    /** The screen's ads are let go: loading stops and no listener is kept. */
    @JvmStatic
    fun destroyAds(activity: ComponentActivity) {
        network?.onAdsPrepare(activity)
        unregister(activity)
    }

    @JvmStatic fun isWaitingForRewardedAd() = isRewardPending
    @JvmStatic fun setWaitingForRewardedAd(waiting: Boolean) {
        isRewardPending = waiting
    }

    /** A new editor session: no reward is awaited yet. */
    @JvmStatic
    fun track() {
        isRewardPending = false
    }
}

/** The same facade under the names some screens use. */
typealias AdUtils = ActivityTracker
typealias AdsHelper = ActivityTracker
typealias AdsManager = ActivityTracker
