/*
 * Ad network integrations build on this base by overriding its empty lifecycle, loading and
 * binding hooks. The class also tracks soft keyboard visibility, caches ads and passes results on.
 * Between registerKeyboardListener and unregisterKeyboardListener it listens to global layouts on
 * an activity's content view. It compares that view's height with the screen height and reports
 * changes through onKeyboardVisibilityChanged. A loaded native ad goes once to every pending
 * NativeAdListener, content heights go to weakly held ContentHeightListeners, and the ad state is
 * published as LiveData that starts as Shown.
 */
package com.ixlevia.photostudio.ads

import android.app.Application
import android.content.Context
import android.view.View
import android.view.ViewTreeObserver
import androidx.activity.ComponentActivity
import androidx.annotation.LayoutRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import app.context.StudioLib
import app.miniature.ListItemViewHolder
import com.ixlevia.photostudio.utils.AppConstants
import com.ixlevia.photostudio.utils.CommonUtils
import java.lang.ref.WeakReference

abstract class AbstractAdNetwork : ViewTreeObserver.OnGlobalLayoutListener {

    fun interface DismissListener {
        fun onDismiss()
    }

    /**
     * Holds one cached ad slot, which observers lets callers watch. The slot is usable only while
     * an ad is set, not yet consumed and less than 60 seconds old.
     */
    open class CachedAd {
        val observers = MutableLiveData<CachedAd>()
        var ad: Any? = null
        var isLoading = false
        var isConsumed = false
        var loadedAt = 0L

        companion object {
            private const val CACHED_AD_LIFETIME = 60 * 1000
        }

        /**
         * While loadedAt is still 0, the difference is the whole epoch time, so an entry that was
         * never loaded counts as expired.
         */
        fun isExpired(): Boolean = System.currentTimeMillis() - loadedAt > CACHED_AD_LIFETIME

        val isAvailable: Boolean
            get() = ad != null && !isConsumed && !isExpired()
    }

    /**
     * Set only by registerKeyboardListener; while it is null, onGlobalLayout does nothing.
     */
    private var contentView: View? = null
    private var keyboardShown = false
    /**
     * Set by setShown, so the next global layout is ignored instead of being measured against the
     * screen.
     */
    private var skipLayout = false
    private var dismissListener: DismissListener? = null
    private val listeners = ArrayList<WeakReference<ContentHeightListener?>>()
    /**
     * Keyed by activity class name, see removePendingActivity; LinkedHashMap keeps notifications
     * in insertion order.
     */
    private val pendingListeners = LinkedHashMap<String, NativeAdListener?>()
    protected val cachedAds: MutableMap<Int, CachedAd> = LinkedHashMap()
    private val stateLiveData = MutableLiveData<AdState>(AdState.Shown)
    enum class AdOrientation { HORIZONTAL, VERTICAL }
    /**
     * Reads keyboardShown when it runs, so a delayed run reports the state at that moment, not the
     * state when it was posted.
     */
    private val keyboardCheck = Runnable { onKeyboardVisibilityChanged(keyboardShown) }

    companion object {}

    open val isAdEnabled: Boolean
        get() = true

    /**
     * Counts as open when the view is shorter than the screen by more than 200 dp. At density 2
     * the threshold is 400 px, so a 2000 px screen with a 1500 px root view counts as open.
     */
    private fun isKeyboardOpen(rootView: View): Boolean {
        val heightDifference = rootView.height
        val displayMetrics = rootView.resources.displayMetrics
        val visibleThreshold = (200 * displayMetrics.density)
        return displayMetrics.heightPixels - heightDifference > visibleThreshold
    }

    /**
     * Sets the state by hand and notifies at once, but only when the value actually changes.
     */
    fun setShown(isShown: Boolean) {
        if (keyboardShown != isShown) {
            keyboardShown = isShown
            skipLayout = true
            onKeyboardVisibilityChanged(isShown)
        }
    }

    open fun clearDismissListener() {
        dismissListener?.onDismiss()
        dismissListener = null
    }

    open fun setDismissListener(listener: DismissListener?) { dismissListener = listener }

    open fun registerKeyboardListener(activity: ComponentActivity) {
        contentView = activity.window.findViewById(android.R.id.content)
        contentView?.viewTreeObserver?.addOnGlobalLayoutListener(this)
    }

    open fun unregisterKeyboardListener(activity: ComponentActivity) {
        // Removes the listener from this activity's content view.
        val view: View? = activity.window.findViewById(android.R.id.content)
        view?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
        // Clears the stored view only when it belongs to this activity, so unregistering another
        // activity leaves the current registration in place.
        if (contentView === view) contentView = null
    }

    override fun onGlobalLayout() {
        contentView?.let { view ->
            if (skipLayout) {
                skipLayout = false
            } else {
                val isOpen = isKeyboardOpen(view)
                if (keyboardShown != isOpen) {
                    keyboardShown = isOpen
                    // Any pending delayed report is dropped first. Opening is reported at once,
                    // while closing waits 20 ms, so a reopen within that window cancels the close
                    // report.
                    contentView?.removeCallbacks(keyboardCheck)
                    if (keyboardShown) {
                        keyboardCheck.run()
                    } else {
                        contentView?.postDelayed(keyboardCheck, 20)
                    }
                }
            }
        }
    }

    open fun onViewCreated(activity: ComponentActivity, rootView: View?, @LayoutRes layoutId: Int) {
    }

