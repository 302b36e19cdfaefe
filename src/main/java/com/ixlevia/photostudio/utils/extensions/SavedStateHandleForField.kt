package com.ixlevia.photostudio.utils.extensions

import java.io.Serializable

/**
 * Mutable holder that returns its stored value when invoked, null until set.
 */
class SavedStateHandleForField<T : Serializable> : () -> T? {

    var value: T? = null

    override fun invoke(): T? = value
}
