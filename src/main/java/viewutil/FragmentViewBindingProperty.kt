/*
 * Caches a ViewBinding for a fragment's current view and builds it on the first read of the
 * property. An observer on the view lifecycle clears the cache after the view is destroyed.
 */
package viewutil

import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.viewbinding.ViewBinding
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class FragmentViewBindingProperty<T : ViewBinding>(
        private val viewBinderFactory: (View) -> T
) : ReadOnlyProperty<Fragment, T> {

    private var binding: T? = null

    private fun clearBinding() {
        binding = null
    }

    private fun observeViewLifecycle(fragment: Fragment) {
        fragment.viewLifecycleOwner.lifecycle.addObserver(ViewBindingLifecycleObserver())
    }

    override fun getValue(thisRef: Fragment, property: KProperty<*>): T {
        val binding = binding
        // A recreated view has a new root, so the cached binding is rebuilt.
        if (binding != null && binding.root == thisRef.view) {
            return binding
        }

        // Only the DESTROYED state fails isAtLeast(INITIALIZED).
        if (!thisRef.viewLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED)) {
            throw java.lang.IllegalStateException("Should not attempt to get bindings when Fragment views are destroyed.")
        }

        val viewBinding = viewBinderFactory(thisRef.requireView())
        this.binding = viewBinding
        // Each rebuild adds an observer, on the view lifecycle of that moment.
        observeViewLifecycle(thisRef)
        return viewBinding
    }

    private inner class ViewBindingLifecycleObserver : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) {
            val binding = binding ?: return
            // Posting defers the clear past the current destroy callback, so code still running in
            // that sequence can read the binding.
            binding.root.post { clearBinding() }
        }
    }
}
