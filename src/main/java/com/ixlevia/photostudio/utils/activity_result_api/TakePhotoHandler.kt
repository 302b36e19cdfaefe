/*
 * Takes a photo with the camera app into a content Uri made by ContentUriUtils and passes that Uri
 * to the callback. requestTakePhoto registers three launchers on the activity's result registry:
 * camera, storage permission and app settings. It asks for storage permission first only up to API
 * 28, and on denial shows a dialog that either asks again or opens app settings. The pending Uri
 * is kept in StudioLib's config under CAMERA_TEMP_FILE_PATH between launch and result. Start and
 * finish go to one static listener, and onDestroy unregisters the launchers and drops the callback
 * and activity.
 */
package com.ixlevia.photostudio.utils.activity_result_api

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.context.StudioLib
import com.ixlevia.posters.R
import com.ixlevia.photostudio.utils.ContentUriUtils
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.PermissionUtils
import com.ixlevia.photostudio.visual.fragments.SimpleDialog
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Activity and lifecycle owner are separate because a handler built from a Fragment has no
 * activity until onResume.
 */
class TakePhotoHandler private constructor(
    private var activity: ComponentActivity?,
    private val lifecycleOwner: LifecycleOwner,
    private val requestId: Int,
    private var callback: ((Uri) -> Unit)?
) : DefaultLifecycleObserver {

    /**
     * Only element 0 is ever read, for rationale and grant checks, so this array must not be
     * empty.
     */
    private val requiredPermissions: Array<String> = PermissionUtils.getRequiredPermissions()

    private var cameraLauncher: ActivityResultLauncher<Uri>? = null
    private var settingsLauncher: ActivityResultLauncher<Intent>? = null
    private var storagePermissionLauncher: ActivityResultLauncher<Array<String>>? = null

    constructor(activity: AppCompatActivity, requestId: Int, callback: ((Uri) -> Unit)?) : this(activity, activity, requestId, callback) {
        activity.lifecycle.addObserver(this)
    }

    /**
     * activity starts as null here; onResume fills it from the Fragment, and until then
     * requestTakePhoto returns without doing anything.
     */
    constructor(fragment: Fragment, requestId: Int, callback: ((Uri) -> Unit)?) : this(null, fragment, requestId, callback) {
        fragment.lifecycle.addObserver(this)
    }

    private fun createImageUri(): Uri {
        // The name is the current time to the second: a 14-digit stem plus .jpg. Two shots in the
        // same second therefore get the same name.
        val fileName = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
        val uri = ContentUriUtils.insertCameraImage(activity, "$fileName.jpg")
        // Stored so processTakePhoto can find the Uri, because the TakePicture result carries only
        // a Boolean.
        StudioLib.getRemoteConfig().putString("CAMERA_TEMP_FILE_PATH", uri.toString())
        return uri
    }

    /**
     * The parameter hides the field of the same name. Callers pass the activity, so the launchers
     * follow the activity's lifecycle even when the handler was built from a Fragment.
     */
    private fun registerLaunchers(lifecycleOwner: LifecycleOwner) {
        // Registers once per handler; a non-null cameraLauncher is taken to mean all three
        // launchers exist.
        if (cameraLauncher == null) {
            activity?.let { act ->
                val registry = act.activityResultRegistry
                // An owner that is already STARTED cannot be used for registration
                if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    // Launchers registered without an owner stay live until unregister(), which
                    // onDestroy calls.
                    registerCameraLauncher(null, registry)
                    registerStoragePermissionLauncher(null, registry)
                    registerSettingsLauncher(null, registry)
                } else {
                    registerCameraLauncher(lifecycleOwner, registry)
                    registerStoragePermissionLauncher(lifecycleOwner, registry)
                    registerSettingsLauncher(lifecycleOwner, registry)
                }
            }
        }
    }

    @SuppressLint("NewApi")
    private fun showPermissionDialog() {
        val act = activity ?: return
        // True means the user can still be asked, so the positive button retries; false sends them
        // to app settings instead.
        val showRationale = act.shouldShowRequestPermissionRationale(requiredPermissions[0])
        SimpleDialog.newBuilder()
            .setTitle(R.string.permissions_denied_title)
            .setMessage(R.string.permissions_rationale_storage)
            .setPositiveButton(if (showRationale) R.string.retry else R.string.settings)
            .setNegativeButton(R.string.cancel)
            .setCancelable(false)
            .build()
            .setButtonsListener(PermissionDialogListener(showRationale, this, act))
            .show(act)
    }

    private fun processTakePhoto(result: Boolean) {
        val file = StudioLib.getRemoteConfig().getString("CAMERA_TEMP_FILE_PATH", "")
        val photoUri = file.toUri()
        // On success the stored path stays in place; it is cleared only after a failed capture.
        if (result) {
            FileIOTools.grantUriReadPermission(activity, photoUri)
            callback?.invoke(photoUri)
        } else {
            StudioLib.getRemoteConfig().putString("CAMERA_TEMP_FILE_PATH", "")
            // Deleting the unused entry runs on the IO dispatcher in the activity's lifecycle
            // scope, and is skipped if activity is already null.
            activity?.lifecycleScope?.launch(Dispatchers.IO) { FileIOTools.removeFile(activity, photoUri) }
        }
        // Runs on both paths and closes the onStarted sent by requestTakePhoto or the dialog.
        listener?.onFinished()
    }

    private fun registerSettingsLauncher(lifecycleOwner: LifecycleOwner?, registry: ActivityResultRegistry) {
        settingsLauncher = lifecycleOwner?.let {
            registry.register(
                "TPH_APP_SETTINGS_KEY$requestId",
                lifecycleOwner,
                ActivityResultContracts.StartActivityForResult()
            ) { result -> onSettingsResult(result) }
        } ?: registry.register(
            "TPH_APP_SETTINGS_KEY$requestId",
            ActivityResultContracts.StartActivityForResult()
        ) { result -> onSettingsResult(result) }
    }

    /**
     * The result code is ignored; permission is checked again after the user returns from
     * settings.
     */
    private fun onSettingsResult(result: ActivityResult) {
        if (PermissionUtils.isStoragePermissionGranted()) {
            cameraLauncher?.launch(createImageUri())
        } else {
            listener?.onFinished()
        }
    }

    private fun registerStoragePermissionLauncher(lifecycleOwner: LifecycleOwner?, registry: ActivityResultRegistry) {
        storagePermissionLauncher = lifecycleOwner?.let {
            registry.register(
                "TPH_STORAGE_PERMISSIONS_KEY$requestId",
                lifecycleOwner,
                ActivityResultContracts.RequestMultiplePermissions()
            ) { resultMap ->
                onStoragePermissionResult(resultMap)
            }
        } ?: registry.register(
            "TPH_STORAGE_PERMISSIONS_KEY$requestId",
            ActivityResultContracts.RequestMultiplePermissions()
        ) { resultMap ->
            onStoragePermissionResult(resultMap)
        }
    }

    private fun onStoragePermissionResult(resultMap: Map<String, Boolean>) {
        // Only the first required permission decides, and a missing entry in resultMap counts as
        // denied.
        if (resultMap[requiredPermissions[0]] == true) {
            cameraLauncher?.launch(createImageUri())
        } else {
            // onFinished comes before the dialog; the dialog's positive button sends onStarted
            // again.
            listener?.onFinished()
            showPermissionDialog()
        }
    }

    private fun registerCameraLauncher(lifecycleOwner: LifecycleOwner?, registry: ActivityResultRegistry) {
        cameraLauncher = lifecycleOwner?.let {
            registry.register(
                "TakePhotoHandler$requestId",
                lifecycleOwner,
                ActivityResultContracts.TakePicture()
            ) { result ->
                onCameraResult(result)
            }
        } ?: registry.register(
            "TakePhotoHandler$requestId",
            ActivityResultContracts.TakePicture()
        ) { result ->
            onCameraResult(result)
        }
    }

    private fun onCameraResult(result: Boolean) {
        processTakePhoto(result)
    }

    override fun onResume(owner: LifecycleOwner) {
        // For a Fragment owner the activity is read again on every resume and may be null; for the
        // activity constructor the field is kept as it is.
        activity = if (owner is Fragment) owner.activity else activity
        val act = activity ?: return
        registerLaunchers(act)
    }

    fun requestTakePhoto() {
        val act = activity ?: return
        listener?.onStarted()
        registerLaunchers(act)
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P || PermissionUtils.isStoragePermissionGranted()) {
            cameraLauncher?.launch(createImageUri())
        } else if (PermissionUtils.isStorageDenied(act)) {
            listener?.onFinished()
            showPermissionDialog()
        } else {
            storagePermissionLauncher?.launch(requiredPermissions)
        }
    }

    /**
     * Launchers registered without an owner would otherwise stay registered, so all three are
     * unregistered here. Clearing callback and activity drops the handler's references to them.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        cameraLauncher?.unregister()
        settingsLauncher?.unregister()
        storagePermissionLauncher?.unregister()
        callback = null
        activity = null
    }

    private class PermissionDialogListener(
        private val showRationale: Boolean,
        private val handler: TakePhotoHandler,
        private val activity: ComponentActivity
    ) : SimpleDialog.ButtonsListener() {
        override fun onNegative() {
            super.onNegative()
            listener?.onFinished()
        }

        /**
         * onStarted is sent again because both the permission path and the settings path end in
         * onFinished.
         */
        override fun onPositive() {
            listener?.onStarted()
            if (showRationale) {
                handler.storagePermissionLauncher?.launch(handler.requiredPermissions)
            } else {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData("package:${activity.packageName}".toUri())
                handler.settingsLauncher?.launch(intent)
            }
        }
    }

    companion object {
        /**
         * Shared by every handler instance. setCallback replaces it, so only the last listener set
         * receives any handler's start and finish events.
         */
        var listener: TakePhotoListener? = null

        fun setCallback(listener: TakePhotoListener?) {
            this.listener = listener
        }
    }
}
