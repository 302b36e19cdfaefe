/*
 * Builds an activity's view binding on first use and sets its root as the content view on the
 * create event. Reading the property and the lifecycle callback share one cached binding, so
 * whichever runs first inflates it and the other reuses it.
 */
package com.ixlevia.photostudio.utils.extensions

import android.os.Looper
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.viewbinding.ViewBinding
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ViewBindingPropertyDelegate<T : ViewBinding>(
    private val activity: AppCompatActivity,
    private val initializer: (LayoutInflater) -> T
) : ReadOnlyProperty<AppCompatActivity, T>, DefaultLifecycleObserver {
    private var binding: T? = null
    init {
        // Registering in the constructor lets onCreate install the content view even if the
        // property is never read.
        activity.lifecycle.addObserver(this)
    }
    override fun getValue(thisRef: AppCompatActivity, property: KProperty<*>): T {
        if (binding == null) {
            // The thread check runs only before the binding is first built, so later reads on
            // other threads get the cached one.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw IllegalThreadStateException("Layout Inflation should be done on the main thread only.")
            }
            binding = initializer(thisRef.layoutInflater)
        }
        return binding!!
    }
    override fun onCreate(owner: LifecycleOwner) {
        if (binding == null) {
            binding = initializer(activity.layoutInflater)
        }
        activity.setContentView(binding!!.root)
        // Removing the observer after the first create event keeps setContentView from running
        // twice.
        activity.lifecycle.removeObserver(this)
    }
}
