/*
 * A function object that returns the activity's default ViewModelProvider.Factory, reading it each
 * time it is invoked rather than at construction.
 */
package com.ixlevia.posters.ui.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal class MainActivityDefaultFactory(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
