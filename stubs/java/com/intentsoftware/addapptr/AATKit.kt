// Stand-in for the AATKit ad SDK (AddApptr, here under com.intentsoftware.addapptr), which no registry
// serves. Only the members the app and the SDK parts in the tree call. It shows no paid ad: every
// placement loads nothing and reports "no ad" to its listener; consent has no CMP behind it.
package com.intentsoftware.addapptr

import android.app.Activity
import android.app.Application
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.View
import com.intentsoftware.addapptr.ad.NativeAdData
import com.intentsoftware.addapptr.consent.CMPGoogle
import com.intentsoftware.addapptr.internal.http.AdRequestParams

object AATKit {
    /**
     * Only the package name is used; unlike AATKit, nothing else in the configuration is read or
     * started.
     */
    @JvmStatic fun init(configuration: AATKitConfiguration) {
        AdRequestParams.appId = configuration.application.packageName
    }
    /**
     * Empty, so consent set on the runtime configuration is never applied, unlike AATKit.
     */
    @JvmStatic fun reconfigure(configuration: AATKitRuntimeConfiguration) {}
    @JvmStatic fun onActivityResume(activity: Activity) {}
    @JvmStatic fun onActivityPause(activity: Activity) {}
    /**
     * The banner size is ignored here, unlike AATKit.
     */
    @JvmStatic fun createStickyBannerPlacement(name: String, size: BannerPlacementSize) = StickyBannerPlacement(name)
    @JvmStatic fun createFullscreenPlacement(name: String) = FullscreenPlacement(name)
    /**
     * supportsMainImage is ignored here.
     */
    @JvmStatic fun createNativeAdPlacement(name: String, supportsMainImage: Boolean) = NativeAdPlacement(name)
    @JvmStatic fun createRewardedVideoPlacement(name: String) = RewardedVideoPlacement(name)
    @JvmStatic fun isNativeAdExpired(ad: NativeAdData) = ad.isExpired
    /**
     * Empty; AATKit would record the ad space for its reporting.
     */
    @JvmStatic fun reportAdSpaceForPlacement(placementId: Int) {}
}

class AATKitConfiguration(val application: Application)

class AATKitRuntimeConfiguration {
    var managedConsent: ManagedConsent? = null
        private set

    fun setConsent(consent: ManagedConsent) {
        managedConsent = consent
    }
}

class AATKitReward

interface PlacementListener {
    fun onHaveAd(placement: Placement)
    fun onNoAd(placement: Placement)
    fun onPauseForAd(placement: Placement)
    fun onResumeAfterAd(placement: Placement)
}

interface FullscreenPlacementListener : PlacementListener

interface NativePlacementListener : PlacementListener

interface RewardedVideoPlacementListener : PlacementListener {
    fun onUserEarnedIncentive(placement: Placement, reward: AATKitReward?)
}

/**
 * A placement with no ad network behind it: a load is answered, on the main thread, by onNoAd.
 */
abstract class Placement(val name: String) {
    private var listener: PlacementListener? = null
    var isAutoReloading = false
        private set

    fun setListener(listener: PlacementListener?) {
        this.listener = listener
    }

    fun hasAd() = false

    fun reload(): Boolean {
        Handler(Looper.getMainLooper()).post { listener?.onNoAd(this) }
        return true
    }

    /**
     * One reload only; AATKit keeps reloading on a timer until stopped.
     */
    fun startAutoReload() {
        isAutoReloading = true
        reload()
    }

    fun stopAutoReload() {
        isAutoReloading = false
    }
}

class StickyBannerPlacement(name: String) : Placement(name) {
    /** No ad, so no banner view: the app's container stays empty. */
    val placementView: View? get() = null
}

class FullscreenPlacement(name: String) : Placement(name) {
    fun show() = false
}

class RewardedVideoPlacement(name: String) : Placement(name) {
    fun show() = false
}

class NativeAdPlacement(name: String) : Placement(name) {
    var adSpaceCount = 0
        private set
    val nativeAd: NativeAdData? get() = null

    fun countAdSpace() {
        adSpaceCount++
    }
}

enum class BannerPlacementSize { Banner320x53 }

enum class BannerSize { Banner320x53 }

enum class AdType { BANNER, FULLSCREEN, NATIVE, REWARDED }

enum class AdNetwork { ADMOB, DFP }

enum class NonIABConsent { OBTAINED, WITHHELD }

/**
 * Consent handled through a CMP. There is no CMP behind this stand-in, so loading it fails and the
 * delegate is told so, which ends the app's consent flow.
 */
class ManagedConsent(
    cmp: CMPGoogle,
    activity: Activity,
    private val delegate: ManagedConsentDelegate,
    val showIfNeededSetting: ShowIfNeededSetting,
) {
    init {
        Handler(Looper.getMainLooper()).post { delegate.managedConsentCMPFailedToLoad(this, NO_CMP) }
    }

    fun showIfNeeded(activity: Activity) {
        delegate.managedConsentCMPFailedToShow(this, NO_CMP)
    }

    fun editConsent(activity: Activity) {
        delegate.managedConsentCMPFailedToShow(this, NO_CMP)
    }

    private companion object {
        const val NO_CMP = "no CMP available"
    }

    enum class ShowIfNeededSetting { ALWAYS }

    enum class ManagedConsentState

    interface ManagedConsentDelegate {
        fun managedConsentNeedsUserInterface(consent: ManagedConsent)
        fun managedConsentCMPFinished(state: ManagedConsentState)
        fun managedConsentCMPFailedToLoad(consent: ManagedConsent, error: String?)
        fun managedConsentCMPFailedToShow(consent: ManagedConsent, error: String?)
    }
}

class AATKitUserTargeting

class RewardedAdSSVInfo

class VASTRequestParameters(val videoType: VideoType?, val VASTVersion: Int?) {
    enum class VideoType { PREROLL, MIDROLL, POSTROLL }
}

class AATKitDebugScreenConfiguration(
    val appLogoDrawable: Drawable? = null,
    val appLogoFromResources: Int? = null,
    val title: String? = null,
    val logoAlignment: AATKitShakeScreenLogoAlignment? = null,
    val showBundleId: Boolean = true,
    val showTestMode: Boolean = true,
    val showConsent: Boolean = true,
    val showAdvertisingId: Boolean = true,
    val showDeviceType: Boolean = true,
    val showAvailableNetworks: Boolean = true,
    val showDisabledNetworks: Boolean = true,
    val showRemovedNetworkSDKs: Boolean = true,
    val showUnsupportedNetworks: Boolean = true,
    val showExtraSDKs: Boolean = true,
    val showLoadedAndLoadingAds: Boolean = true,
) {
    enum class AATKitShakeScreenLogoAlignment { Left, Center, Right }
}
