/*
 * Holds the fields read from one incoming push as a parcelable data class, with empty strings and
 * -1 marking absent values.
 */
package com.ixlevia.posters.push

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class PushMessage(val uid: String, val title: String, val message: String, val picUrl: String, val appVersion: String,
                       val pushVersion: String, val packageName: String, val openUrl: String, val newCategories: String,
                       val categorySku: String, val tagId: String, val styleId: Int, val psPackId: Int) : Parcelable
