// Stand-in for the AATKit ad SDK's request parameters (see com/intentsoftware/addapptr/AATKit.kt).
package com.intentsoftware.addapptr.internal.http

object AdRequestParams {
    internal var appId: String? = null

    /** The app's package name, known once AATKit.init ran. */
    @JvmStatic fun getAppID() = appId
}
