package com.ixlevia.posters.utils.extension

import android.os.Bundle

/**
 * Shared no-op extras block: invoking it always calls onBundle, which adds nothing.
 */
object OpenActivityLambda : (Bundle) -> Unit {
    override fun invoke(bundle: Bundle) {
        onBundle(bundle)
    }

    // Default extras block: adds nothing to the bundle.
    fun onBundle(bundle: Bundle) {
    }
}
