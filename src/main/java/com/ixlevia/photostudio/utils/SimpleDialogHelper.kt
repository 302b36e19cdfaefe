/*
 * Shows a confirmation dialog on the given activity, with a fixed message and button texts from
 * resources. Button presses are passed to the given listener.
 */
package com.ixlevia.photostudio.utils

import android.app.Activity
import com.ixlevia.posters.R
import com.ixlevia.photostudio.visual.fragments.SimpleDialog

object SimpleDialogHelper {
    @JvmStatic
    fun showConfirmDialog(activity: Activity, listener: SimpleDialog.ButtonsListener) {
        SimpleDialog.newBuilder()
            .setMessage(R.string.dialogMessage)
            .setPositiveButton(R.string.positiveButtonText)
            .setNegativeButton(R.string.negativeButtonText)
            .build()
            .setButtonsListener(listener)
            .show(activity)
    }
}
