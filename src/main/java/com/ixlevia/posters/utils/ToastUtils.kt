/*
 * Context extensions that show a short toast centred on screen through the application context,
 * from either a string resource id or plain text.
 */
package com.ixlevia.posters.utils

import android.content.Context
import android.view.Gravity
import android.widget.Toast

fun Context.showToast(msg: Int) {
    Toast.makeText(this.applicationContext, msg, Toast.LENGTH_SHORT).apply {
        setGravity(Gravity.CENTER, 0, 0)
    }.show()
}

@Suppress("unused")
fun Context.showToast(msg: String) {
    Toast.makeText(this.applicationContext, msg, Toast.LENGTH_SHORT).apply {
        setGravity(Gravity.CENTER, 0, 0)
    }.show()
}
