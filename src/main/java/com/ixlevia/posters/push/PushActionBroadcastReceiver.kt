/*
 * Handles the cancel and click actions of a push notification whose intent carries the original
 * RemoteMessage in the "REMOTE_MSG" extra. A cancel only logs an analytics event. A click logs an
 * event and then opens the first available target: a store page for packageName, then the openUrl
 * address, and otherwise MainActivity.
 */
package com.ixlevia.posters.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.google.firebase.messaging.RemoteMessage
import com.ixlevia.posters.ui.activity.MainActivity
import com.ixlevia.posters.utils.ShareHelper
import app.context.StudioLib as AppHelper
import logging.Logger

class PushActionBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val remoteMessage = intent.getParcelableExtra<RemoteMessage>("REMOTE_MSG")
        // An intent without the message extra is ignored for both actions.
        if (remoteMessage != null) {
            if ("PUSH_ACTION_CANCEL" == intent.action) {
                AppHelper.logEventMap("new_push_notification_cancelled", emptyMap())
            } else if ("PUSH_ACTION_CLICK" == intent.action) {
                val data = remoteMessage.data
                var packageName: String? = null
                var openUrl: String? = null

                try {
                    if (data.containsKey("packageName")) {
                        packageName = data["packageName"]
                    }
                    if (data.containsKey("openUrl")) {
                        openUrl = data["openUrl"]
                    }
                } catch (e: Exception) {
                    Logger.error(e)
                }

                AppHelper.logEventMap("new_push_notification_opened", emptyMap())
                // packageName wins when both keys are present. TextUtils.isEmpty is true for null
                // as well as "", so the !! below only ever sees a non-empty value.
                if (!TextUtils.isEmpty(packageName)) {
                    ShareHelper.openMarketPage(context, packageName!!)
                } else if (!TextUtils.isEmpty(openUrl)) {
                    ShareHelper.openUrl(context, openUrl!!)
                } else {
                    val mainIntent = Intent(context, MainActivity::class.java)
                    mainIntent.action = "ACTION_CLICK_ON_PUSH"
                    // CLEAR_TOP brings back an existing MainActivity and drops the activities
                    // above it. NEW_TASK is required because a receiver's context is not an
                    // activity.
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(mainIntent)
                }
            }
        }
    }
}
