// Stand-in for the AATKit ad SDK's DFP VAST parameters (see com/taltator/addapptr/AATKit.kt).
package com.taltator.addapptr.ad.vast

import com.taltator.addapptr.VASTRequestParameters.VideoType

object DFPVASTRequestParameters {
    /** The DFP "vpos" value of a video type. */
    @JvmStatic
    fun convertVideoTypeToParameterValue(videoType: VideoType?): String? = videoType?.name?.lowercase()
}
