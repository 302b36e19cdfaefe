/*
 * Lists the apps a share can target, and each object holds the Android package name used to match
 * it.
 */
package com.ixlevia.posters.utils

sealed class SharePackage(val packageName: String?) {
    object FacebookTarget : SharePackage("com.facebook.katana")
    object InstagramTarget : SharePackage("com.instagram.android")
    object YouTubeTarget : SharePackage("com.google.android.youtube")
    object TwitterTarget : SharePackage("com.twitter.android")
    object WhatsAppTarget : SharePackage("com.whatsapp")
    object UnknownTarget : SharePackage(null)
    object NoneTarget : SharePackage("none")

    companion object {
        /**
         * Null and every unlisted name fall through to NoneTarget, so this never returns
         * UnknownTarget, even though that object's name is null.
         */
        fun fromPackageName(packageName: String?) = when (packageName) {
            FacebookTarget.packageName -> FacebookTarget
            InstagramTarget.packageName -> InstagramTarget
            TwitterTarget.packageName -> TwitterTarget
            YouTubeTarget.packageName -> YouTubeTarget
            WhatsAppTarget.packageName -> WhatsAppTarget
            else -> NoneTarget
        }
    }
}
