package com.ixlevia.posters.ui.activity

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * D6: "from files" on the start screen (after its one-time help) asks for storage access and, once
 * granted, opens the picture picker for several images.
 */
@RunWith(RobolectricTestRunner::class)
class PickPicturesTest {
    @Test
    fun grantedStorageOpensThePicturePicker() {
        ContentServer.start().use {
            val app = RuntimeEnvironment.getApplication()
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
            // the first tap shows the files help, the next one starts the pick
            main.findViewById<View>(R.id.start_from_file).performClick()
            Thread.sleep(600)
            main.findViewById<View>(R.id.start_from_file).performClick()
            val ask = shadowOf(main).lastRequestedPermission
            shadowOf(main).nextStartedActivity // the permission request
            shadowOf(app).grantPermissions(*ask.requestedPermissions)
            main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(ask.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            shadowOf(Looper.getMainLooper()).idle()
            val pick = shadowOf(main).nextStartedActivity
            assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
            assertEquals("image/*", pick.type)
            assertEquals(true, pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
            // The picked pictures go to CustomStyleBuilder.createCustomStyleFromUris; the test stops at the picker.
        }
    }
}
