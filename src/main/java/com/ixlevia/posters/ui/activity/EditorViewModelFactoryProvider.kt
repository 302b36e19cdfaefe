/*
 * Returns the activity's default ViewModel factory, read on each call rather than when the
 * provider is built.
 */
package com.ixlevia.posters.ui.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

public class EditorViewModelFactoryProvider(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
