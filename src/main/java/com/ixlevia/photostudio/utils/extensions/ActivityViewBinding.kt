package com.ixlevia.photostudio.utils.extensions

import android.os.Looper
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.viewbinding.ViewBinding
import java.lang.ref.WeakReference
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * A property delegate for view binding in AppCompatActivity.
 * The binding is inflated on first access or in onCreate, set as the activity's content view,
 * cached, and cleared when the activity is destroyed.
 *
 * @param activity The activity instance to bind to
 * @param bindingFactory A lambda that inflates the binding layout
 */
class ActivityViewBinding<T : ViewBinding>(
    activity: AppCompatActivity,
    private val bindingFactory: (LayoutInflater) -> T
) : ReadOnlyProperty<AppCompatActivity, T>, DefaultLifecycleObserver {

    @Volatile
    private var cachedBinding: T? = null

    // Weak reference so that the delegate does not keep the activity alive
    private val activityRef = WeakReference(activity)

    /**
     * This is registered at construction, so the delegate must be created before the activity's
     * onCreate runs for that callback to fire.
     */
    init {
        activity.lifecycle.addObserver(this)
    }

    /**
     * Besides inflating, this replaces the activity's content view each time it runs.
     */
    private fun inflateBinding(activity: AppCompatActivity): T {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw IllegalThreadStateException("Layout Inflation should be done on the main thread only.")
        }

        val inflater = activity.layoutInflater
        val binding = bindingFactory(inflater)
        activity.setContentView(binding.root)
        return binding
    }

    private fun getOrInflateBinding(activity: AppCompatActivity): T =
        // reuse the cached binding, inflating it only on first access
        cachedBinding ?: inflateBinding(activity).also { cachedBinding = it }

    override fun getValue(thisRef: AppCompatActivity, property: KProperty<*>): T {
        return getOrInflateBinding(thisRef)
    }

//    Implementation of DefaultLifecycleObserver
    override fun onCreate(owner: LifecycleOwner) {
        // Inflating here sets the content view even if the binding is never read; a collected
        // activity just detaches the observer.
        activityRef.get()?.let { getOrInflateBinding(it) }
            ?: owner.lifecycle.removeObserver(this)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        owner.lifecycle.removeObserver(this)
        // Reading the property after this inflates a new binding and sets the content view again.
        cachedBinding = null
    }
}
