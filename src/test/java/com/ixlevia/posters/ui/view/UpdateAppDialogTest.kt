package com.ixlevia.posters.ui.view

import android.content.Intent
import android.os.Looper
import com.google.gson.JsonParser
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.activity.MainActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.PlayStore
import java.io.File
import java.nio.file.Files
import java.time.Duration

/**
 * B11: a remote config that names a newer app version makes the home screen offer the update on a cold start;
 * "update" opens the store page.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateAppDialogTest {
    companion object {
        private var server: ContentServer? = null

        /** The stub content with latest_version_code 300 in the remote config, served before App starts. */
        @BeforeClass @JvmStatic fun startServer() {
            val content = Files.createTempDirectory("content").toFile()
            File("stubs/content").copyRecursively(content)
            val config = File(content, "rconfig.vendor.example/posters/index.php")
            val json = JsonParser.parseString(config.readText()).asJsonObject
            json.addProperty("latest_version_code", 300)
            config.writeText(json.toString())
            server = ContentServer.start(content)
        }

        @AfterClass @JvmStatic fun stopServer() { server?.close() }
    }

    private fun <T> waitFor(get: () -> T?): T? {
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            get()?.let { return it }
            Thread.sleep(100)
        }
        return get()
    }

    @Test
    fun updateDialogOpensTheStorePage() {
        PlayStore.install()
        // Cold start: the prompt comes once billing setup has connected to the store.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = waitFor {
            main.supportFragmentManager.findFragmentByTag(UpdateAppDialog::class.java.simpleName)?.view
        }
        assertNotNull("update dialog shown", dialog)
        dialog!!.findViewById<android.view.View>(R.id.positive_btn).performClick()
        val market = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, market.action)
        assertEquals("market://details?id=${main.packageName}", market.dataString)
    }
}
