/*
 * Exposes a MutableLiveData's current value as a read-write delegated property. A write uses
 * setValue on the main thread and postValue on other threads, so a read right after a background
 * write can still return the old value. When distinct is set, a write equal to the current value
 * is dropped.
 */
package com.ixlevia.photostudio.utils.extensions

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class LiveDataDelegate<T>(private val liveData: LiveData<T>, private val distinct: Boolean) : ReadWriteProperty<Any, T> {

    /**
     * Rejects a LiveData that is not mutable when the delegate is built, rather than on the first
     * write.
     */
    init {
        if (liveData !is MutableLiveData<*>) {
            throw IllegalArgumentException("Property is not instance of MutableLiveData")
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any, property: KProperty<*>): T {
        return liveData.value as T
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        if (liveData is MutableLiveData<T>) {
            if (distinct && value == liveData.value) {
                return
            }

            if (Looper.getMainLooper().thread == Thread.currentThread()) {
                liveData.value = value
            }
            else {
                liveData.postValue(value)
            }
        }
        else {
            throw IllegalArgumentException("Property is not instance of MutableLiveData")
        }
    }
}
