/*
 * Sets the value directly on the main thread and posts it from any other thread, where setValue is
 * not allowed.
 */
package com.ixlevia.photostudio.utils.extensions

import android.os.Looper
import androidx.lifecycle.MutableLiveData

fun <T> MutableLiveData<T>.postOrSetValue(newValue: T) {
    if (Looper.getMainLooper().thread == Thread.currentThread()) {
        value = newValue
        return
    }

    postValue(newValue)
}
