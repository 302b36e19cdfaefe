package com.ixlevia.posters.ui.view

import android.net.Uri

internal class ReplaceOrAddPictureAction(private val index: Int, private val controller: StyleController, private val uri: Uri?) {
    fun run() {
        // Request code 101 adds a new photo layer, the others replace the selected one
        if (index == 101) {
            controller.styleLayout.addPhotoLayer(uri)
        } else {
            // Codes 100 and 102 never keep the ratio. Other codes keep it only when the style has
            // no save params.
            val keepRatio = index != 100 && index != 102 && controller.style.saveParams == null
            controller.styleLayout.replaceSelectedWithPhoto(uri, keepRatio = keepRatio)
        }
    }
}
