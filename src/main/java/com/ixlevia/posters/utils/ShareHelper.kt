/*
 * Starts outside activities to view links, open store or social pages, compose support mail and
 * share media. Most openers first try an app-specific intent, either a custom URI scheme or one
 * pinned to a fixed package, and fall back to a plain web intent, often through a chooser, when
 * starting the first one throws. The mail methods build their text from the shared device-info and
 * subject helpers plus the analytics user id. The share methods ask the package manager for
 * matching activities and return silently when there are none. shareToSocialApp passes them an
 * intent already pinned to one package.
 */
package com.ixlevia.posters.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LabeledIntent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.core.net.toUri
import com.ixlevia.photostudio.utils.stats.PureAnalytics
import com.ixlevia.posters.R
import logging.Logger

object ShareHelper {

    /**
     * Ends with a newline so that callers can append the user id line straight after it.
     */
    private fun getDeviceInfo() = "OS: ${Build.VERSION.RELEASE}; " +
            "Device: ${Build.BRAND} ${Build.MODEL};\n"

    private fun getSupportSubject() =
            "LOGS Support request: Posters (Android)"

    /**
     * Maps a known social package to an in-app URI and a web URI. Any other package leaves both
     * null, and the method then returns without starting anything. The in-app intent is pinned to
     * that package, so if the app is missing, startActivity throws and the web URI opens through a
     * chooser instead.
     */
    @JvmStatic
    fun openSocialProfile(activity: Activity, packageName: String) {
        var appUri: Uri? = null
        var url: Uri? = null
        when (packageName) {
            "com.vkontakte.android" -> {
                appUri = Uri.parse("vkontakte://profile/-10000000")
                url = Uri.parse("http://vk.com/public10000000")
            }

            "com.instagram.android" -> {
                appUri = Uri.parse("http://instagram.com/_u/examplestudio")
                url = Uri.parse("https://instagram.com/examplestudio")
            }

            "com.facebook.katana" -> {
                appUri = Uri.parse("fb://page/100000000000000")
                url = Uri.parse("https://www.facebook.com/exampleapp/")
            }

            "com.twitter.android" -> {
                appUri = Uri.parse("twitter://user?user_id=10000000")
                url = Uri.parse("https://twitter.com/examplestudio")
            }
        }

        try {
            // These returns sit inside try but do not throw, so an unknown package never reaches
            // the catch fallback.
            appUri ?: return
            url ?: return
            val intent = Intent(Intent.ACTION_VIEW, appUri)
            intent.setPackage(packageName)
            activity.startActivity(intent)
        } catch (ex: Exception) {
            activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_VIEW, url), ""))
        }
    }

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK because the context may not be an activity. On any failure it
     * retries the same URI through a chooser and logs the original exception once that start has
     * returned.
     */
    @JvmStatic
    fun openUrl(context: Context, url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, url.toUri())
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (ex: Exception) {
            // Fall back to an app chooser
            val intent = Intent.createChooser(Intent(Intent.ACTION_VIEW, url.toUri()), "")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            Logger.e(ex)
        }
    }

    fun openStorePage(activity: Activity, packageName: String) {
        openMarketPage(activity, packageName)
    }

    /**
     * Tries the store app's market scheme first. If that throws, the same package id opens as a
     * web store page, so packageName "x.y" ends in details?id=x.y in both URIs.
     */
    @JvmStatic
    fun openMarketPage(context: Context, packageName: String) {
        try {
            var intent = Intent(Intent.ACTION_VIEW, "market://details?id=$packageName".toUri())
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (ex: Exception) {
            val browserIntent =
                Intent(Intent.ACTION_VIEW, "https://play.google.com/store/apps/details?id=$packageName".toUri())
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(browserIntent)
        }
    }

    /**
     * Only ActivityNotFoundException triggers the web fallback here, unlike the other openers,
     * which catch any Exception. The fallback watch URI carries the same video id and goes through
     * a chooser.
     */
    @JvmStatic
    fun openYouTubeVideo(context: Context, videoId: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, "vnd.youtube:$videoId".toUri())
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            val intent = Intent(
                Intent.ACTION_VIEW,
                "http://www.youtube.com/watch?v=$videoId".toUri()
            )
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(Intent.createChooser(intent, ""))
        }
    }

    /**
     * Pins the URL to the video app's package. If starting it throws, the same URL opens through a
     * chooser in any app that can view it.
     */
    @JvmStatic
    fun openInYouTubeApp(context: Context, url: String) {
        val appUri = url.toUri()
        val longUri = url.toUri()
        try {
            val intent = Intent(Intent.ACTION_VIEW, appUri)
            intent.setPackage("com.google.android.youtube")
            context.startActivity(intent)
        } catch (ex: Exception) {
            val browserIntent = Intent(Intent.ACTION_VIEW, longUri)
            context.startActivity(Intent.createChooser(browserIntent, ""))
        }
    }

    /**
     * Attaches the file as EXTRA_STREAM with read permission granted to the receiver. The mailto
     * ACTION_SENDTO selector limits resolution to mail apps, while the outer ACTION_SEND still
     * carries the attachment and extras.
     */
    @JvmStatic
    fun sendSupportEmailWithFile(activity: Activity, fileUri: Uri) {
        val deviceInfo = getDeviceInfo()
        val id = "User ID: ${PureAnalytics.userId}\n\n"
        val text = deviceInfo + id
        val subject = getSupportSubject()
        val intent = Intent(Intent.ACTION_SEND)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .putExtra(Intent.EXTRA_STREAM, fileUri)
            .putExtra(Intent.EXTRA_EMAIL, arrayOf("support@examplestudio.example"))
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, text)
        intent.setSelector(Intent(Intent.ACTION_SENDTO, "mailto:".toUri()))
        activity.startActivity(Intent.createChooser(intent, activity.resources.getText(R.string.send_to)))
    }

    /**
     * Uses ACTION_SENDTO with mailto data directly, so only mail apps match and no file is
     * attached.
     */
    @JvmStatic
    fun sendErrorReport(activity: Activity, error: String) {
        val deviceInfo = getDeviceInfo()
        val id = "User ID: ${PureAnalytics.userId}\n\n"
        // The body is the device line, the user id line with a blank line after it, then the error
        // text.
        val text = deviceInfo + id + error
        val subject = getSupportSubject()
        val emailIntent =
            Intent()
                .putExtra(Intent.EXTRA_EMAIL, arrayOf("support@examplestudio.example"))
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, text)
                .setAction(Intent.ACTION_SENDTO)
                .setData("mailto:".toUri())
        activity.startActivity(Intent.createChooser(emailIntent, activity.resources.getText(R.string.send_to)))
    }

    /**
     * Shows a chooser for one or many image URIs, and its result comes back under requestCode. It
     * resolves every matching activity itself to build one labeled intent per target, skipping
     * this app's own package and putting the two social packages first.
     */
    @JvmStatic
    fun shareImages(activity: Activity, uriList: List<Uri>, requestCode: Int, shareIntent: Intent) {
        val extras = Bundle()
        // A single URI goes out as ACTION_SEND with one parcelable. Any other count, empty
        // included, uses ACTION_SEND_MULTIPLE.
        if (uriList.size == 1) {
            shareIntent.action = Intent.ACTION_SEND
            extras.putParcelable(Intent.EXTRA_STREAM, uriList[0])
        } else {
            // Copies into an ArrayList because putParcelableArrayList takes that type.
            val fileList = ArrayList(uriList.filterNotNull())
            shareIntent.action = Intent.ACTION_SEND_MULTIPLE
            extras.putParcelableArrayList(Intent.EXTRA_STREAM, fileList)
        }
        shareIntent.putExtras(extras)
        shareIntent.type = "image/*"
        val manager: PackageManager = activity.packageManager
        val resInfo = manager.queryIntentActivities(shareIntent, PackageManager.GET_META_DATA)

        // No activity can receive the share, so no chooser is shown and no result is delivered.
        if (resInfo.isEmpty()) return

        val intentList: ArrayList<LabeledIntent> = ArrayList()
        val instagramIntentList: ArrayList<LabeledIntent> = ArrayList()

        for (aResInfo in resInfo) {
            val packageName = aResInfo.activityInfo.packageName
            if ("com.ixlevia.posters" == packageName) continue

            // Each copy targets one exact component, so the chooser lists it as a separate entry
            // with that app's label and icon.
            val intent = Intent(shareIntent.action)
                .setType(shareIntent.type)
                .putExtras(extras)
                .setComponent(ComponentName(packageName, aResInfo.activityInfo.name))
                .setPackage(packageName)
            val labeledIntent = LabeledIntent(intent, packageName, aResInfo.labelRes, aResInfo.icon)
            when {
                // Inserting at index 0 keeps this package first even if the other social package
                // came earlier in the query results.
                packageName == "com.instagram.android" -> instagramIntentList.add(0, labeledIntent)
                packageName == "com.facebook.katana" -> instagramIntentList.add(labeledIntent)
                else -> intentList.add(labeledIntent)
            }
        }
        // Empty when only this app or the two social packages matched. The unmodified share intent
        // is then shown, without labeled entries.
        if (intentList.isEmpty()) {
            activity.startActivityForResult(Intent.createChooser(shareIntent, activity.resources.getText(R.string.send_to)), requestCode)
            return
        }

        // Social targets are prepended so that they lead the initial intents.
        if (instagramIntentList.isNotEmpty()) intentList.addAll(0, instagramIntentList)

        // On API 28 and lower, the first labeled intent becomes the chooser's main target and is
        // removed from the list so it is not shown twice: [A, B, C] gives main A and initial [B,
        // C]. Newer versions use the share intent as main and keep all labeled intents.
        val mainIntent = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            intentList.removeAt(0)
        } else {
            shareIntent
        }

        val chooserIntent = Intent.createChooser(mainIntent, activity.resources.getText(R.string.send_to))

        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toTypedArray())

        activity.startActivityForResult(chooserIntent, requestCode)
    }

    /**
     * Sends one URI typed video/mp4 and returns without a chooser if nothing resolves. It builds
     * no per-target list, so the chooser shows whatever resolves from the given intent, including
     * any package pin set by the caller.
     */
    @JvmStatic
    fun shareVideo(activity: Activity, uri: Uri, requestCode: Int, shareIntent: Intent) {
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
        shareIntent.type = "video/mp4"

        val manager: PackageManager = activity.packageManager
        val resInfo = manager.queryIntentActivities(shareIntent, PackageManager.GET_META_DATA)

        if (resInfo.isEmpty()) return

        activity.startActivityForResult(Intent.createChooser(shareIntent, activity.resources.getText(R.string.send_to)), requestCode)
    }

    /**
     * Unlike the other mail methods, it puts subject, body and recipient into the mailto URI query
     * instead of intent extras. It opens that URI with ACTION_VIEW and leaves out the user id.
     */
    @JvmStatic
    fun sendSupportEmail(context: Context) {
        val intent = Intent(Intent.ACTION_VIEW)
        val deviceInfo = "OS: ${Build.VERSION.RELEASE} Device: ${Build.BRAND} ${Build.MODEL} \n\n"
        val uriText = "mailto:" +
            "?subject=Support request: Posters (Android) v.1.4.32.208" +
            "&body=" + deviceInfo +
            "&to=support@examplestudio.example"
        val uri = Uri.parse(uriText)
        intent.data = uri
        context.startActivity(Intent.createChooser(intent, ""))
    }

    /**
     * Pins a fresh intent to socialApp's package, so only that app's activities resolve. Video
     * uses just the first URI, and uri.first() throws when none are passed. Images forward every
     * URI.
     */
    fun shareToSocialApp(
        activity: Activity,
        socialApp: SharePackage,
        requestCode: Int,
        isVideo: Boolean,
        vararg uri: Uri
    ) {
        if (isVideo) {
            shareVideo(
                activity,
                uri.first(),
                requestCode,
                Intent().apply { setPackage(socialApp.packageName) }
            )
        } else {
            shareImages(
                activity,
                uri.toList(),
                requestCode,
                Intent().apply { setPackage(socialApp.packageName) }
            )
        }
    }
}
