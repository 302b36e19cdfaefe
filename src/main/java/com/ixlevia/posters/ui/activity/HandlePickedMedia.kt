/*
 * Routes a picked media URI to the video trimmer or to the image opener, depending on its type.
 */
package com.ixlevia.posters.ui.activity

import android.net.Uri
import com.ixlevia.clipstudio.ui.activities.TrimVideoActivity
import com.ixlevia.posters.utils.VideoFrameHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun EditorActivity.handlePickedMedia(uri: Uri) {
    // The video check runs on the IO dispatcher, so the probe stays off the calling thread.
    val isVideo = withContext(Dispatchers.IO) {
        VideoFrameHelper.isVideo(uri)
    }
    if (isVideo) {
        // If a video is selected
        TrimVideoActivity.start(this, uri, startOnlineEditor = true)
    } else {
        openImageUri(uri, 102)
    }
}
