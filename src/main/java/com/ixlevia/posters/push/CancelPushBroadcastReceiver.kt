/*
 * Logs a dismissal event with the push uid when a notification's delete intent arrives; other
 * actions, and intents without a PUSH_ACTION, are ignored.
 */
package com.ixlevia.posters.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.context.StudioLib

class CancelPushBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "ACTION_CANCEL_PUSH") {
            intent.getParcelableExtra<PushAction?>("PUSH_ACTION")?.let { pushAction ->
                StudioLib.logEventPairs("new_push_notification_cancelled", arrayOf("uid", pushAction.uid))
            }
        }
    }

}
