/*
 * Suspends one second, then hands the activity's current intent to onActivityIntent.
 */
package com.ixlevia.posters.ui.activity

suspend fun delayThenHandleIntent(activity: MainActivity) {
    kotlinx.coroutines.delay(1000)
    activity.onActivityIntent(activity.intent)
}
