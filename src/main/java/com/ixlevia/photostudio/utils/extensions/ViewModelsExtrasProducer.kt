/*
 * Supplies CreationExtras for a ViewModel: extrasProducer wins when it is set and returns
 * non-null. Otherwise the owner's default extras are used, or Empty if the owner has no default
 * factory.
 */
package com.ixlevia.photostudio.utils.extensions

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * A holder class for extras of Fragment/Activity that owns a ViewModel.
 */
internal class ViewModelsExtrasProducer : () -> CreationExtras {
    /**
     * This must be assigned before invoke whenever extrasProducer is absent or returns null;
     * otherwise the lateinit read throws.
     */
    lateinit var ownerLazy: Lazy<ViewModelStoreOwner>
    var extrasProducer: (() -> CreationExtras?)? = null

    override fun invoke(): CreationExtras {
        return extrasProducer?.invoke() ?: ownerLazy.value.let { owner ->
            if (owner is HasDefaultViewModelProviderFactory) {
                owner.defaultViewModelCreationExtras
            } else {
                CreationExtras.Empty
            }
        }
    }

}
