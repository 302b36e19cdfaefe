package com.ixlevia.photostudio.utils.extensions

import androidx.lifecycle.ViewModelStoreOwner

/**
 * A holder class for an owner's ViewModelStoreOwner producer.
 */
internal class ViewModelsOwnerProducer : () -> ViewModelStoreOwner {
    /**
     * Must be assigned before invoke(); each invoke() calls it again, so the owner is resolved on
     * every call.
     */
    lateinit var ownerProducer: () -> ViewModelStoreOwner
    override fun invoke(): ViewModelStoreOwner = ownerProducer()

}
