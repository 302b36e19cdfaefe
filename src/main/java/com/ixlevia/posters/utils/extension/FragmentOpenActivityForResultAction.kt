package com.ixlevia.posters.utils.extension

import android.os.Bundle

/** Default bundle setup that adds nothing. */
object FragmentOpenActivityForResultAction : (Bundle) -> Unit {
    /**
     * One shared instance; invoking it leaves the bundle untouched.
     */
    override fun invoke(bundle: Bundle) {
    }
}
