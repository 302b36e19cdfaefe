package com.ixlevia.posters.ui.fragment

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.backend.Backend
import com.ixlevia.lib.backend.api.auth.AuthDataManager
import com.ixlevia.lib.backend.api.auth.data.AuthData
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.config.auth.ApiAuthDataManager
import com.ixlevia.posters.R
import com.ixlevia.posters.viewmodel.LayerPhotoViewModel
import java.io.File
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import testsupport.BackendStub
import testsupport.idleUntil

/**
 * G2: the editor's segmentation dialog, opened on a photo layer as StyleController opens it, sends the
 * photo to the background-removal API (stand-in) and "Use this image" hands the layer a cut-out whose
 * background is transparent.
 */
@RunWith(RobolectricTestRunner::class)
class SegmentationPreviewDialogTest {
    @Test
    fun removesTheBackgroundAndHandsTheCutOutToTheLayer() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Online: the active network has validated internet access.
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        val online = ShadowNetworkCapabilities.newInstance().apply {
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
        // The app's token store; the sign-in identity is fixed, as it carries the APK's signer
        // certificate, which a test build does not have.
        val auth = object : AuthDataManager by ApiAuthDataManager(activity.application) {
            override suspend fun getAuthData() = AuthData("user-1", activity.packageName, 208, "info", "", emptyMap())
        }
        Backend.initWithUrl(auth, BackendStub.baseUrl)
        // A light photo with a dark red square in the middle.
        val photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.rgb(240, 240, 235))
            for (x in 20 until 44) for (y in 12 until 36) setPixel(x, y, Color.rgb(200, 30, 40))
        }
        val file = File(activity.cacheDir, "photo.png").apply { outputStream().use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val layer = ViewModelProvider(activity)[LayerPhotoViewModel::class.java]
        layer.setLayer(UUID.randomUUID(), PhotoPath.ofPath(file.absolutePath), 0, null)

        val dialog = SegmentationPreviewDialog()
        dialog.show(activity.supportFragmentManager, SegmentationPreviewDialog::class.java.simpleName)
        shadowOf(Looper.getMainLooper()).idle()
        val use = dialog.requireView().findViewById<Button>(R.id.positive_btn)
        idleUntil(20000) { use.text == activity.getString(R.string.use_this_image) && use.isEnabled }
        use.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val cutOut = BitmapFactory.decodeFile(layer.uriEvent.value!!.peekContent().path)
        assertEquals(255, Color.alpha(cutOut.getPixel(cutOut.width / 2, cutOut.height / 2)))
        assertEquals(0, Color.alpha(cutOut.getPixel(1, 1)))
    }
}
