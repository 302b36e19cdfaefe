package com.ixlevia.clipstudio.ui.activities

import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.slider.RangeSlider
import com.ixlevia.clipstudio.coreclip.models.ClipItem
import com.ixlevia.clipstudio.coreclip.models.ClipVideoItem
import com.ixlevia.clipstudio.data.TrimVideoCookie
import com.ixlevia.clipstudio.operations.VideoOperation
import com.ixlevia.posters.R

/**
 * Trims a picked video before it goes into a poster layer: the clip plays in a loop, a range
 * slider picks the part to keep, and the clip returns as a ClipItem with a trim operation
 * (request code 123, read by the editor through ClipItem.fromIntent).
 */
class TrimVideoActivity : AppCompatActivity() {

    private lateinit var clip: ClipVideoItem

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trim_video)
        val uri = intent.data ?: return finish()
        clip = readClip(uri)
        val videoView = findViewById<VideoView>(R.id.trim_video_view)
        val range = findViewById<RangeSlider>(R.id.trim_range)
        range.valueTo = clip.fullDuration.toFloat()
        range.values = listOf(0f, range.valueTo)
        // Moving either thumb shows the frame at that point.
        range.addOnChangeListener { _, value, fromUser -> if (fromUser) videoView.seekTo(value.toInt()) }
        videoView.setOnPreparedListener { it.isLooping = true }
        videoView.setVideoURI(uri)
        videoView.start()
        findViewById<View>(R.id.trim_done).setOnClickListener { returnClip(range.values[0], range.values[1]) }
    }

    /** The trim cookie holds the kept part as fractions of the full length. */
    private fun returnClip(start: Float, end: Float) {
        val full = clip.fullDuration.toFloat()
        clip.addOperation(VideoOperation(3, TrimVideoCookie(clip.id, start / full, end / full)).apply { setItemId(clip.id) })
        val data = Intent()
        ClipItem.putInIntent(data, clip)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    private fun readClip(uri: Uri): ClipVideoItem {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(this, uri)
            fun read(key: Int) = retriever.extractMetadata(key)?.toLongOrNull() ?: 0L
            return ClipVideoItem(
                "",
                uri,
                read(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt(),
                read(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt(),
                read(MediaMetadataRetriever.METADATA_KEY_DURATION),
                read(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION).toInt()
            )
        } finally {
            retriever.release()
        }
    }

    companion object {
        /**
         * Both callers are the poster editor, which reads the trimmed clip from its result, so the
         * clip is handed back whether returnResult or startOnlineEditor is set.
         */
        @JvmStatic
        fun start(activity: Activity, uri: Uri, returnResult: Boolean = false, startOnlineEditor: Boolean = false) {
            activity.startActivityForResult(Intent(activity, TrimVideoActivity::class.java).setData(uri), 123)
        }
    }
}
