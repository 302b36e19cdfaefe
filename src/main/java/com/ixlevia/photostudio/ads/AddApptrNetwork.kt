/*
 * Connects the app's ad abstraction to AATKit: application creation starts a background job that
 * initializes the SDK, creates banner, fullscreen, two native and one rewarded placement,
 * registers native slots and attaches native listeners, then sets the initialized flag. Entry
 * points either return early until that flag is set or join preloadJob before touching placements.
 * The banner view is moved into a host layout when a view is inflated and detached on teardown,
 * while fullscreen and rewarded placements auto-reload only while resumed and listening. Native
 * ads are cached per ad location in slots whose observers wake waiting list items, and consent
 * goes through a Google CMP only for restricted countries.
 */
package com.ixlevia.photostudio.ads

import android.app.Application
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.activity.ComponentActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import com.intentsoftware.addapptr.AATKit
import com.intentsoftware.addapptr.AATKitConfiguration
import com.intentsoftware.addapptr.AATKitReward
import com.intentsoftware.addapptr.AATKitRuntimeConfiguration
import com.intentsoftware.addapptr.BannerPlacementSize
import com.intentsoftware.addapptr.FullscreenPlacement
import com.intentsoftware.addapptr.FullscreenPlacementListener
import com.intentsoftware.addapptr.ManagedConsent
import com.intentsoftware.addapptr.NativeAdPlacement
import com.intentsoftware.addapptr.NativePlacementListener
import com.intentsoftware.addapptr.Placement
import com.intentsoftware.addapptr.RewardedVideoPlacement
import com.intentsoftware.addapptr.RewardedVideoPlacementListener
import com.intentsoftware.addapptr.StickyBannerPlacement
import com.intentsoftware.addapptr.ad.NativeAdData
import com.intentsoftware.addapptr.consent.CMPGoogle
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.activity.InterstitialAdActivity
import app.miniature.ListItemViewHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import logging.Logger
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The same instance is passed to ManagedConsent as its delegate and added to the ad layout as its
 * layout-change listener.
 */
class AddApptrNetwork : AbstractAdNetwork(), ManagedConsent.ManagedConsentDelegate, View.OnLayoutChangeListener {
    private var stickyBannerPlacement: StickyBannerPlacement? = null
    private var fullscreenPlacement: FullscreenPlacement? = null
    private var nativePackagePlacement: NativeAdPlacement? = null
    private var nativeAddonsPlacement: NativeAdPlacement? = null
    private var rewardedVideoPlacement: RewardedVideoPlacement? = null

    /**
     * Stored with the type argument cast away so reward callbacks can be invoked without knowing
     * the listener's type.
     */
    private var rewardedAdListener: RewardedAdListener<Any>? = null
    private var visibilityListener: AdVisibilityListener? = null

    /**
     * Set by onViewInflated and cleared by onViewCreated; managedConsentNeedsUserInterface shows
     * consent directly only while this is non-null.
     */
    private var activity: ComponentActivity? = null
    private var adLayout: ViewGroup? = null
    private var managedConsent: ManagedConsent? = null
    /**
     * Holds a consent request that arrived while activity was null; onViewInflated shows it once
     * and clears it.
     */
    private var pendingConsent: ManagedConsent? = null
    /**
     * The initialization job; callers join it so they run after placements exist, and while it is
     * still null the safe call skips the join.
     */
    private var preloadJob: Job? = null

    /**
     * Becomes true only at the end of preloadJob, which runs on an IO thread while main-thread
     * callers read it.
     */
    private val initialized = AtomicBoolean(false)
    /**
     * Set when preloadAds first starts the consent check; afterwards setDismissListener calls
     * clearDismissListener as soon as a listener is set.
     */
    private val consentRequested = AtomicBoolean(false)

    /**
     * Mirrors the last onHaveAd or onNoAd of the fullscreen listener, and onActivityDestroy resets
     * it after showing.
     */
    private var fullscreenReady = false
    /**
     * Both listening flags become true once the matching setup method attaches a listener; resume
     * and pause start and stop auto-reload only for placements flagged here.
     */
    private var fullscreenListening = false
    private var rewardedListening = false

