// Stand-in for the AATKit ad SDK's native ad (see com/intentsoftware/addapptr/AATKit.kt). The stand-in
// never delivers one; the app's native ad row binds it through these members.
package com.intentsoftware.addapptr.ad

import android.view.View
import android.view.ViewGroup
import com.intentsoftware.addapptr.AdNetwork
import com.intentsoftware.addapptr.internal.ad.NativeAd

interface NativeAdData {
    val isExpired: Boolean
    val isReady: Boolean
    val network: AdNetwork
    fun getTitle(): String?
    fun getDescription(): String?
    fun getImageUrl(): String?
    fun getCallToAction(): String?
    fun getAdvertiser(): String?
    fun getRating(): NativeAd.NativeAdRating?
    fun attachToLayout(layout: ViewGroup, mainImageView: View?, iconView: View?, ctaView: View?)
    fun detachFromLayout()
}
