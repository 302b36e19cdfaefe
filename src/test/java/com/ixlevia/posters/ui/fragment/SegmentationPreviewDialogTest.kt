package com.ixlevia.posters.ui.fragment

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.View
import android.widget.Button
import app.backend.Backend
import com.ixlevia.lib.backend.api.auth.AuthDataManager
import com.ixlevia.lib.backend.api.auth.data.AuthData
import com.ixlevia.photostudio.utils.config.auth.ApiAuthDataManager
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.ui.layer.PhotoLayer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import testsupport.BackendStub
import testsupport.answer
import testsupport.grantAskedPermissions
import testsupport.idleUntil
import testsupport.openBlankDesign
import testsupport.page
import testsupport.panel
import testsupport.select

/**
 * G2: with background removal on in the remote config, a photo added from the editor's "+" menu comes through the
 * photo preview (kept as it is), and the photo's own options open the segmentation dialog; it sends the photo to
 * the background-removal API (stand-in) and "Use this image" puts a cut-out whose background is transparent on
 * the layer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SegmentationPreviewDialogTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() { BackendStub.baseUrl }
    }

    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun removesTheBackgroundOfTheEditorsPhoto() {
        val content = tmp.newFolder("content")
        File("stubs/content").copyRecursively(content)
        val config = File(content, "rconfig.vendor.example/posters/index.php")
        config.writeText(config.readText().replaceFirst("{", "{\n  \"segmentation_state\": {\"enabled\": \"1\"},"))
        ContentServer.start(content).use {
            val editor = openBlankDesign()
            // Online: the active network has validated internet access.
            val connectivity = editor.getSystemService(ConnectivityManager::class.java)
            val online = ShadowNetworkCapabilities.newInstance().apply {
                shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            }
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
            // The app's token store; the sign-in identity is fixed, as it carries the APK's signer
            // certificate, which a test build does not have. The base URL is the program's own (the
            // property BackendStub set before the App started).
            val auth = object : AuthDataManager by ApiAuthDataManager(editor.application) {
                override suspend fun getAuthData() = AuthData("user-1", editor.packageName, 208, "info", "", emptyMap())
            }
            Backend.init(auth)
            // A light photo with a dark red square in the middle.
            val photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply {
                eraseColor(Color.rgb(240, 240, 235))
                for (x in 20 until 44) for (y in 12 until 36) setPixel(x, y, Color.rgb(200, 30, 40))
            }
            val file = File(editor.cacheDir, "photo.png").apply { outputStream().use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) } }

            editor.findViewById<View>(R.id.add_picture).performClick()
            idleUntil(1000) { false }
            editor.grantAskedPermissions()
            editor.answer(Intent().setData(Uri.fromFile(file)))
            var preview: PhotoPreviewDialog? = null
            idleUntil { preview = editor.supportFragmentManager.findFragmentByTag(PhotoPreviewDialog::class.java.simpleName) as? PhotoPreviewDialog; preview?.view != null }
            preview!!.requireView().findViewById<View>(R.id.later_button).performClick()
            idleUntil { editor.page.layers.any { it is PhotoLayer } }
            val layer = editor.page.layers.first { it is PhotoLayer } as PhotoLayer
            editor.select(layer.bounds.centerX() to layer.bounds.centerY(), 5f to 5f)
            idleUntil { editor.panel() is PhotoOptionsFragment && editor.findViewById<View>(R.id.segmentation)?.isShown == true }

            editor.findViewById<View>(R.id.segmentation).performClick()
            var dialog: SegmentationPreviewDialog? = null
            idleUntil { dialog = editor.supportFragmentManager.findFragmentByTag(SegmentationPreviewDialog::class.java.simpleName) as? SegmentationPreviewDialog; dialog?.view != null }
            val use = dialog!!.requireView().findViewById<Button>(R.id.positive_btn)
            idleUntil(20000) { use.text == editor.getString(R.string.use_this_image) && use.isEnabled }
            use.performClick()
            idleUntil { (layer.style as StyleFile).uri != Uri.fromFile(file).toString() }

            val cutOut = BitmapFactory.decodeFile(Uri.parse((layer.style as StyleFile).uri).path)
            assertEquals(255, Color.alpha(cutOut.getPixel(cutOut.width / 2, cutOut.height / 2)))
            assertEquals(0, Color.alpha(cutOut.getPixel(1, 1)))
            assertTrue((layer.style as StyleFile).segmentationApplied)
        }
    }
}
