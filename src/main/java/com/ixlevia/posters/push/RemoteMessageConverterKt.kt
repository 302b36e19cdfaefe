/*
 * Builds a PushMessage from a Firebase RemoteMessage's data map, resolving the title and message
 * through the studio context's string resources when the lookup returns a nonzero id. Missing text
 * fields become empty strings, and missing numeric ids become -1.
 */
package com.ixlevia.posters.push

import com.google.firebase.messaging.RemoteMessage
import com.ixlevia.photostudio.utils.UiUtils
import app.context.StudioLib as PhotoStudioLib

fun RemoteMessage.toPushMessage(): PushMessage {
    val uid = data["uid"] ?: ""

    val studioContext = PhotoStudioLib.getContext()
    val resources = studioContext.getResources()

    // The data title is first tried as a string resource name. A result of 0 means no match, so
    // the notification title is used, then the raw data value.
    var resId = UiUtils.getResourceId(data["title"] ?: "", "string")
    val title = if (resId != 0) {
        resources.getString(resId)
    } else {
        notification?.title ?: data["title"] ?: ""
    }

    // resId is reused here. The message follows the same order: resource, then notification body,
    // then data value.
    resId = UiUtils.getResourceId(data["message"] ?: "", "string")
    val message = if (resId != 0) {
        resources.getString(resId)
    } else {
        notification?.body ?: data["message"] ?: ""
    }

    val picUrl = data["picUrl"] ?: ""
    // The literal text "null" counts as empty, so it gives "".
    val appVersion = data["version"]?.takeIf { it.isNotEmpty() && it != "null" } ?: ""
    val pushVersion = data["push_version"]?.takeIf { it.isNotEmpty() && it != "null" } ?: ""
    val packageName = data["packageName"] ?: ""
    val openUrl = data["openUrl"] ?: ""
    val newCategories = data["categories"] ?: ""
    val categorySku = data["categorySku"] ?: ""
    val tagId = data["tagId"] ?: ""
    // A missing, empty or non-numeric value gives -1.
    val styleId = data["styleId"]?.toIntOrNull() ?: -1
    val psPackId = data["psPackId"]?.toIntOrNull() ?: -1

    // The arguments are positional, so their order must match the PushMessage constructor.
    return PushMessage(uid, title, message, picUrl, appVersion, pushVersion,
            packageName, openUrl, newCategories, categorySku, tagId, styleId, psPackId)
}
