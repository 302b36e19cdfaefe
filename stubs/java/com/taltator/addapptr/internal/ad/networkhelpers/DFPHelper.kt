// Stand-in for the AATKit ad SDK's DFP helper (see com/taltator/addapptr/AATKit.kt).
package com.taltator.addapptr.internal.ad.networkhelpers

object DFPHelper {
    /** No child account is set up, so the key stays as it is. */
    @JvmStatic fun addChildAccountIdToKey(key: String) = key
}
