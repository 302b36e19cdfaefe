/*
 * Builds a view binding from the fragment's current view and caches it, returning the cached one
 * while its a() result is still that view. Each new build adds a view-lifecycle observer whose
 * onDestroy clears the cache through a post on a()'s result.
 */
package com.ixlevia.posters.utils.extension

import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import g3.a_2
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class FragmentViewBindingDelegate<T : a_2>(
    private val factory: (View) -> T,
) : ReadOnlyProperty<Fragment, T> {

    private var binding: T? = null

    override fun getValue(thisRef: Fragment, property: KProperty<*>): T {
        binding?.also {
            if (it.a() == thisRef.view) return it
        }

        // INITIALIZED is the lowest state above DESTROYED, so only a destroyed view lifecycle is
        // rejected here.
        if (!thisRef.viewLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED)) {
            throw IllegalStateException("Should not attempt to get bindings when Fragment views are destroyed.")
        }

        return factory(thisRef.requireView()).also {
            binding = it

            observeViewLifecycle(thisRef)
        }
    }

    private fun observeViewLifecycle(fragment: Fragment) {
        fragment.viewLifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                binding?.also {
                    val binding = it

                    // Posting defers the clear, so reads made later in the same destroy pass still
                    // get the old binding.
                    binding.a().post { this@FragmentViewBindingDelegate.binding = null }
                }
            }
        })
    }
}
