/*
 * Holds preview state for a pack: assigning packId looks up the pack and stores its downloaded
 * file name as a Uri.
 */
package com.ixlevia.photostudio.visual

import android.net.Uri

import androidx.lifecycle.ViewModel

import app.context.StudioLib

class VideoPreviewViewModel : ViewModel() {

    var packId: Int = -1
        set(value) {
            field = value
            loadVideo()
        }

    /**
     * Reading this before packId is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var videoPreviewUri: Uri
    var duration = 0
    var position = 0L

    private fun loadVideo() {
        val pack = StudioLib.getPacksStore().getPackById(packId)
        videoPreviewUri = Uri.parse(StudioLib.getDownloader().getFileName(pack))
    }
}
