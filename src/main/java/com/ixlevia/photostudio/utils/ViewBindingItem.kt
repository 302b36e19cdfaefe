/*
 * Builds a view-binding list item from a factory. Inflation calls the factory with the parent and
 * false, every item reports type 0, and bindContent forwards to the subclass's bindItem.
 */
package com.ixlevia.photostudio.utils

import android.view.LayoutInflater
import android.view.ViewGroup

abstract class ViewBindingItem<Binding : androidx.viewbinding.ViewBinding>(
    private val bindingFactory: (LayoutInflater, ViewGroup?, Boolean) -> Binding
) : ui.binding2.ViewBindingAdapter<Binding>() {
    override val type: Int get() = 0

    override fun inflateBinding(inflater: LayoutInflater, parent: ViewGroup): Binding =
        bindingFactory(inflater, parent, false)

    abstract fun bindItem(binding: Binding, payloads: List<Any>)

    override fun bindContent(binding: Binding, payloads: List<Any>) = bindItem(binding, payloads)
}
