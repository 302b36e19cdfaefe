/*
 * Wraps a Kotlin function as a LiveData Observer. Its equality and hash come from the wrapped
 * function, so two wrappers around the same function count as one observer.
 */
package com.ixlevia.pixabay

import androidx.lifecycle.Observer
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionAdapter

internal class FunctionObserver<T>(private val function: Function1<T?, Unit>) : Observer<T?>, FunctionAdapter {
    override fun onChanged(value: T?) {
        function.invoke(value)
    }

    override fun equals(other: Any?): Boolean {
        if (other !is Observer<*> || other !is FunctionAdapter)
            return false
        return getFunctionDelegate() == other.getFunctionDelegate()
    }

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }

    override fun getFunctionDelegate() = function
}
