/*
 * A function object returning the activity's ViewModelStore, read when it is called rather than
 * when it is built.
 */
package com.ixlevia.posters.ui.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class MainActivityViewModelStore(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
