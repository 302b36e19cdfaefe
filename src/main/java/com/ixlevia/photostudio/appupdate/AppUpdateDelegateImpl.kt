/*
 * Checks Google Play for a newer app version and drives an immediate in-app update. checkForUpdate
 * fetches update info asynchronously. When an update is available, it records that and shows
 * UpdateAppDialog, whose listener starts the flow. When a developer-triggered update is already
 * running, it resumes the flow directly.
 */
package com.ixlevia.photostudio.appupdate

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts.StartIntentSenderForResult
import androidx.appcompat.app.AppCompatActivity
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.ixlevia.photostudio.utils.forEachFragment
import com.ixlevia.posters.ui.view.UpdateAppDialog
import app.context.StudioLib

class AppUpdateDelegateImpl(private val activity: AppCompatActivity) :
    AppUpdateDelegate {

    /**
     * registerForActivityResult must be called before the activity is started, so this object has
     * to be constructed early in the activity's lifecycle.
     */
    private val updateLauncher: ActivityResultLauncher<IntentSenderRequest> =
        activity.registerForActivityResult(StartIntentSenderForResult(), ::onActivityResult)

    private val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(activity)
    /**
     * This flag is set only on UPDATE_AVAILABLE and never reset. It reads false until the
     * asynchronous check succeeds.
     */
    private var updateAvailable = false

    override fun isUpdateAvailable(): Boolean = updateAvailable

    override fun onDestroy() {
    }

    override fun checkForUpdate() {
        // A true remote flag skips the check entirely, so updateAvailable stays false.
        if (StudioLib.getRemoteConfig().getBoolean("DONT_SHOW_UPDATE_DIALOG")) {
            return
        }

        // Returns a task that you use to check for an update.
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo

        // Checks whether an update is available or already in progress.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            when (appUpdateInfo.updateAvailability()) {
                // Any other availability value, such as UPDATE_NOT_AVAILABLE, matches no branch
                // and does nothing.
                UpdateAvailability.UPDATE_AVAILABLE -> {
                    updateAvailable = true
                    showUpdateDialog(appUpdateInfo)
                }

                UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> {
                    // If an in-app update is already running, resume the update.
                    startUpdateFlow(appUpdateInfo)
                }
            }
        }
    }

    private fun showUpdateDialog(appUpdateInfo: AppUpdateInfo) {
        // Dialogs already in the fragment manager are rebound to this appUpdateInfo. The dialog
        // shown below gets the same listener.
        activity.supportFragmentManager.forEachFragment {
            if (it is UpdateAppDialog) {
                it.setListener { startUpdateFlow(appUpdateInfo) }
            }
        }
        // A new dialog is shown on each call, even when one already exists in the fragment
        // manager.
        UpdateAppDialog.newInstance()
            .apply { setListener { startUpdateFlow(appUpdateInfo) } }
            .show(activity)
    }

    private fun startUpdateFlow(appUpdateInfo: AppUpdateInfo) {
        // IMMEDIATE requests the blocking full-screen update. Its outcome returns through
        // updateLauncher to onActivityResult.
        appUpdateManager.startUpdateFlowForResult(
            appUpdateInfo,
            updateLauncher,
            AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()
        )
    }

    /**
     * The update result is ignored, whether the user accepted or cancelled.
     */
    private fun onActivityResult(result: ActivityResult) = Unit
}