    open fun onViewInflated(activity: ComponentActivity, rootView: View?, layoutId: Int) {
    }

    open fun onActivityCreated(activity: ComponentActivity) {
    }

    open fun onActivityCreate(activity: ComponentActivity) {
    }

    open fun onActivityDestroy(activity: ComponentActivity) {
    }

    open fun onActivityResume(activity: ComponentActivity) {
    }


    open fun onKeyboardVisibilityChanged(isKeyboardShown: Boolean) {
    }

    open fun onApplicationCreate(application: Application) {
    }

    open fun onContextAttach(context: Context) {
    }

    open fun onConsentUpdated(activity: ComponentActivity, consentPrefs: Any) {
    }

    open fun onAdsPrepare(context: Context) {
    }

    open fun onContextInit(context: Context) {
    }

    open fun onContextDestroy(context: Context) {
    }

    val isShown: Boolean
        get() = keyboardShown

    open fun shouldShowAds(): Boolean {
        return false
    }

    open val isRestrictedCountry: Boolean
        get() {
            // The !! throws if the config returns null. The result is true when the country code
            // matches any EU code, ignoring case; otherwise it falls back to the debug flag, so
            // debug builds always count as restricted.
            val country = StudioLib.getRemoteConfig().getString("COUNTRY_CODE_2")!!
            if (country.isNotEmpty()) {
                if (AppConstants.euCountryCodes.any { country.equals(it, ignoreCase = true) }) return true
            }
            return StudioLib.isDebugMode()
        }

    /**
     * Premium users never load ads; other users load them when the packs store has a custom source
     * or is not syncing.
     */
    open fun canLoadAds(): Boolean =
        !StudioLib.isPremium()
                && (StudioLib.getPacksStore().hasCustomSource() || !StudioLib.getPacksStore().isSyncing())

    open fun loadNativeAd(
        activity: ComponentActivity,
        adLocation: Int,
        adsCount: Int,
        callback: NativeAdListener?
    ) {
    }

    fun getState(): LiveData<AdState> = stateLiveData
    /**
     * LiveData.setValue is allowed only on the main thread, so other threads use postValue, which
     * delivers the value later on the main thread.
     */
    fun postState(state: AdState) {
        if (CommonUtils.isMainThread()) {
            stateLiveData.value = state
        } else {
            stateLiveData.postValue(state)
        }
    }

    open fun bindNativeAd(holder: RecyclerView.ViewHolder, ad: Any?) {
    }

    open fun preloadAds(activity: ComponentActivity) {
    }

    abstract fun bindViewHolder(viewHolder: RecyclerView.ViewHolder)

    open fun createDefaultAdLoader(context: Context): ListItemViewHolder<Any?>? {
        // Delegates with location 0, but the base createAdLoader returns null, so a subclass must
        // override it to supply a loader.
        return createAdLoader(context, 0)
    }

    open fun createAdLoader(context: Context, adLocation: Int): ListItemViewHolder<Any?>? {
        return null
    }

    open fun createOrientedAdLoader(
        context: Context,
        adLocation: Int,
        adOrientation: AdOrientation
    ): ListItemViewHolder<Any?>? {
        return null
    }

    open fun setVisibilityListener(listener: AdVisibilityListener?) {
    }

    open fun setRewardedListener(listener: RewardedAdListener<*>?) {
    }

    open fun onLoadingChanged(isLoading: Boolean) {
    }

    fun addListener(listener: ContentHeightListener?) {
        // WeakReference has no value equality, so compare the referents
        if (listeners.none { it.get() === listener }) {
            listeners.add(WeakReference(listener))
        }
    }

    fun removeListener(listener: ContentHeightListener?) {
        // Also compares by referent, so passing null removes entries whose referent has been
        // cleared.
        listeners.removeAll { it.get() === listener }
    }

    fun removePendingActivity(activity: ComponentActivity) {
        val activityName = activity.javaClass.name
        // Entries are keyed by class name, so this removes the listener for any instance of the
        // same activity class.
        if (pendingListeners.isNotEmpty()) pendingListeners.remove(activityName)
    }

    protected fun notifyContentHeight(context: Context, height: Int) {
        for (weakListener in listeners) {
            // Only a listener that is the given context object itself is notified, such as an
            // activity implementing ContentHeightListener; cleared references are skipped.
            weakListener.get()
                ?.takeIf { weakContext ->
                    context === weakContext
                }
                ?.onHeightChanged(height)
        }
    }

    protected fun notifyNativeAdLoaded(nativeAd: Any?) {
        // Every pending listener gets the same ad once and is then removed, which leaves the map
        // empty.
        val iterator = pendingListeners.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            entry.value?.onNativeAdLoaded(nativeAd)
            iterator.remove()
        }
    }

    interface ContentHeightListener {
        fun onHeightChanged(height: Int)
    }

    interface NativeAdListener {
        fun onNativeAdLoaded(ad: Any?)
        fun onNativeAdFailedToLoad()
    }

    interface AdVisibilityListener

    interface RewardedAdListener<in RewardItem> {
        fun onRewardedAdLoaded()
        fun onRewardedAdFailedToShow(errorCode: Int)
        fun onRewardedAdOpened()
        fun onRewardedAdClosed()
        fun onUserEarnedReward(item: RewardItem?)
    }
}
