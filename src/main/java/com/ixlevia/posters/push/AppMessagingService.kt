/*
 * Turns incoming Firebase push messages into a system notification. onMessageReceived drops the
 * message if the remote flag IS_PUSH_ENABLED is off, logs receipt, and stops when the app is in
 * the foreground. Otherwise it records version fields in remote config, then handlePush resolves
 * the texts, builds a PushAction and may fetch an image. showNotification attaches that PushAction
 * to the tap intent for MainActivity and to the dismiss intent for CancelPushBroadcastReceiver.
 * Both runBlocking and the Glide get() block the calling thread.
 */
package com.ixlevia.posters.push

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.flurry.android.marketing.messaging.FlurryMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ixlevia.photostudio.utils.AndroidVersion
import com.ixlevia.photostudio.utils.CommonUtils
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.ui.activity.MainActivity
import kotlinx.coroutines.runBlocking
import logging.Logger
import app.context.StudioLib
import kotlin.math.sign
import java.util.concurrent.ExecutionException

@SuppressLint("MissingFirebaseInstanceTokenRefresh")
class AppMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        if (!StudioLib.getRemoteConfig().getBoolean("IS_PUSH_ENABLED")) {
            StudioLib.logMessage("new_push_notification_disabled")
            return
        }

        val pushMessage = remoteMessage.toPushMessage()
        StudioLib.logEventPairs("new_push_notification_received", arrayOf("uid", pushMessage.uid))

        // Receipt is logged before this check, so a foreground message is counted but is neither
        // shown nor used to update stored versions.
        if (FlurryMessaging.isAppInForeground()) return

        storePushVersion(pushMessage)

        handlePush(pushMessage, remoteMessage)
    }

    private fun handlePush(pushMessage: PushMessage, remoteMessage: RemoteMessage) {
        val message = pushMessage.resolveBody(remoteMessage)
        val title = pushMessage.resolveTitle(remoteMessage)
        // No notification is shown only when both texts are empty; one empty field alone is still
        // shown.
        if (message.isEmpty() && title.isEmpty()) return

        val pushAction = runBlocking { pushMessage.toPushAction() }

        val imageUrl = pushMessage.picUrl
        if (imageUrl.isNotEmpty()) {
            // USE_CACHE3 chooses between keeping the decoded image in Glide's disk cache
            // (RESOURCE) and skipping the disk cache (NONE).
            val useCache3 = StudioLib.getRemoteConfig().getBoolean("USE_CACHE3")
            val futureTarget = Glide.with(App.getInstance())
                .asBitmap()
                .load(imageUrl)
                .apply(RequestOptions().diskCacheStrategy(if (useCache3) DiskCacheStrategy.RESOURCE else DiskCacheStrategy.NONE))
                .submit()

            val bitmap = try {
                // A failed load arrives as an ExecutionException, and the notification is then
                // posted without a picture.
                futureTarget.get()
            } catch (e: ExecutionException) {
                Logger.e(e, "Push image load error")
                null
            }
            showNotification(pushAction, message, title, bitmap)

            futureTarget.cancel(false)
        } else {
            showNotification(pushAction, message, title, null)
        }
    }

    /**
     * Order of precedence: if message names a string resource, its text wins; next comes the
     * notification payload body; last comes the raw message. resolveTitle applies the same order
     * to the title.
     */
    private fun PushMessage.resolveBody(remoteMessage: RemoteMessage): String {
        val message = message
        val id = CommonUtils.getResourceId(message, "string")
        if (id != 0) return resources.getString(id)
        val notificationInfo = remoteMessage.notification
        notificationInfo?.body?.let { return it }
        return message
    }

    private fun PushMessage.resolveTitle(remoteMessage: RemoteMessage): String {
        val title = title
        val id = CommonUtils.getResourceId(title, "string")
        if (id != 0) return resources.getString(id)
        val notificationInfo = remoteMessage.notification
        notificationInfo?.title?.let { return it }
        return title
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun showNotification(pushAction: PushAction?, message: String, title: String, bitmap: Bitmap?) {
        val context = StudioLib.getAppContext()

        // dismissing the notification
        val cancelPushIntent = Intent(context, CancelPushBroadcastReceiver::class.java).apply {
            action = "ACTION_CANCEL_PUSH"
            putExtra("PUSH_ACTION", pushAction)
        }
        // Both pending intents use request code 0 with FLAG_UPDATE_CURRENT, so each new push
        // replaces the PUSH_ACTION extra held by earlier ones.
        val cancelPendingIntent =
            PendingIntent.getBroadcast(context, 0, cancelPushIntent, getPendingIntentFlags())

        // press on notification message
        val clickOnPushIntent = Intent(context, MainActivity::class.java).apply {
            action = "ACTION_CLICK_ON_PUSH"
            flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            putExtra("PUSH_ACTION", pushAction)
        }
        val clickOnPushPendingIntent =
            PendingIntent.getActivity(context, 0, clickOnPushIntent, getPendingIntentFlags())

        val builder = NotificationCompat.Builder(context, "poster_push_channel")
            .setAutoCancel(true)
            .setContentIntent(clickOnPushPendingIntent)
            .setDefaults(getSmallIconRes())
            .setSmallIcon(R.drawable.ic_push)
            .setDeleteIntent(cancelPendingIntent)
        builder.setContentTitle(title)
        builder.setContentText(message)

        // With a bitmap, the expanded view shows the picture with the message as its summary;
        // without one, it shows the full message text.
        var notification = if (bitmap != null) {
            val bigPictureStyle = NotificationCompat.BigPictureStyle(builder)
            bigPictureStyle.bigPicture(bitmap)
                .setSummaryText(message)
            bigPictureStyle.build()
        } else {
            val bigTextStyle = NotificationCompat.BigTextStyle(builder)
            bigTextStyle.bigText(message).build()
        }
        notification?.let { it.flags = it.flags or Notification.FLAG_AUTO_CANCEL }

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // On Oreo and later, a notification needs a channel whose id matches the builder's.
        // Creating a channel again with the same id adds no second channel.
        if (AndroidVersion.isAtLeastOreo()) {
            val channel = NotificationChannel(
                "poster_push_channel",
                "What's New Channel",
                NotificationManager.IMPORTANCE_DEFAULT,
            )
            channel.lightColor = Color.GREEN
            channel.enableLights(true)
            manager.createNotificationChannel(channel)
        }
        // Every push is posted with id 0, so a new one replaces any notification from this service
        // that is still shown.
        manager.notify(0, notification)
    }

    private fun getSmallIconRes(): Int {
        return 7
    }

    private fun getPendingIntentFlags(): Int {
        return PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    }

    private fun storePushVersion(pushMessage: PushMessage) {
        val appVersion = pushMessage.appVersion
        val pushVersion = pushMessage.pushVersion

        val pushWithVersionCame = "1"
        val remoteConfig = StudioLib.getRemoteConfig()

        // Values that are empty or equal to the text "null" are ignored, both here and for
        // pushVersion below.
        if (appVersion.isNotEmpty() && "null" != appVersion) {
            // mark that a push with a version parameter came
            remoteConfig.setString("PUSH_WITH_VERSION_CAME", pushWithVersionCame)
            // store the push version parameter
            remoteConfig.setString("PUSH_APP_VERSION", appVersion)
        }

        if (pushVersion.isNotEmpty() && "null" != pushVersion) {
            var latestStoredPushVersion = remoteConfig.getString("PUSH_VERSION")

            // On the first versioned push, the incoming value is stored and then compared with
            // itself, so nothing else changes.
            if (TextUtils.isEmpty(latestStoredPushVersion)) {
                remoteConfig.setString("PUSH_VERSION", pushVersion)
                latestStoredPushVersion = pushVersion
            }

            // Trailing empty parts are dropped, so "2.3." splits into ["2","3"], while "." yields
            // no parts and is skipped by the size check.
            val storedVerParts = latestStoredPushVersion!!.split("\\.".toRegex()).dropLastWhile {
                it.isEmpty()
            }.toTypedArray()

            val pushVerParts = pushVersion.split("\\.".toRegex()).dropLastWhile {
                it.isEmpty()
            }.toTypedArray()

            if (storedVerParts.size != 0 && pushVerParts.size != 0) {
                try {
                    val storedMajor = Integer.parseInt(storedVerParts[0])
                    val pushMajor = Integer.parseInt(pushVerParts[0])

                    // A higher major version stores the new version and resets
                    // PUSH_FOR_VERSION_OPENED. For example, stored "2.9" and push "3.0" compare 2
                    // < 3. Otherwise compareVersions decides: stored "2.3" and push "2.10" give
                    // -1, so "2.10" is stored. Older or equal versions change nothing.
                    if (storedMajor < pushMajor) {
                        remoteConfig.setString("PUSH_VERSION", pushVersion)
                        remoteConfig.setString("PUSH_FOR_VERSION_OPENED", "0")
                    } else if (compareVersions(latestStoredPushVersion, pushVersion) < 0) {
                        remoteConfig.setString("PUSH_VERSION", pushVersion)
                        if (remoteConfig.getBoolean("PUSH_FOR_VERSION_OPENED")) {
                            remoteConfig.setString("PUSH_FOR_VERSION_OPENED", "0")
                        }
                    }
                } catch (e: NumberFormatException) {
                    Logger.e(e, "Parse push version error")
                }
            }
        }

    }

    companion object {
        /**
         * Returns -1, 0 or 1. Parts are skipped while their text matches, and the first differing
         * part is compared as integers: "1.2" against "1.10" compares 2 with 10 and returns -1.
         * When one list runs out, the longer list counts as greater, so "1.2" against "1.2.1"
         * returns -1.
         */
        fun compareVersions(str1: String, str2: String): Int {
            val v1Parts = str1.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val v2Parts = str2.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            var i = 0
            while (i < v1Parts.size && i < v2Parts.size && v1Parts[i] == v2Parts[i]) i++

            return if (i < v1Parts.size && i < v2Parts.size) {
                val diff = Integer.valueOf(v1Parts[i]).compareTo(Integer.valueOf(v2Parts[i]))
                diff.sign
            } else {
                v1Parts.size.compareTo(v2Parts.size).sign
            }
        }
    }
}
