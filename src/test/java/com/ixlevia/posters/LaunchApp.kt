/*
 * Runs the app end to end in Robolectric. With the content server up and the store helper
 * installed, it gets the launcher activity from the package manager and makes it visible. It then
 * lets the app settle for a fixed time, checks that the home feed is not empty and draws the decor
 * view into a PNG.
 */
package com.ixlevia.posters

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import testsupport.PlayStore
import java.io.File
import java.io.FileOutputStream

/**
 * "Starts the program": runs the stub content server, launches the manifest's launcher activity with
 * the manifest's Application class and saves a PNG of its window (tools/run-app.sh).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class LaunchApp {
    @Test
    fun launchAndScreenshot() {
        ContentServer.start().use {
            PlayStore.install()
            val app = RuntimeEnvironment.getApplication()
            val launch: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            // asSubclass throws ClassCastException if the launcher class is not an Activity.
            val cls = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
            val activity = Robolectric.buildActivity(cls, launch).setup().visible().get()
            // The wait is a fixed ten seconds with no exit condition: each pass runs the main
            // looper's queued work, and the sleep gives background threads time to reach the
            // server.
            val end = System.currentTimeMillis() + 10000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(100)
            }
            // The home feed shows the groups and categories of the content server's remote config.
            val feed = activity.findViewById<RecyclerView>(R.id.recyclerView)
            assertTrue(feed.adapter!!.itemCount > 0)
            val root = activity.window.decorView
            // The decor view has a laid-out size because the activity was made visible;
            // createBitmap throws if the width or height is zero.
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            // If the screenshot.out system property is set, it replaces the default path.
            val out = File(System.getProperty("screenshot.out") ?: "target/screenshots/launch.png")
            out.parentFile?.mkdirs()
            FileOutputStream(out).use { assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, it)) }
            println("LaunchApp: ${app.javaClass.name} started ${cls.name}; wrote ${out.absolutePath}")
        }
    }
}
