/*
 * Backs a property with a MutableLiveData and asserts non-null values. getValue throws
 * NullPointerException while the LiveData holds no value, and a null write also throws. Writes use
 * setValue on the main thread and postValue elsewhere.
 */
package com.ixlevia.photostudio.utils.extensions

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class NonNullLiveDataDelegate<T>(private val liveData: LiveData<T>, private val distinct: Boolean) : ReadWriteProperty<Any, T> {

    init {
        if (liveData !is MutableLiveData<*>) {
            throw IllegalArgumentException("Property is not instance of MutableLiveData")
        }
    }

    override fun getValue(thisRef: Any, property: KProperty<*>): T {
        return liveData.value!!
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        if (liveData is MutableLiveData<T>) {
            // The equality check runs before the null assertion, so with distinct set, a null
            // write to an empty LiveData returns without throwing.
            if (distinct && value == liveData.value) {
                return
            }

            if (Looper.getMainLooper().thread == Thread.currentThread()) {
                liveData.value = value!!
            }
            else {
                liveData.postValue(value!!)
            }
        }
        else {
            throw IllegalArgumentException("Property is not instance of MutableLiveData")
        }
    }
}
