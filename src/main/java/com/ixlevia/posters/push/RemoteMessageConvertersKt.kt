/*
 * Builds a PushMessage from a Firebase RemoteMessage's data map, resolving the title and message
 * through string resources when possible and giving every absent field a default.
 */
package com.ixlevia.posters.push

import com.google.firebase.messaging.RemoteMessage
import com.ixlevia.photostudio.utils.ResourceUtils
import app.context.StudioLib

fun RemoteMessage.toPushMessage(): PushMessage {
    val uid = data["uid"] ?: ""

    val resources = StudioLib.getAppContext().resources
    // set title
    val titleId = ResourceUtils.getResourceId(data["title"] ?: "", "string")
    // The data title is first read as a string resource name; a resource id of 0 falls back to the
    // notification title, then the raw data value, then an empty string.
    val title = if (titleId != 0) {
        resources.getString(titleId)
    } else {
        notification?.title ?: data["title"] ?: ""
    }

    // set message
    val messageId = ResourceUtils.getResourceId(data["message"] ?: "", "string")
    val message = if (messageId != 0) {
        resources.getString(messageId)
    } else {
        notification?.body ?: data["message"] ?: ""
    }

    val picUrl = data["picUrl"] ?: ""

    val appVersion = data["version"].let {
        // A literal "null" text is treated the same as a missing or empty version.
        if (it.isNullOrEmpty() || it == "null")  "" else it
    }
    val pushVersion = data["push_version"].let {
        if (it.isNullOrEmpty() || it == "null")  "" else it
    }

    val packageName = data["packageName"] ?: ""
    val openUrl = data["openUrl"] ?: ""

    val newCategories = data["categories"] ?: ""

    val categorySku = data["categorySku"] ?: ""

    val tagId = data["tagId"] ?: ""

    // A missing, empty or non-numeric value gives -1.
    val styleId = data["styleId"]?.toIntOrNull() ?: -1
    val psPackId = data["psPackId"]?.toIntOrNull() ?: -1

    return PushMessage(uid, title, message, picUrl, appVersion, pushVersion, packageName, openUrl,
            newCategories, categorySku, tagId, styleId, psPackId)
}
