package com.ixlevia.posters.utils.extension

import android.os.Bundle

/** Default bundle setup that adds nothing. */
internal object OpenActivityForResultAction : (Bundle) -> Unit {
    /**
     * One shared instance; invoking it adds nothing to the bundle.
     */
    override fun invoke(bundle: Bundle) {
    }
}
