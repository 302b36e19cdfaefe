/*
 * Reports activity creation and destruction to the app logger and as Firebase Analytics events,
 * with the activity's simple class name as the screen name. On creation it also attaches fragment
 * lifecycle callbacks to AppCompatActivity instances; the other lifecycle callbacks do nothing.
 */
package com.ixlevia.posters.utils

import analytics.EventParams
import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import logging.Logger

class ScreenAnalyticsCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityDestroyed(activity: Activity) {
        val screenName = activity::class.java.simpleName
        Logger.log("screen_destroyed $screenName")
        val firebaseAnalytics = FirebaseAnalytics.getInstance(activity.applicationContext)
        EventParams().apply {
            param(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
        }.also {
            firebaseAnalytics.logEvent("screen_destroyed", it.toBundle())
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        val screenName = activity::class.java.simpleName
        Logger.log("screen_created $screenName")
        val firebaseAnalytics = FirebaseAnalytics.getInstance(activity.applicationContext)
        EventParams().apply {
            param(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
            // True when the activity is being restored from saved state, for example after a
            // configuration change.
            param("screen_recreated", (savedInstanceState != null).toString())
            // When the intent is missing, or PACK_ID equals the -1 default, style_id is left out
            // of the event.
            activity.intent?.getIntExtra("PACK_ID", -1)
                .takeIf { it != -1 }
                ?.also {
                    param("style_id", it.toString())
                }
        }.also {
            firebaseAnalytics.logEvent("screen_created", it.toBundle())
        }
        if (activity is AppCompatActivity) {
            // Registered recursively so nested fragments are covered too; a recreated activity
            // gets its own registration on its new fragment manager.
            activity.supportFragmentManager.registerFragmentLifecycleCallbacks(FragmentAnalyticsCallbacks(), true)
        }
    }

    override fun onActivityResumed(activity: Activity) {}
}
