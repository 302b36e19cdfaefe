package com.ixlevia.photostudio.utils

import android.app.Activity
import com.ixlevia.posters.R.string as ResourceIdsTwo
import com.ixlevia.photostudio.visual.fragments.SimpleDialog

object SimpleDialogHelper {
    @JvmStatic
    fun showConfirmDialog(activity: Activity, listener: SimpleDialog.ButtonsListener) {
        SimpleDialog.newBuilder()
            .setMessage(ResourceIdsTwo.dialogMessage)
            .setPositiveButton(ResourceIdsTwo.positiveButtonText)
            .setNegativeButton(ResourceIdsTwo.negativeButtonText)
            .build()
            .setButtonsListener(listener)
            .show(activity)
    }
}
