package com.ixlevia.photostudio.utils.extensions

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import java.io.Serializable
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A missing or null entry is filled from defaultValueSupplier, so reads never return null.
 */
class SavedStateDefaultValueDelegate<T : Serializable>(
    private val savedStateHandle: SavedStateHandle,
    private val defaultValueSupplier: () -> T,
    private val explicitKey: String?
) : ReadWriteProperty<ViewModel, T> {

    private var cachedValue: T? = null

    /**
     * Restores a property value from the [SavedStateHandle].
     *
     * This function retrieves an existing property value with the key,
     * which is either the explicit [explicitKey] provided during the delegate's initialization or,
     * if no explicit key is set, the name of the property derived through reflection.
     *
     * If no value is found in [SavedStateHandle], the default value supplied by [defaultValueSupplier]
     * is used and saved into the [SavedStateHandle] for future access.
     *
     * @param thisRef The reference to the ViewModel instance.
     * @param property The property whose value is being accessed, defined by reflection.
     * @return The property value if it exists or the default value if it is missing.
     */
    override fun getValue(thisRef: ViewModel, property: KProperty<*>): T {
        // Once cached, reads skip the handle, so values written straight into it under the same
        // key are not seen.
        cachedValue?.let { return it }

        val key = explicitKey ?: property.name
        return (savedStateHandle.get<T>(key)
            ?: run {
                // Runs only when the key is missing or holds null. The result is written back so
                // it survives saved-state restore, and caching means this happens once per
                // delegate.
                defaultValueSupplier().apply {
                    savedStateHandle[key] = this
                }
            }).also { cachedValue = it }
    }

    /**
     * Updates a property value in the [SavedStateHandle].
     *
     * This function writes the given value to the [SavedStateHandle] with the key, which is either the explicit
     * [explicitKey] passed to the delegate's initializer or the property name derived through reflection.
     *
     * @param thisRef The reference to the ViewModel instance.
     * @param property The property being set, described using Kotlin's [KProperty] reflection.
     * @param value The value to be saved to the [SavedStateHandle] associated with the property.
     */
    override fun setValue(thisRef: ViewModel, property: KProperty<*>, value: T) {
        cachedValue = value
        val key = explicitKey ?: property.name
        savedStateHandle[key] = value
    }
}
