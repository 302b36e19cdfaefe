package com.ixlevia.photostudio.utils

import android.view.LayoutInflater
import android.view.ViewGroup

/**
 * Subclasses supply the binding factory and bindContent; the type is always 0.
 */
abstract class ViewBindingItem<Binding : f5.a_2>(
    private val bindingFactory: (LayoutInflater, ViewGroup?, Boolean) -> Binding
) : wi.a_2<Binding>() {
    override fun getType() = 0

    /**
     * The binding is inflated with attachToParent false.
     */
    override fun u(inflater: LayoutInflater, parent: ViewGroup?): Binding =
        bindingFactory(inflater, parent, false)

    abstract fun Binding.bindContent(payloads: List<Any>)

    override fun s(binding: Binding, payloads: List<Any>) = binding.bindContent(payloads)
}
