package com.ixlevia.posters.utils.extension

import android.os.Bundle

/** Default bundle setup that adds nothing. */
internal object FragmentOpenActivityForResultSecondAction : (Bundle) -> Unit {
    /**
     * One shared instance; invoking it adds no extras to the bundle.
     */
    override fun invoke(bundle: Bundle) {
    }
}
