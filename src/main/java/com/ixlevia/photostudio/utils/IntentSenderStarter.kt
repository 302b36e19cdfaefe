/*
 * Single-method callback handed an IntentSender to launch, so a lambda can implement it.
 */
package com.ixlevia.photostudio.utils

import android.content.IntentSender

fun interface IntentSenderStarter {
    fun start(intentSender: IntentSender)
}
