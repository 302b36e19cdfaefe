package com.ixlevia.clipstudio.ui.activities

import android.app.Activity
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.View
import com.google.android.material.slider.RangeSlider
import com.ixlevia.clipstudio.coreclip.models.ClipItem
import com.ixlevia.posters.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/**
 * The editor sends a picked video to the trim screen (TrimVideoActivity.start, request 123); the part the range
 * slider keeps comes back as the ClipItem whose interval the editor puts into the video layer.
 */
@RunWith(RobolectricTestRunner::class)
class TrimVideoActivityTest {
    @Test
    fun returnsTheClipWithTheKeptRange() {
        val video = Uri.parse("content://media/external/video/media/7")
        val source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), video)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360")

        val editor = Robolectric.buildActivity(Activity::class.java).setup().get()
        TrimVideoActivity.start(editor, video, returnResult = true)
        val request = shadowOf(editor).nextStartedActivityForResult
        assertEquals(123, request.requestCode)

        val trim = Robolectric.buildActivity(TrimVideoActivity::class.java, request.intent).setup().visible().get()
        trim.findViewById<RangeSlider>(R.id.trim_range).values = listOf(500f, 1500f)
        trim.findViewById<View>(R.id.trim_done).performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(trim).resultCode)
        val clip = ClipItem.fromIntent(shadowOf(trim).resultIntent)
        assertEquals(video, clip.uri)
        assertEquals(500L, clip.interval.timeStart)
        assertEquals(1500L, clip.interval.timeEnd)
    }
}
