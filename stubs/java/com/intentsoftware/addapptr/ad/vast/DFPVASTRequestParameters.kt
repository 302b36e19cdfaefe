// Stand-in for the AATKit ad SDK's DFP VAST parameters (see com/intentsoftware/addapptr/AATKit.kt).
package com.intentsoftware.addapptr.ad.vast

import com.intentsoftware.addapptr.VASTRequestParameters.VideoType

object DFPVASTRequestParameters {
    /** The DFP "vpos" value of a video type. */
    @JvmStatic
    fun convertVideoTypeToParameterValue(videoType: VideoType?): String? = videoType?.name?.lowercase()
}
