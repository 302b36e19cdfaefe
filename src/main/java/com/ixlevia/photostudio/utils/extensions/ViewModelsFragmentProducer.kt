package com.ixlevia.photostudio.utils.extensions

import androidx.fragment.app.Fragment

/**
 * A holder class for a Fragment's createViewModelLazy parameters.
 */
internal class ViewModelsFragmentProducer : () -> Fragment {
    /**
     * Must be assigned before the first invoke(), or reading the lateinit throws
     * UninitializedPropertyAccessException.
     */
    lateinit var fragment: Fragment
    override fun invoke(): Fragment = fragment
}
