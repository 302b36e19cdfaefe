// Stand-in for the AATKit ad SDK's DFP helper (see com/intentsoftware/addapptr/AATKit.kt).
package com.intentsoftware.addapptr.internal.ad.networkhelpers

object DFPHelper {
    /** No child account is set up, so the key stays as it is. */
    @JvmStatic fun addChildAccountIdToKey(key: String) = key
}
