/*
 * A ViewModel property delegate that fetches a MutableLiveData from the repository on first read
 * and reuses it afterwards. The key is the explicit key if given, otherwise the property's name.
 * The initial value is passed to the repository only when it is non-null.
 */
package com.ixlevia.photostudio.data.saved_state.repository

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import java.io.Serializable
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class LiveDataStateDelegate<T : MutableLiveData<E>, E : Serializable>(
    private val repository: ViewModelStateRepository,
    private val initialValue: E?,
    private val explicitKey: String?
) : ReadOnlyProperty<ViewModel, T> {

    private var value: T? = null

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: ViewModel, property: KProperty<*>): T {
        // The cache means every later read returns the same LiveData instance.
        if (value == null) {
            value = if (initialValue == null) {
                repository.getLiveData<E>(explicitKey ?: property.name) as T
            } else {
                repository.getLiveData(explicitKey ?: property.name, initialValue) as T
            }
        }

        return value!!
    }
}
