/*
 * Adapts a lambda into a LiveData Observer whose equals and hashCode follow the wrapped function,
 * so two wrappers around the same lambda compare equal, and so does any Observer that is also a
 * FunctionAdapter with that delegate.
 */
package com.ixlevia.photostudio.visual.fragment

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class FunctionObserver(private val function: (Any?) -> Unit) : Observer<Any?>, FunctionAdapter {
    override val functionDelegate
        get() = function

    override fun onChanged(value: Any?) {
        function.invoke(value)
    }

    override fun equals(other: Any?): Boolean {
        if (other is Observer<*> && other is FunctionAdapter) {
            return functionDelegate == other.functionDelegate
        }
        return false
    }

    override fun hashCode() =
        functionDelegate.hashCode()
}
