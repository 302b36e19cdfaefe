package com.ixlevia.photostudio.utils

import android.app.Activity
import com.ixlevia.posters.R.string as StringIds
import com.ixlevia.photostudio.visual.fragments.SimpleDialog

object SimpleDialogHelper {
    @JvmStatic
    fun showConfirmDialog(activity: Activity, listener: SimpleDialog.ButtonsListener) {
        SimpleDialog.newBuilder()
            .setMessage(StringIds.dialogMessage)
            .setPositiveButton(StringIds.positiveButtonText)
            .setNegativeButton(StringIds.negativeButtonText)
            .build()
            .setButtonsListener(listener)
            .show(activity)
    }
}
