/*
 * Runs, under Robolectric, the editor path that turns a picked video into a trimmed video in a
 * photo layer. The media store is stubbed with the Videos provider and shadow metadata. The test
 * walks from the photo layer's options to its gallery and the device picker, and answers the
 * picker with the video URI. It then opens the trim screen from the for-result Intent the editor
 * started. The slider's kept range is checked in the trim result, which is handed back to the
 * editor and must reach the layer's StyleFile. The testsupport helpers handle editor setup, taps,
 * permission grants and looper waits.
 */
package com.ixlevia.clipstudio.ui.activities

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.slider.RangeSlider
import com.ixlevia.clipstudio.coreclip.models.ClipItem
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.data.style.FileType
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.ui.fragment.GalleryFragment
import com.ixlevia.posters.ui.fragment.PhotoOptionsFragment
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.layer.StyleTextLayer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import testsupport.answer
import testsupport.grantAskedPermissions
import testsupport.idleUntil
import testsupport.BackendStub
import testsupport.openGeneratedDesign
import testsupport.panel
import testsupport.select

/**
 * E4: a video picked for the editor's photo layer goes to the trim screen (TrimVideoActivity.start, request 123);
 * the part the range slider keeps comes back as the ClipItem that the editor puts into the layer as its video.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TrimVideoActivityTest {
    companion object {
        /**
         * The property is read only for the effect of reading it, before any test runs.
         */
        @BeforeClass @JvmStatic fun startBackend() { BackendStub.baseUrl }
    }

    /** The device's media store as far as the editor asks it: every item is a video (an empty file). */
    class Videos : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "video/mp4"
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.cacheDir, "clip.mp4").apply { createNewFile() }, ParcelFileDescriptor.MODE_READ_ONLY)
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun theKeptRangeLandsInThePhotoLayer() {
        ContentServer.start().use {
            val (editor, page) = openGeneratedDesign()
            val video = Uri.parse("content://media/external/video/media/7")
            Robolectric.setupContentProvider(Videos::class.java, MediaStore.AUTHORITY)
            // The metadata below is keyed by this data source, so a retriever given the same URI
            // reads a 2000 ms, 640x360 video although the file is empty.
            val source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), video)
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640")
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360")

            // the photo layer's gallery (storage access granted as it asks), its folder tile, the device's picker
            val photo = page.layers.first { it is PhotoLayer } as PhotoLayer
            val text = page.layers.first { it is StyleTextLayer<*> }.bounds
            // Two points are passed: one 5 px inside the photo layer's top-left corner, one at the
            // text layer's centre.
            editor.select(photo.bounds.left + 5 to photo.bounds.top + 5, text.centerX() to text.centerY())
            idleUntil { editor.panel() is PhotoOptionsFragment }
            val options = editor.panel()!!
            options.requireView().findViewById<View>(R.id.gallery).performClick()
            idleUntil { options.childFragmentManager.findFragmentById(R.id.fragment_layout) is GalleryFragment }
            val gallery = options.childFragmentManager.findFragmentById(R.id.fragment_layout)!!.requireView().findViewById<RecyclerView>(R.id.recycler_view)
            idleUntil { gallery.findViewById<View>(R.id.folder) != null }
            // Granted after the gallery has asked for storage access, before the folder tile is
            // tapped.
            editor.grantAskedPermissions()
            // what the screens before the editor started is left behind
            generateSequence { shadowOf(editor).nextStartedActivityForResult }.count()
            gallery.findViewById<View>(R.id.folder).performClick()
            // The picker's answer carries the video URI as its data.
            editor.answer(Intent().setData(video))
            var request: IntentForResult? = null
            // The lambda assigns request, so the value it found is kept after the wait.
            idleUntil { request = shadowOf(editor).nextStartedActivityForResult; request != null }
            assertEquals(123, request!!.requestCode)

            val trim = Robolectric.buildActivity(TrimVideoActivity::class.java, request!!.intent).setup().visible().get()
            // Values are in ms of the 2000 ms video: 500 to 1500 is kept.
            trim.findViewById<RangeSlider>(R.id.trim_range).values = listOf(500f, 1500f)
            trim.findViewById<View>(R.id.trim_done).performClick()

            assertEquals(Activity.RESULT_OK, shadowOf(trim).resultCode)
            val clip = ClipItem.fromIntent(shadowOf(trim).resultIntent)
            assertEquals(video, clip.uri)
            assertEquals(500L, clip.interval.timeStart)
            assertEquals(1500L, clip.interval.timeEnd)

            // Delivers the trim result to the editor under the original request Intent.
            shadowOf(editor).receiveResult(request!!.intent, Activity.RESULT_OK, shadowOf(trim).resultIntent)
            // The layer's style changes asynchronously, so the wait runs until its type is
            // MASKED_VIDEO.
            idleUntil { (photo.style as StyleFile).type == FileType.MASKED_VIDEO }
            val file = photo.style as StyleFile
            assertEquals(FileType.MASKED_VIDEO to video.toString(), file.type to file.uri)
            // The kept range reaches the layer unchanged, in ms.
            assertEquals(500L to 1500L, file.videoStart to file.videoEnd)
        }
    }
}
