// Stand-in for the RTB ad SDK's ad format types (see app/core/SdkCore.kt).
package ads

import android.view.View

interface AdProtocol

interface BannerAd {
    val bannerView: View?
}

interface InterstitialAd
