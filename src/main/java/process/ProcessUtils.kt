/*
 * Builds Crashlytics ProcessDetails records for the running app. getSameUidProcesses asks
 * ActivityManager for running processes that share the app's uid. It flags the one whose name
 * equals the application's process name as the default process. findCurrentProcess picks the entry
 * for this pid, or else builds a bare entry whose name comes from the platform call available at
 * the running SDK level. createProcessInfo and buildProcessInfo wrap the builder, defaulting to
 * zero and false.
 */
package process

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process

import com.google.firebase.crashlytics.internal.model.CrashlyticsReport

object ProcessUtils {

    fun createProcessInfo(
        processName: String, pid: Int, importance: Int
    ): CrashlyticsReport.Session.Event.Application.ProcessDetails {
        // The default-process flag is left at its false default here.
        return buildProcessInfo(
            processName = processName, pid = pid, importance = importance
        )
    }

    fun buildProcessInfo(
        processName: String,
        pid: Int = 0,
        importance: Int = 0,
        isDefaultProcess: Boolean = false,
    ): CrashlyticsReport.Session.Event.Application.ProcessDetails {
        return CrashlyticsReport.Session.Event.Application.ProcessDetails.builder()
            .setProcessName(processName)
            .setPid(pid)
            .setImportance(importance)
            .setDefaultProcess(isDefaultProcess)
            .build()
    }

    fun getSameUidProcesses(context: Context): List<CrashlyticsReport.Session.Event.Application.ProcessDetails> {
        val uid = context.applicationInfo.uid
        val defaultProcessName = context.applicationInfo.processName
        // A missing ActivityManager or a null process list yields an empty list, and null entries
        // are dropped.
        return (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)
            ?.runningAppProcesses
            .orEmpty()
            .filterNotNull()
            .filter { it.uid == uid }
            .map {
                CrashlyticsReport.Session.Event.Application.ProcessDetails.builder()
                    .setProcessName(it.processName)
                    .setPid(it.pid)
                    .setImportance(it.importance)
                    .setDefaultProcess(it.processName == defaultProcessName)
                    .build()
            }
    }

    fun findCurrentProcess(context: Context): CrashlyticsReport.Session.Event.Application.ProcessDetails {
        val currentProcessId = Process.myPid()
        // Falls back to a bare entry when the current pid is not among the running processes
        return getSameUidProcesses(context).firstOrNull { it.pid == currentProcessId }
            ?: buildProcessInfo(processName = getCurrentProcessNameViaReflection(), pid = currentProcessId)
    }

    private fun getCurrentProcessNameViaReflection(): String {
        // API 33 and up uses Process.myProcessName and API 28 and up uses
        // Application.getProcessName; older levels get an empty name.
        return if (Build.VERSION.SDK_INT >= 33) {
            Process.myProcessName()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName() ?: ""
        } else {
            ""
        }
    }

}
