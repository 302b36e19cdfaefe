/*
 * Wraps a Kotlin function as a LiveData Observer whose equals and hashCode come from the wrapped
 * function. Separate wrappers around one function therefore compare equal, as does any Observer
 * that is also a FunctionAdapter with the same delegate.
 */
package com.ixlevia.photostudio.utils.extensions

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class FunctionObserver<T>(private val function: (t: T?) -> Unit) : Observer<T>, FunctionAdapter {
    override val functionDelegate: Function<*> = function

    override fun onChanged(value: T) {
        function.invoke(value)
    }

    override fun equals(other: Any?): Boolean {
        if (other is Observer<*> && other is FunctionAdapter) {
            return functionDelegate == other.functionDelegate
        }
        return false
    }

    override fun hashCode(): Int = functionDelegate.hashCode()
}
