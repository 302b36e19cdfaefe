/*
 * A function object that supplies ViewModel creation extras for the activity whenever it is
 * called.
 */
package com.ixlevia.posters.ui.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

internal class MainActivityCreationExtras(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {
    /**
     * Uses the producer's extras when a producer was given; otherwise falls back to the activity's
     * defaults.
     */
    override fun invoke(): CreationExtras =
        extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
