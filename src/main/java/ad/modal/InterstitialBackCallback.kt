package ad.modal

import androidx.activity.OnBackPressedCallback
import com.zendelia.visx.sdk.adview.modal.VisxInterstitialActivity
import webview.AdWebView

/**
 * Back handler for the interstitial that tells the ad about the press and then calls C1.
 */
internal class InterstitialBackCallback(private val activity: VisxInterstitialActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        val contentView = activity.f
        // Only an AdWebView as the first child of f gets the MRAID back event.
        if (contentView?.getChildAt(0) is AdWebView) {
            (activity.f?.getChildAt(0) as AdWebView).runScript("mraid.fireEvent('visxOnBackPressed');")
        }
        activity.C1()
    }
}
