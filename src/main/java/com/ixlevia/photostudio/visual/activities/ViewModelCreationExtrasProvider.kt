/*
 * Supplies CreationExtras for a ViewModel lookup: the producer's result when one is given, else
 * the activity's defaults.
 */
package com.ixlevia.photostudio.visual.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class ViewModelCreationExtrasProvider(
    private val extrasProducer: (() -> CreationExtras)? = null,
    private val activity: ComponentActivity,
) : () -> CreationExtras {
    override fun invoke(): CreationExtras =
        extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
