/*
 * Reports whether the Uri can be decoded as a photo, using the content resolver of the
 * controller's activity.
 */
package com.ixlevia.posters.ui.view

import android.net.Uri
import com.ixlevia.photostudio.data.FaceAwarePhoto

internal class IsAvailableByUriAction(private val uri: Uri, private val controller: StyleController) {
    fun run(): Boolean {
        return FaceAwarePhoto.isDecodableUri(uri.toString(), controller.activity.getContentResolver())
    }
}
