package ad.modal

import androidx.activity.OnBackPressedCallback
import com.yoc.visx.sdk.adview.modal.VisxInterstitialActivity
import ad.webview.AdWebView

/**
 * Back handler for the interstitial that tells the ad about the press and then calls closeInterstitial.
 */
internal class InterstitialBackCallback(private val activity: VisxInterstitialActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        val contentView = activity.adContainer
        // Only an AdWebView as the first child of adContainer gets the MRAID back event.
        if (contentView?.getChildAt(0) is AdWebView) {
            (activity.adContainer?.getChildAt(0) as AdWebView).runScript("mraid.fireEvent('visxOnBackPressed');")
        }
        activity.closeInterstitial()
    }
}
