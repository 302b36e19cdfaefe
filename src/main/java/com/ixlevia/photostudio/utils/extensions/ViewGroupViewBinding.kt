/*
 * Inflates a view binding into a ViewGroup once, when the delegate is built, and hands back that
 * same binding on every property read.
 */
package com.ixlevia.photostudio.utils.extensions

import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ViewGroupViewBinding<T : ViewBinding>(
    view: ViewGroup,
    initializer: (LayoutInflater, ViewGroup?, Boolean) -> T
) : ReadOnlyProperty<ViewGroup, T> {
    private val binding: T

    override fun getValue(thisRef: ViewGroup, property: KProperty<*>): T {
        return binding
    }

    init {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw IllegalThreadStateException("Layout Inflation should be done on the main thread only.")
        }

        val layoutInflater = LayoutInflater.from(view.context)
        // The view is passed as parent with attach set to true, so the inflated layout is added as
        // a child of this view.
        binding = initializer.invoke(layoutInflater, view, true)
    }
}
