/*
 * Holds the video preview state for one pack. loadVideoPreview stores the pack id, waits for the
 * packs store to finish, and then turns that pack's download URL into videoPreviewUri. position
 * and index are plain fields that callers set themselves.
 */
package com.ixlevia.photostudio.visual

import android.net.Uri
import androidx.lifecycle.ViewModel
import com.ixlevia.photostudio.utils.extensions.awaitPackCompletion
import app.context.StudioLib

class PackageVideoPreviewViewModel : ViewModel() {

    /**
     * Reading this before loadVideoPreview completes throws UninitializedPropertyAccessException.
     */
    lateinit var videoPreviewUri: Uri
    var packId = -1
        private set
    var position = 0L
    var index = 0

    suspend fun loadVideoPreview(packId: Int) {
        this.packId = packId
        initVideoPreview()
    }

    private suspend fun initVideoPreview() {
        val packsStore = StudioLib.getPacksStore()!!
        // This wait comes before getPack, so the pack is looked up only after the store finishes.
        packsStore.awaitPackCompletion()
        val pack = packsStore.getPack(packId)
        val url = StudioLib.getApiClient().getDownloadUrl(pack!!)
        videoPreviewUri = Uri.parse(url)
    }
}
