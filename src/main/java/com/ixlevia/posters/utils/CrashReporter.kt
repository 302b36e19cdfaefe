/*
 * Sends app logging calls to Firebase Crashlytics and wraps the default uncaught-exception handler
 * to add crash context. Lifecycle callbacks, registered during construction, record the most
 * recently created activity and whether it was created from saved state. The crash wrapper reads
 * these two fields. When an IllegalStateException escapes while that activity is EditorActivity or
 * AnimationEditorActivity, the wrapper writes the fragment list, the PACK_ID extra and the
 * packs-store state as custom keys. It then hands the crash to the handler that was installed
 * before.
 */
package com.ixlevia.posters.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.ixlevia.photostudio.utils.AppLogger
import com.ixlevia.posters.ui.activity.AnimationEditorActivity
import com.ixlevia.posters.ui.activity.EditorActivity
import app.context.StudioLib

class CrashReporter(application: Application) : AppLogger {

    /**
     * True when the last created activity received a non-null saved state, meaning it was
     * recreated; reported under the key isActivityRecreated.
     */
    private var activityRecreated = false
    private var currentActivity: Activity? = null

    init {
        registerLifecycleCallbacks(application)
        // The existing handler is captured before it is replaced, so the wrapper can pass every
        // crash on to it.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(UncaughtExceptionReporter(handler))
    }

    private fun registerLifecycleCallbacks(application: Application) {
        val callbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Overwritten on every creation, so this tracks the most recently created
                // activity, which need not be the one in front.
                currentActivity = activity
                activityRecreated = savedInstanceState != null
            }

            override fun onActivityStarted(activity: Activity) {}

            override fun onActivityResumed(activity: Activity) {}

            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {}

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {
                // Cleared only when the destroyed activity is the current one.
                if (currentActivity === activity) {
                    currentActivity = null
                }
            }

        }
        application.registerActivityLifecycleCallbacks(callbacks)
    }

    /**
     * These pass-throughs set Crashlytics custom keys, which are attached to later crash and
     * non-fatal reports.
     */
    override fun logMessage(key: String, value: String) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value)
    }

    override fun logInt(key: String, value: Int) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value)
    }

    override fun logFlag(key: String, value: Boolean) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value)
    }

    override fun logError(throwable: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable)
    }

    override fun log(msg: String) {
        FirebaseCrashlytics.getInstance().log(msg)
    }

    /**
     * Inner so it can read and clear the reporter's currentActivity and activityRecreated.
     */
    inner class UncaughtExceptionReporter(private val previousHandler: Thread.UncaughtExceptionHandler?) :
        Thread.UncaughtExceptionHandler {

        override fun uncaughtException(thread: Thread, exception: Throwable) {
            // Only IllegalStateException gathers extra context; any other throwable goes straight
            // to the previous handler.
            if (exception is IllegalStateException) {
                val activity = currentActivity
                if (activity is EditorActivity || activity is AnimationEditorActivity) {
                    // The cast requires both editor activities to be AppCompatActivity subclasses,
                    // because the fragment list comes from supportFragmentManager.
                    val compatActivity = activity as AppCompatActivity
                    val sb = StringBuilder()
                    // Builds text such as "A; B; " from each fragment's toString.
                    for (fragment in compatActivity.supportFragmentManager.fragments) {
                        sb.append(fragment)
                        sb.append("; ")
                    }
                    timber.log.Timber.e(exception, sb.toString())

                    // intent may be null
                    val styleId = compatActivity.intent?.getIntExtra("PACK_ID", -1) ?: -1
                    logInt("styleId", styleId)
                    logMessage("fragmentStack", sb.toString())
                    logMessage("activity", currentActivity!!.javaClass.toString())
                    logFlag("storeInitialized", StudioLib.getPacksStore().isReady)
                    logFlag("isActivityRecreated", activityRecreated)
                    // The default of -1 and a value of 0 both skip the pack lookup.
                    if (styleId > 0) {
                        logFlag("styleNotNull", StudioLib.getPacksStore().getPack(styleId) != null)
                    }
                }
            }
            // release reference to the activity
            currentActivity = null
            // When no handler was installed before, nothing further runs for this exception.
            previousHandler?.uncaughtException(thread, exception)
        }

    }

}
