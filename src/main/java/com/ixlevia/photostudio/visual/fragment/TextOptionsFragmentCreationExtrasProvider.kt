/*
 * Supplies ViewModel creation extras for view models obtained through the hosting activity.
 */
package com.ixlevia.photostudio.visual.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

private class TextOptionsFragmentCreationExtrasProvider(
    private val extrasProducer: (() -> CreationExtras)?,
    private val fragment: Fragment
) : (() -> CreationExtras) {

    override fun invoke(): CreationExtras {
        // A null producer falls back to the activity's default extras; requireActivity throws if
        // the fragment is detached.
        return extrasProducer?.invoke() ?: fragment.requireActivity().defaultViewModelCreationExtras
    }
}
