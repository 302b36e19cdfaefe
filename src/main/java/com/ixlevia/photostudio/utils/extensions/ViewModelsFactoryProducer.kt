/*
 * Chooses the ViewModelProvider.Factory for a ViewModel: the owner's default factory when it
 * provides one, otherwise the fragment's default factory.
 */
package com.ixlevia.photostudio.utils.extensions

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

/**
 * A holder class for a Factory of Fragment/Activity that owns a ViewModel.
 */
internal class ViewModelsFactoryProducer : () -> ViewModelProvider.Factory {
    /**
     * Both fields must be set before invoke, and fragment is read only when the owner has no
     * default factory.
     */
    lateinit var fragment: Fragment
    lateinit var ownerLazy: Lazy<ViewModelStoreOwner>

    override fun invoke(): ViewModelProvider.Factory {
        // The lazy is evaluated here on the first call.
        val owner = ownerLazy.value

        return if (owner is HasDefaultViewModelProviderFactory) {
            owner.defaultViewModelProviderFactory
        } else {
            fragment.defaultViewModelProviderFactory
        }
    }

}
