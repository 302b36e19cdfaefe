/*
 * Broadcasts one-shot reset, refresh and apply signals through one LiveData, setting IdleSignal
 * right after each so the stored value is idle again once the call returns.
 */
package com.ixlevia.photostudio.visual.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Sends one-shot signals, each one followed by [IdleSignal]
 */
class SignalViewModel : ViewModel() {
    val signalLiveData = MutableLiveData<Any>(IdleSignal)

    /**
     * Both writes use value, so this must run on the main thread.
     */
    fun postReset() {
        signalLiveData.value = ResetSignal
        signalLiveData.value = IdleSignal
    }

    fun postRefresh() {
        signalLiveData.value = RefreshSignal
        signalLiveData.value = IdleSignal
    }

    fun postApply() {
        signalLiveData.value = ApplySignal
        signalLiveData.value = IdleSignal
    }
}
