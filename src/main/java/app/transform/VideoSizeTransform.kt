package app.transform

import android.media.MediaFormat
import com.ixlevia.posters.utils.VideoFrameHelper
import com.otaliastudios.transcoder.common.Size
import com.otaliastudios.transcoder.resize.Resizer

/**
 * The size the video is encoded at: the requested width x height, or, when the device's H.264
 * encoder does not take it, that size made smaller by tenths (sides kept even) until it does.
 * onSizeChanged hears the size actually used when it differs from the requested one.
 */
class VideoSizeTransform(
    private val width: Int,
    private val height: Int,
    private val mimeType: String,
    private val onSizeChanged: (Int, Int) -> Unit
) : Resizer {

    override fun getOutputSize(inputSize: Size): Size {
        var w = width
        var h = height
        while (mimeType == MediaFormat.MIMETYPE_VIDEO_AVC && w > 2 && h > 2 && !VideoFrameHelper.isSizeSupported(w, h)) {
            w = w * 9 / 10 / 2 * 2
            h = h * 9 / 10 / 2 * 2
        }
        if (w != width || h != height) {
            onSizeChanged(w, h)
        }
        return Size(w, h)
    }
}
