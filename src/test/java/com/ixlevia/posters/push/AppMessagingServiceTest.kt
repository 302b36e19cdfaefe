/*
 * Robolectric tests that hand a push straight to AppMessagingService as a RemoteMessage made of
 * plain data keys, then read what it posts through the shadow NotificationManager. Each test opens
 * a local ContentServer in a use block, so the server is closed when the test ends. Each test also
 * marks the app's own process as cached through the shadow ActivityManager, so the service sees no
 * screen of the app in front. The first test goes on to replay the notification's content intent
 * into a stopped MainActivity and checks which activity that starts. The second calls the service
 * on a separate thread, where a picture download fails.
 */
package com.ixlevia.posters.push

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.ui.activity.MainActivity
import com.ixlevia.posters.ui.activity.StylesGridActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.idleUntil

/**
 * B10: a push naming a category arrives at the messaging service, which posts a notification; tapping
 * it brings MainActivity back with the push action, and the main screen opens that category's grid.
 */
@RunWith(RobolectricTestRunner::class)
class AppMessagingServiceTest {
    @Test
    fun categoryPushNotifiesAndItsTapOpensTheCategory() {
        ContentServer.start().use {
            val app = RuntimeEnvironment.getApplication()
            // The app runs, then goes to the background.
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            val main = controller.get()
            val feed = main.findViewById<RecyclerView>(R.id.recyclerView)
            // Waits until the settings know the "whatsnew" category and the feed shows items, so
            // the category the push names is loaded before the app goes to the background.
            idleUntil { App.requireSettings().getCategory("whatsnew") != null && (feed.adapter?.itemCount ?: 0) > 0 }
            // Pausing and stopping keeps this MainActivity instance alive but out of front, so the
            // tap later reaches an existing, stopped activity rather than a new one.
            controller.pause().stop()
            // The push arrives while the app is in the background (no screen of it in front).
            val process = RunningAppProcessInfo(app.packageName, android.os.Process.myPid(), null)
                .apply { importance = RunningAppProcessInfo.IMPORTANCE_CACHED }
            // The shadow's process list replaces what Robolectric would report, so any process
            // lookup the service makes finds only this cached entry for the app's pid.
            shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
            // Only a data map is set, with no notification block, so the title and text the test
            // expects come from the "title" and "message" keys.
            val message = RemoteMessage.Builder("posters@push").setData(
                mapOf("uid" to "push-7", "title" to "New styles", "message" to "See what's new", "categorySku" to "whatsnew")
            ).build()
            // create() runs the service's onCreate first; here onMessageReceived runs on the
            // test's main thread.
            Robolectric.buildService(AppMessagingService::class.java).create().get().onMessageReceived(message)

            val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // single() fails the test if the service posted no notification or more than one.
            val notification = shadowOf(manager).allNotifications.single()
            assertEquals("New styles", notification.extras.getString(Notification.EXTRA_TITLE))
            // The text extra is read as a CharSequence and turned into a String, because it may be
            // stored as a non-String text.
            assertEquals("See what's new", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

            // savedIntent is the Intent wrapped by the PendingIntent; Robolectric does not fire
            // it, so the test delivers it by hand.
            val tap = shadowOf(notification.contentIntent).savedIntent
            // newIntent gives the tap's intent to the existing activity, and restart then resume
            // bring it back to the front, where it acts on the push.
            controller.newIntent(tap).restart().resume()
            // The grid is started asynchronously; peek leaves the queued intent in place for the
            // next line to take.
            idleUntil { shadowOf(main).peekNextStartedActivityForResult() != null }
            val started = shadowOf(main).nextStartedActivityForResult
            assertEquals(StylesGridActivity::class.java.name, started.intent.component!!.className)
            // The extra must carry the categorySku sent in the push.
            assertEquals("whatsnew", started.intent.getStringExtra("CATEGORY_SKU"))
        }
    }

    /** A push whose picture cannot be loaded (not on the server) still posts its notification, without the picture. */
    @Test
    fun pushWithAPictureThatFailsToLoadStillNotifies() {
        ContentServer.start().use { server ->
            val app = RuntimeEnvironment.getApplication()
            // This MainActivity only makes the app run and then go to the background; the instance
            // is not used again.
            Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop()
            val process = RunningAppProcessInfo(app.packageName, android.os.Process.myPid(), null)
                .apply { importance = RunningAppProcessInfo.IMPORTANCE_CACHED }
            shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
            val message = RemoteMessage.Builder("posters@push").setData(
                mapOf("uid" to "push-8", "title" to "New styles", "message" to "See what's new",
                    "picUrl" to server.baseUrl + "/cdn.content.example/push/missing.jpg")
            ).build()
            val service = Robolectric.buildService(AppMessagingService::class.java).create().get()
            // Firebase hands a push to the service on a worker thread, where the picture is loaded.
            var failure: Throwable? = null
            // runCatching keeps any throwable from the worker; the var is read only after isAlive
            // returns false, and detecting the thread's end that way makes its writes visible.
            val worker = Thread { failure = runCatching { service.onMessageReceived(message) }.exceptionOrNull() }
            worker.start()
            // Waits up to 30 000 ms for the worker to finish its load attempt and post.
            idleUntil(30_000) { !worker.isAlive }
            // A failed picture load must not escape onMessageReceived as an exception.
            assertNull(failure)

            val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            assertEquals("New styles", shadowOf(manager).allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
        }
    }

    /** A push whose style id is empty still reaches the notification (the id counts as absent). */
    @Test
    fun pushWithAnEmptyStyleIdStillNotifies() {
        ContentServer.start().use {
            val app = RuntimeEnvironment.getApplication()
            // No activity is started in this test; the cached process entry alone puts the app in
            // the background.
            val process = RunningAppProcessInfo(app.packageName, android.os.Process.myPid(), null)
                .apply { importance = RunningAppProcessInfo.IMPORTANCE_CACHED }
            shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
            val message = RemoteMessage.Builder("posters@push").setData(
                mapOf("uid" to "push-8", "title" to "New styles", "message" to "See what's new", "categorySku" to "whatsnew", "styleId" to "")
            ).build()
            Robolectric.buildService(AppMessagingService::class.java).create().get().onMessageReceived(message)

            val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            assertEquals("New styles", shadowOf(manager).allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
        }
    }
}
