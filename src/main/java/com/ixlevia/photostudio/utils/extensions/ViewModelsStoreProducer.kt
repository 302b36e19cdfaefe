package com.ixlevia.photostudio.utils.extensions

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/**
 * A holder class for an Owner ViewModelStore producer.
 */
internal class ViewModelsStoreProducer : () -> ViewModelStore {
    lateinit var viewModelOwner: Lazy<ViewModelStoreOwner>
    /**
     * The owner is resolved through the Lazy on first use, not when this holder is built.
     */
    override fun invoke(): ViewModelStore = viewModelOwner.value.viewModelStore

}
