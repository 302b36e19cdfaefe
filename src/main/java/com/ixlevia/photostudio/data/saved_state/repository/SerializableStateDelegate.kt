/*
 * A read-write ViewModel property delegate that keeps a Serializable value in the repository,
 * keyed by the explicit key or the property name. It also holds the value in memory. Reads try the
 * cached value, then the repository, then the default supplier. Writes update the cache and then
 * either set or remove the repository entry.
 */
package com.ixlevia.photostudio.data.saved_state.repository

import androidx.lifecycle.ViewModel
import java.io.Serializable
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class SerializableStateDelegate<T : Serializable>(
    private val repository: ViewModelStateRepository,
    private val defaultValue: (() -> T?)?,
    private val explicitKey: String?
) : ReadWriteProperty<ViewModel, T?> {

    private var initialized = false
    private var value: T? = null

    override fun getValue(thisRef: ViewModel, property: KProperty<*>): T? {
        // Once the cache holds a non-null value, the repository is not read again.
        return value ?: repository.get<T>(explicitKey ?: property.name)?.also { value = it } ?: run {
            // The default supplier is consulted only once
            if (!initialized) {
                value = defaultValue?.invoke()
                initialized = true
            }
            value
        }
    }

    override fun setValue(thisRef: ViewModel, property: KProperty<*>, value: T?) {
        this.value = value
        val key = explicitKey ?: property.name
        // Writing null removes the repository entry rather than storing null.
        if (value == null) {
            repository.remove<T>(key)
        } else {
            repository.set(key, value)
        }
    }
}
