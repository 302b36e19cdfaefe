/*
 * Provides a ViewModel property that holds the SavedStateHandle-backed MutableLiveData for the
 * explicit key or, if there is none, the property name. The lookup happens once on first read and
 * is then cached. A non-null initial value is passed along and takes effect only when nothing is
 * saved under that key.
 */
package com.ixlevia.photostudio.utils.extensions

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import java.io.Serializable
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SavedStateLiveDataDelegate<T : MutableLiveData<E>, E : Serializable>(
        private val savedStateHandle: SavedStateHandle,
        private val initialValue: E?,
        private val explicitKey: String?
) : ReadOnlyProperty<ViewModel, T> {

    private var liveData: T? = null

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: ViewModel, property: KProperty<*>): T {
        if (liveData == null) {
            val key = explicitKey ?: property.name
            liveData = if (initialValue == null) {
                savedStateHandle.getLiveData<E>(key) as T
            } else {
                savedStateHandle.getLiveData(key, initialValue) as T
            }
        }
        return liveData!!
    }
}
