package com.ixlevia.photostudio.utils.extensions

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import java.io.Serializable
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class SavedStateLazyDefaultDelegate<T : Serializable>(
    private val savedStateHandle: SavedStateHandle,
    private var defaultValueSupplier: (() -> T)?,
    private val explicitKey: String?
) : ReadWriteProperty<ViewModel, T?> {

    private var defaultValueSet = false
    private var cachedValue: T? = null

    /**
     * Restores a property value from the [SavedStateHandle].
     *
     * This function retrieves an existing property value with the key,
     * which is either the explicit [explicitKey] provided during the delegate's initialization or,
     * if no explicit key is set, the name of the property derived through reflection.
     *
     * @param thisRef The reference to the ViewModel instance.
     * @param property The property whose value is being restored, defined by reflection.
     * @return The property value if it exists, otherwise the default value supplied on first access.
     */
    override fun getValue(thisRef: ViewModel, property: KProperty<*>): T? {
        // Only a non-null cache short-circuits; a null cache reads the handle again.
        cachedValue?.let { return it }

        val key = explicitKey ?: property.name
        savedStateHandle.get<T>(key).let {
            cachedValue = it
            if (it != null) return it
        }

        // SavedStateHandle does not contain a value, so fall back to the
        // default value, saving it to the SavedStateHandle and to the property
        if (!defaultValueSet) {
            // The supplier runs at most once per delegate. If it is absent or returns null, null
            // is stored, and after a later set to null the default is not restored.
            val defaultValue = defaultValueSupplier?.invoke()
            savedStateHandle[key] = defaultValue
            cachedValue = defaultValue
            defaultValueSet = true
        }

        return cachedValue
    }

    /**
     * Updates a property value in the [SavedStateHandle].
     *
     * This function writes the given value to the [SavedStateHandle] with the key, which is either the explicit
     * [explicitKey] passed to the delegate's initializer or the property name derived through reflection.
     * If the value is null, the key is removed from the [SavedStateHandle].
     *
     * @param thisRef The reference to the ViewModel instance.
     * @param property The property being set, described using Kotlin's [KProperty] reflection.
     * @param value The value to be saved to the [SavedStateHandle] associated with the property, or null to remove the key.
     */
    override fun setValue(thisRef: ViewModel, property: KProperty<*>, value: T?) {
        // The cache is updated first, so later reads return this value without consulting the
        // handle; changes made directly in the handle under the same key are not seen while
        // cached.
        cachedValue = value
        val key = explicitKey ?: property.name
        if (value == null) {
            savedStateHandle.remove<T>(key)
        } else {
            savedStateHandle[key] = value
        }
    }
}
