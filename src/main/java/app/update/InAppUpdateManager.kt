/*
 * Asks Play for an app update when remote config allows it, shows a dialog if one is available,
 * and on confirmation starts an immediate update flow through an activity-result launcher.
 * checkForUpdate starts the lookup, which runs asynchronously, and handleUpdateInfo receives the
 * result. An available update goes to the dialog. An update the developer triggered that is
 * already in progress goes straight back into the flow. Only the first case sets the
 * updateAvailable flag that isUpdateAvailable reports.
 */
package app.update

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts.StartIntentSenderForResult
import androidx.appcompat.app.AppCompatActivity

import app.context.StudioLib

import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.ixlevia.photostudio.utils.addFragmentAttachedListener
import com.ixlevia.posters.ui.view.UpdateAppDialog

class InAppUpdateManager(private val activity: AppCompatActivity) : UpdateController {
    private var updateAvailable = false
    /**
     * registerForActivityResult must run before the activity is started, so this manager has to be
     * built early, such as during onCreate. The results it returns are ignored.
     */
    private val updateLauncher = activity.registerForActivityResult(StartIntentSenderForResult()) {
            result -> onUpdateResult(result)
    }
    private val appUpdateManager = AppUpdateManagerFactory.create(activity)

    private fun onUpdateResult(result: ActivityResult) = Unit

    private fun handleUpdateInfo(appUpdateInfo: AppUpdateInfo) {
        when (appUpdateInfo.updateAvailability()) {
            UpdateAvailability.UPDATE_AVAILABLE -> {
                updateAvailable = true
                showUpdateDialog(appUpdateInfo)
            }
            UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> startUpdateFlow(appUpdateInfo)
        }
    }

    private fun showUpdateDialog(appUpdateInfo: AppUpdateInfo) {
        // The listener is added before show() so it catches the dialog as soon as it attaches. It
        // then links the dialog's confirmation to this update info.
        activity.supportFragmentManager.addFragmentAttachedListener {
            if (it is UpdateAppDialog) {
                it.listener = UpdateAppDialog.UpdateListener { onDialogConfirmed(appUpdateInfo) }
            }
        }
        UpdateAppDialog.create().show(activity)
    }

    private fun onDialogConfirmed(appUpdateInfo: AppUpdateInfo) {
        startUpdateFlow(appUpdateInfo)
    }

    private fun startUpdateFlow(appUpdateInfo: AppUpdateInfo) {
        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, updateLauncher, AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build())
    }

    override fun isUpdateAvailable() = updateAvailable

    override fun checkForUpdate() {
        // When the remote flag is true, the whole check is skipped and updateAvailable stays
        // false.
        if (StudioLib.getRemoteConfig().getBoolean("DONT_SHOW_UPDATE_DIALOG")) return

        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        appUpdateInfoTask.addOnSuccessListener { handleUpdateInfo(it) }
    }

    override fun onDestroy() = Unit
}