    private var loading = false
    /**
     * Set by registerKeyboardListener and cleared by unregisterKeyboardListener; the setup methods
     * start auto-reload immediately only when this is true, otherwise the next resume does it.
     */
    private var resumed = false

    /**
     * Keeps the placement next to the cache entry so preloadNative and refreshNativeAd can reload
     * or count ad space for that slot.
     */
    private class NativeAdSlot(
        val placement: NativeAdPlacement?
    ) : CachedAd()

    companion object {}

    override fun onApplicationCreate(application: Application) {
        Logger.log("Initialization")
        // Order matters: slots capture the placement references, so createPlacements must run
        // before registerAdSlots or the slots would hold null placements.
        preloadJob = ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
            AATKit.init(AATKitConfiguration(application))

            createPlacements()
            registerAdSlots()
            setupNativeListeners()

            // Set last, so the early-return checks elsewhere pass only after every placement, slot
            // and listener exists.
            initialized.set(true)
            Logger.log("Initialization complete")
        }
    }

    override fun onActivityCreated(activity: ComponentActivity) {
        // Runs the teardown path for bottom_ad_layout, which stops the banner and hides that
        // layout.
        onViewCreated(activity, null, R.id.bottom_ad_layout)
    }

    override fun onActivityCreate(activity: ComponentActivity) {
        activity.lifecycleScope.launch {
            // Waits for initialization so the banner placement view exists when onViewInflated
            // attaches it.
            preloadJob?.join()
            onViewInflated(activity, null, R.id.bottom_ad_layout)
        }
    }

    /**
     * With a fullscreen ad reported ready, it is shown and both flags are cleared, so a later
     * setupFullscreen restarts auto-reload; otherwise InterstitialAdActivity is started and
     * setupFullscreen begins loading for the next call.
     */
    override fun onActivityDestroy(activity: ComponentActivity) {
        if (fullscreenReady) {
            fullscreenPlacement?.show()
            fullscreenListening = false
            fullscreenReady = false
        } else {
            activity.startActivity(Intent(activity, InterstitialAdActivity::class.java))
            setupFullscreen()
        }
    }

    /**
     * Shows the rewarded video and reports Clicked plus the opened callback; before initialization
     * the call does nothing.
     */
    override fun onContextAttach(context: Context) {
        if (!initialized.get()) {
            return
        }

        rewardedVideoPlacement?.apply {
            show()
            postState(AdState.Clicked)
            rewardedAdListener?.onRewardedAdOpened()
        }
    }

    /**
     * Before initialization, setup is deferred only for an activity context whose preloadJob is
     * still running; in any other case the call is dropped.
     */
    override fun onContextInit(context: Context) {
        if (!initialized.get()) {
            if (context is ComponentActivity) {
                if (preloadJob?.isActive == true) {
                    context.lifecycleScope.launch {
                        preloadJob?.join()
                        setupFullscreen()
                    }
                }
            }

            return
        }

        setupFullscreen()
    }

    /**
     * Same deferral rule as onContextInit, but for the rewarded placement.
     */
    override fun onContextDestroy(context: Context) {
        if (!initialized.get()) {
            if (context is ComponentActivity) {
                if (preloadJob?.isActive == true) {
                    context.lifecycleScope.launch {
                        preloadJob?.join()
                        setupRewardedVideo()
                    }
                }
            }

            return
        }

        setupRewardedVideo()
    }

    override fun setRewardedListener(listener: RewardedAdListener<*>?) {
        @Suppress("UNCHECKED_CAST")
        rewardedAdListener = listener as RewardedAdListener<Any>?
    }

    override fun setVisibilityListener(listener: AdVisibilityListener?) {
        visibilityListener = listener
    }

    /**
     * Once consent has been requested, the listener stored by the superclass is passed straight to
     * clearDismissListener.
     */
    override fun setDismissListener(listener: DismissListener?) {
        super.setDismissListener(listener)

        if (consentRequested.get()) {
            clearDismissListener()
        }
    }

    override fun onViewInflated(activity: ComponentActivity, rootView: View?, layoutId: Int) {
        // Looks the layout up in rootView when given, else in the activity; a missing or
        // non-ViewGroup result returns before any state changes.
        val view = if (rootView == null) {
            activity.findViewById<View>(layoutId)
        } else {
            rootView.findViewById<View>(layoutId)
        }

        if (view !is ViewGroup) {
            return
        }

        // For the top layout the toolbar is hidden, and onViewCreated makes it visible again.
        if (layoutId == R.id.top_ad_layout) {
            activity.findViewById<View>(R.id.toolbar)?.visibility = View.GONE
        }

        this.activity = activity
        // Pending consent is flushed here because this is the first point where an activity is
        // known again.
        pendingConsent?.let {
            pendingConsent = null
            it.showIfNeeded(activity)
        }
        adLayout = view
        // The layout is made VISIBLE when isShown is false and GONE when it is true.
        view.visibility = if (!isShown) {
            View.VISIBLE
        } else {
            View.GONE
        }

        view.addOnLayoutChangeListener(this)

        activity.lifecycleScope.launch {
            preloadJob?.join()

            // A view can have only one parent, so the shared banner view is detached from any
            // previous host before being added here; the adView id lets onViewCreated find it
            // again.
            stickyBannerPlacement?.placementView?.let { adView ->
                if (adView.parent != null) {
                    (adView.parent as ViewGroup).removeView(adView)
                }

                adView.id = R.id.adView

                view.addView(adView, RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ))

                // Started only after attaching; onViewCreated stops it and drops the listener.
                stickyBannerPlacement!!.startAutoReload()
            }
        }
    }

    /**
     * Reverses onViewInflated: activity and adLayout are cleared before the lookup, so later
     * consent requests are queued even when the layout is not found.
     */
    override fun onViewCreated(activity: ComponentActivity, rootView: View?, layoutId: Int) {
        stickyBannerPlacement?.apply {
            setListener(null)
            stopAutoReload()
        }

        this.activity = null
        adLayout = null

        val view: ViewGroup? = if (rootView == null) {
            activity.findViewById<ViewGroup>(layoutId)
        } else {
            rootView.findViewById<ViewGroup>(layoutId)
        }

        if (view == null) {
            return
        }

        view.visibility = View.GONE

        if (layoutId == R.id.top_ad_layout) {
            activity.findViewById<View>(R.id.toolbar)?.visibility = View.VISIBLE
        }

        // destroy is called only when the found view is a Google AdView; other views stay until
        // removeAllViews.
        val adView = view.findViewById<View>(R.id.adView)
        if (adView is AdView) {
            adView.destroy()
        }

        // Children are removed only when canLoadAds is false; otherwise the banner stays until
        // onViewInflated moves it.
        if (!canLoadAds()) {
            view.removeAllViews()
        }

        view.removeOnLayoutChangeListener(this)
    }

    override fun onLoadingChanged(isLoading: Boolean) {
        loading = isLoading
    }

    /**
     * Only unbinds native holders; binding happens in bindNativeAd.
     */
    override fun bindViewHolder(viewHolder: RecyclerView.ViewHolder) {
        if (viewHolder is NativeAdViewHolder) {
            viewHolder.unbind()
        }
    }

    override fun createDefaultAdLoader(context: Context): ListItemViewHolder<Any?> {
        return createAdLoader(context, 0)
    }

    override fun createAdLoader(context: Context, adLocation: Int): ListItemViewHolder<Any?> {
        return createOrientedAdLoader(context, adLocation, AdOrientation.HORIZONTAL)
    }

    /**
     * adOrientation is not used. Locations 0 and 2 get full-width, wrap-height params, so
     * createDefaultAdLoader, which passes 0 and HORIZONTAL, yields a full-width item.
     */
    override fun createOrientedAdLoader(context: Context, adLocation: Int, adOrientation: AdOrientation): ListItemViewHolder<Any?> {
        val emptyView = createEmptyNativeView(context)!!

        if (adLocation == 0 || adLocation == 2) {
            emptyView.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        return NativeAdViewHolder(emptyView, adLocation)
    }

    /**
     * A location with a slot binds only when that slot reports isAvailable; a location without one
     * requests a load with count 1, and success re-enters this method. The item context must be a
     * ComponentActivity or the cast throws.
     */
    override fun bindNativeAd(holder: RecyclerView.ViewHolder, data: Any?) {
        if (holder is NativeAdViewHolder) {
            val adLocation = holder.adLocation
            val cachedAd = getAdSlot(adLocation)

            if (cachedAd != null) {
                if (cachedAd.isAvailable) {
                    holder.bind(data)
                }
            } else {
                loadNativeAd(holder.itemView.context as ComponentActivity, adLocation, 1, object : NativeAdListener {
                    override fun onNativeAdLoaded(data: Any?) {
                        bindNativeAd(holder, data)
                    }

                    override fun onNativeAdFailedToLoad() {}
                })
            }
        }
    }

    /**
     * adsCount is not used; the slot itself decides what is loaded.
     */
    override fun loadNativeAd(activity: ComponentActivity, adLocation: Int, adsCount: Int, adListener: NativeAdListener?) {
        activity.lifecycleScope.launch {
            preloadJob?.join()
            preloadNative(activity, adLocation, adListener)
        }
    }

    /**
     * Pause path: stops auto-reload only for listening placements and tells AATKit the activity
     * paused; before initialization it returns without touching resumed.
     */
    override fun unregisterKeyboardListener(activity: ComponentActivity) {
        if (!initialized.get()) {
            return
        }

        if (fullscreenListening) {
            fullscreenPlacement?.stopAutoReload()
        }
        if (rewardedListening) {
            rewardedVideoPlacement?.stopAutoReload()
        }

        AATKit.onActivityPause(activity)
        super.unregisterKeyboardListener(activity)
        resumed = false
    }

    override fun registerKeyboardListener(activity: ComponentActivity) {
        if (!initialized.get()) {
            return
        }

        // resumed is set before auto-reload starts, so setup calls made during this method see the
        // resumed state.
        resumed = true
        AATKit.onActivityResume(activity)

        if (fullscreenListening) {
            fullscreenPlacement?.startAutoReload()
        }
        if (rewardedListening) {
            rewardedVideoPlacement?.startAutoReload()
        }

        super.registerKeyboardListener(activity)
    }

    /**
     * Drops both listeners, so rewarded and visibility callbacks reach no one until new listeners
     * are set.
     */
    override fun onAdsPrepare(context: Context) {
        loading = false
        visibilityListener = null
        rewardedAdListener = null
    }

    /**
     * A new listener per setupRewardedVideo call, so earned and pendingResume start false. Reward
     * and resume may arrive in either order, and finishRewardInternal runs once both arrived or
     * after the timeout.
     */
    private fun createRewardedVideoListener() = object : RewardedVideoPlacementListener {

        private var earned = false
        private var pendingResume = false

        // Reports whether the reward was earned, then the close callback, then marks loading as
        // finished.
        private fun finishRewardInternal() {
            postState(AdState.RewardEarned(earned))
            rewardedAdListener?.onRewardedAdClosed()
            onLoadingChanged(false)
        }

        override fun onUserEarnedIncentive(placement: Placement, reward: AATKitReward?) {
            Logger.log("rewardedVideo: rewarded")
            earned = true

            rewardedAdListener?.onUserEarnedReward(reward)
            // Resume came first: for example resume at 0 ms and reward at 200 ms finish here with
            // earned true, the waiter stops, its join returns within the timeout and the resume
            // coroutine finishes nothing further.
            if (pendingResume) {
                pendingResume = false
                finishRewardInternal()
            }
        }

        override fun onPauseForAd(placement: Placement) {
            Logger.log("rewardedVideo: onPauseForAd")
        }

        override fun onResumeAfterAd(placement: Placement) {
            pendingResume = true
            Logger.log("rewardedVideo: onResumeAfterAd")

            // A fresh MainScope per resume, so the finish step runs on the main thread.
            MainScope().launch {
                if (earned) {
                    finishRewardInternal()
                } else {
                    val waiter = launch(Dispatchers.Default) {
                        // busy-waits until the reward arrives or the job is cancelled
                        while (isActive && !earned) {
                        }
                    }
                    // Waits at most 500 ms for the reward; a null result means no reward arrived,
                    // and the finish reports earned as false.
                    val result = withTimeoutOrNull(500) {
                        waiter.join()
                    }
                    if (result == null) {
                        // timed out: cancel the waiting job
                        waiter.cancel()
                        finishRewardInternal()
                    }
                }
            }
        }

        // Posts ErrorState(0) then Shown, reports failure code 0 and marks loading as finished.
        override fun onNoAd(placement: Placement) {
            Logger.log("rewardedVideo: onNoAd")

            postState(AdState.ErrorState(0))
            postState(AdState.Shown)

            rewardedAdListener?.onRewardedAdFailedToShow(0)
            onLoadingChanged(false)
        }

        override fun onHaveAd(placement: Placement) {
            Logger.log("rewardedVideo: onAdLoaded")

            rewardedAdListener?.onRewardedAdLoaded()
            postState(AdState.Closed)
        }
    }

    /**
     * Ads are reported as wanted only after initialization completed.
     */
    override fun shouldShowAds() = initialized.get()

    /**
     * Mirrors the loading flag that onLoadingChanged and the rewarded callbacks maintain.
     */
    override val isAdEnabled: Boolean
        get() = loading

    /**
     * data must be a ConstraintLayout or the cast throws; a click opens consent editing, which
     * does nothing while managedConsent is null.
     */
    override fun onConsentUpdated(activity: ComponentActivity, data: Any) {
        (data as ConstraintLayout).setOnClickListener {
            onConsentClick(activity, it)
        }
    }

    /**
     * Does nothing while no layout is attached.
     */
    override fun onKeyboardVisibilityChanged(isKeyboardShown: Boolean) {
        adLayout?.visibility = if (isKeyboardShown) View.GONE else View.VISIBLE
    }

    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int,
                                oldRight: Int, oldBottom: Int) {
        // Only vertical changes report height: bottom moving from 1000 to 1050 triggers
        // notifyContentHeight with the view's new height, a width-only change does not.
        if (bottom != oldBottom || top != oldTop) {
            val context = v.context
            notifyContentHeight(context, v.height)
        }
    }

    override fun preloadAds(activity: ComponentActivity) {
        // managedConsent stays null outside restricted countries, so each call there repeats the
        // check and clears the dismiss listener again.
        if (managedConsent == null || !consentRequested.get()) {
            consentRequested.set(true)

            activity.lifecycleScope.launch {
                preloadJob?.join()
                Logger.log("checkConsent")

                if (!isRestrictedCountry) {
                    clearDismissListener()
                } else {
                    // CMP creation and SDK reconfiguration run on IO; ALWAYS lets the consent call
                    // back into this instance, which shows UI through
                    // managedConsentNeedsUserInterface.
                    withContext(Dispatchers.IO) {
                        val cmpGoogle = CMPGoogle(activity)
                        val config = AATKitRuntimeConfiguration()

                        managedConsent = ManagedConsent(
                            cmpGoogle, activity, this@AddApptrNetwork, ManagedConsent.ShowIfNeededSetting.ALWAYS)

                        config.setConsent(managedConsent!!)
                        AATKit.reconfigure(config)
                    }
                }
            }
        }
    }

    /**
     * Each CMP outcome, failure or finish, ends by calling clearDismissListener.
     */
    override fun managedConsentCMPFailedToLoad(consent: ManagedConsent, error: String?) {
        clearDismissListener()
    }

    override fun managedConsentNeedsUserInterface(consent: ManagedConsent) {
        // This needs activity, which onViewInflated sets and onViewCreated clears. If it arrives
        // while no layout is attached, the consent is shown once onViewInflated runs.
        val current = activity
        if (current == null) {
            pendingConsent = consent
            return
        }
        consent.showIfNeeded(current)
    }

    override fun managedConsentCMPFinished(state: ManagedConsent.ManagedConsentState) {
        clearDismissListener()
    }

    override fun managedConsentCMPFailedToShow(consent: ManagedConsent, error: String?) {
        clearDismissListener()
    }

    /**
     * Only tracks readiness; showing happens in onActivityDestroy.
     */
    private fun createFullscreenListener() = object : FullscreenPlacementListener {
        override fun onHaveAd(placement: Placement) {
            fullscreenReady = true
        }

        override fun onNoAd(placement: Placement) {
            fullscreenReady = false
        }

        override fun onPauseForAd(placement: Placement) { }

        override fun onResumeAfterAd(placement: Placement) { }
    }

    /**
     * One instance serves both native placements, and getPlacementIndex maps each placement back
     * to its slot key.
     */
    private fun createNativeAdListener() = object : NativePlacementListener {
        override fun onHaveAd(placement: Placement) {
            val placement = placement as? NativeAdPlacement ?: return

            val adLocation = getPlacementIndex(placement)
            val cachedAd = getAdSlot(adLocation)

            // Storing the ad and posting the slot wakes observers waiting in preloadNative;
            // without a slot the ad space is counted and the ad is handed on directly.
            if (cachedAd != null) {
                Logger.log("preloadNative adLocation $adLocation: success")

                cachedAd.ad = placement.nativeAd
                cachedAd.isLoading = false
                cachedAd.loadedAt = System.currentTimeMillis()

                cachedAd.observers.value = cachedAd
            } else {
                placement.countAdSpace()
                notifyNativeAdLoaded(placement.nativeAd)
            }
        }

        // Marks the slot consumed so observers report failure and the next refreshNativeAd reloads
        // it.
        override fun onNoAd(placement: Placement) {
            val placement = placement as? NativeAdPlacement ?: return

            val adLocation = getPlacementIndex(placement)
            val cachedAd = getAdSlot(adLocation)

            if (cachedAd != null) {
                cachedAd.isConsumed = true
                cachedAd.isLoading = false

                cachedAd.observers.value = cachedAd
            }
        }

        override fun onPauseForAd(placement: Placement) {}
        override fun onResumeAfterAd(placement: Placement) {}
    }

    private fun createPlacements() {
        // The banner uses the fixed 320x53 size.
        stickyBannerPlacement = AATKit.createStickyBannerPlacement("Banner", BannerPlacementSize.Banner320x53)
        fullscreenPlacement = AATKit.createFullscreenPlacement("Fullscreen")
        nativePackagePlacement = AATKit.createNativeAdPlacement("NativePackage", false)
        nativeAddonsPlacement = AATKit.createNativeAdPlacement("NativeAddons", false)
        rewardedVideoPlacement = AATKit.createRewardedVideoPlacement("RewardedVideo")
    }

    /**
     * Auto-reload starts only on the first setup while resumed; the flag is set regardless, so a
     * later resume starts it. The listener is replaced on every call.
     */
    private fun setupFullscreen() {
        if (resumed && !fullscreenListening) {
            fullscreenPlacement?.startAutoReload()
        }

        fullscreenListening = true
        fullscreenPlacement?.setListener(createFullscreenListener())
    }

    /**
     * An existing ad is reported as loaded at once without attaching a listener; otherwise the
     * first setup while resumed posts Loaded and starts auto-reload.
     */
    private fun setupRewardedVideo() {
        rewardedVideoPlacement?.apply {
            if (!hasAd()) {
                if (resumed && !rewardedListening) {
                    postState(AdState.Loaded)
                    startAutoReload()
                }
                rewardedListening = true
                setListener(createRewardedVideoListener())
            } else {
                Logger.log("rewardedVideo: onAdLoaded")

                postState(AdState.Closed)
                rewardedAdListener?.onRewardedAdLoaded()
            }
        }
    }

    private fun setupNativeListeners() {
        val listener = createNativeAdListener()

        nativePackagePlacement?.setListener(listener)
        nativeAddonsPlacement?.setListener(listener)
    }

    /**
     * refreshNativeAd runs first and may start a reload that sets isLoading. Then a consumed slot
     * reports failure, an idle slot counts ad space and delivers its ad, and a loading slot is
     * observed for the activity's lifetime.
     */
    private fun preloadNative(activity: ComponentActivity, adLocation: Int, adListener: NativeAdListener?) {
        val cachedAd = getAdSlot(adLocation) as? NativeAdSlot
        cachedAd?.apply {
            refreshNativeAd(activity, adLocation)

            if (isConsumed) {
                Logger.log("preloadNative adLocation $adLocation: failed")
                adListener?.onNativeAdFailedToLoad()
            } else if (!isLoading) {
                adListener?.apply {
                    placement?.countAdSpace()
                    onNativeAdLoaded(ad)
                }
            } else {
                observers.observe(activity, object : Observer<CachedAd> {
                    override fun onChanged(value: CachedAd) {
                        val cachedAd = value as NativeAdSlot

                        if (cachedAd.isConsumed) {
                            Logger.log("preloadNative adLocation $adLocation: failed")
                            adListener?.onNativeAdFailedToLoad()
                            cachedAd.observers.removeObserver(this)
                            return
                        }

                        // An ad that is not NativeAdData or has expired is not delivered, yet the
                        // observer is still removed; a null ad keeps it waiting.
                        if (cachedAd.ad != null) {
                            val nativeData = cachedAd.ad as? NativeAdData

                            if (nativeData != null && !nativeData.isExpired && adListener != null) {
                                cachedAd.placement?.countAdSpace()
                                adListener.onNativeAdLoaded(cachedAd.ad)
                            }

                            cachedAd.observers.removeObserver(this)
                        }
                    }
                })
            }
        }
    }

    /**
     * The slot reloads when it has no ad, has expired, its data has expired or is not ready, or it
     * was consumed. Setting isLoading first makes concurrent callers observe instead of reloading;
     * context must be a ComponentActivity.
     */
    fun refreshNativeAd(context: Context, adLocation: Int) {
        if (!initialized.get()) {
            return
        }

        val cachedAd = getAdSlot(adLocation) as? NativeAdSlot

        if (cachedAd != null && !cachedAd.isLoading) {
            AATKit.onActivityResume(context as ComponentActivity)

            val data = cachedAd.ad as? NativeAdData

            if (data == null || cachedAd.isExpired() || data.isExpired || !data.isReady || cachedAd.isConsumed) {
                data?.detachFromLayout()

                cachedAd.apply {
                    ad = null
                    isLoading = true
                    isConsumed = false
                    placement?.reload()
                }
            }
        }
    }

    private fun onConsentClick(activity: ComponentActivity, view: View) {
        managedConsent?.editConsent(activity)
    }

    fun createEmptyNativeView(context: Context): View? {
        return View.inflate(context, R.layout.native_view_empty, null)
    }

    /**
     * Keys must match getPlacementIndex, 0 for addons and 1 for package, or native callbacks will
     * not find their slot.
     */
    protected fun registerAdSlots() {
        cachedAds.put(0, NativeAdSlot(nativeAddonsPlacement))
        cachedAds.put(1, NativeAdSlot(nativePackagePlacement))
    }

    /**
     * Other placements map to -1, a key registerAdSlots never stores.
     */
    private fun getPlacementIndex(placement: Placement?) = when (placement) {
        nativePackagePlacement -> 1
        nativeAddonsPlacement -> 0
        else -> -1
    }

    private fun getAdSlot(adLocation: Int) = cachedAds[adLocation] as CachedAd?

}
