/*
 * Requests storage permissions through Activity Result launchers registered on the host activity's
 * registry, under keys made of a fixed prefix plus the caller's identifier. Each constructor adds
 * the handler as a lifecycle observer: onCreate registers both launchers, first taking the
 * activity from a fragment, and onDestroy drops the callbacks, dialog and activity and marks the
 * handler dead. A launch does one of three things: runs the grant lambda, starts the system
 * permission request, or shows a dialog whose positive button asks again or opens the app's
 * settings page. Both launcher results run the grant or failure lambda and notify one listener
 * shared by all handlers.
 */
package com.ixlevia.photostudio.utils.activity_result_api

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.context.StudioLib
import com.ixlevia.posters.R
import com.ixlevia.photostudio.utils.PermissionUtils
import com.ixlevia.photostudio.visual.fragments.SimpleDialog
import kotlinx.coroutines.delay

/**
 * A self-contained, reusable handler for requesting storage permissions.
 *
 * It simplifies the process of showing a permission dialog when denied and
 * executing a success action when permission is granted. This class encapsulates
 * the registration of ActivityResultLaunchers and is tied to an Activity's or Fragment's lifecycle.
 */
class StoragePermissionHandler : DefaultLifecycleObserver {

    /**
     * Null for a fragment host until onCreate resolves it, and null again after onDestroy; every
     * launch path stops when it is null.
     */
    private var activity: ComponentActivity? = null
    private val storagePermissions: PermissionUtils.StoragePermissions
    /**
     * Appended to both registry keys, so handlers on one activity get distinct keys.
     */
    private val requestId: Int
    private var onGranted: (() -> Unit)? = null
    private var onFailure: (() -> Unit)? = null
    /**
     * These two flags record whether each launcher exists; onDestroy resets both.
     */
    private var storageRegistered = false
    private var settingsRegistered = false
    /**
     * Non-null while the permission dialog is showing, which stops showPermissionDialog from
     * stacking a second one; either button or onDestroy clears it.
     */
    private var dialog: SimpleDialog? = null
    private val lifecycleOwner: LifecycleOwner
    private lateinit var requestStoragePermissions: ActivityResultLauncher<Array<String>>
    private lateinit var openAppSettings: ActivityResultLauncher<Intent>
    /**
     * True from launching the system request until its result arrives; also cleared on destroy.
     */
    var permissionRequestPending = false
    private var destroyed = false

    /**
     * @param activity The ComponentActivity that hosts this handler.
     * @param onPermissionGranted A lambda to be executed when permission is granted.
     */
    constructor(
         activity: AppCompatActivity,
         identifier: Int,
         onPermissionGranted: () -> Unit
    ) : this(activity, identifier, PermissionUtils.getStoragePermissions(), onPermissionGranted)

    constructor(
        fragment: Fragment,
        identifier: Int,
        onPermissionGranted: () -> Unit,
    ) : this(fragment, identifier, PermissionUtils.getStoragePermissions(), onPermissionGranted)

    constructor(
        activity: AppCompatActivity,
        identifier: Int,
        storagePermissions: PermissionUtils.StoragePermissions,
        onPermissionGranted: () -> Unit,
    ) {
        this.activity = activity
        this.requestId = identifier
        this.onGranted = onPermissionGranted
        this.storagePermissions = storagePermissions
        this.lifecycleOwner = activity
        activity.lifecycle.addObserver(this)
    }
    /**
     * The activity is left null here and filled from the fragment's activity in onCreate.
     */
    constructor(
        fragment: Fragment,
        identifier: Int,
        storagePermissions: PermissionUtils.StoragePermissions,
        onPermissionGranted: () -> Unit,
    ) {
        this.requestId = identifier
        this.onGranted = onPermissionGranted
        this.storagePermissions = storagePermissions
        this.lifecycleOwner = fragment
        fragment.lifecycle.addObserver(this)
    }

    /**
     * Returns true only when both launchers are registered, registering missing ones lazily once
     * the owner is at least CREATED and not destroyed; after a normal onCreate it returns true at
     * the early check.
     */
    private fun prepareLaunchers(): Boolean {
        if(destroyed)
            return false
        val resultingActivity = activity ?: return false
        // Lifecycle gate (works for Fragment & Activity)
        val owner = lifecycleOwner
        val lifecycle = owner.lifecycle
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) return false
        if (storageRegistered && settingsRegistered) return true
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) return false
        if (destroyed) return false
        val registry = resultingActivity.activityResultRegistry
        if (!storageRegistered)
            registerStorageLauncher(owner,registry)
        if(!settingsRegistered)
            registerSettingsLauncher(owner, registry)

        if(storageRegistered && settingsRegistered)
            return true
        return false
    }
    @SuppressLint("NewApi")
    private fun showPermissionDialog() {
        if (dialog == null) {
            val context = activity ?: return
            // Only the first permission of the set decides whether a rationale applies.
            val shouldShowRationale = context.shouldShowRequestPermissionRationale(storagePermissions.getPermissions()[0])

            // With a rationale the positive button re-requests the permissions; without one it
            // opens the app's settings page instead.
            val haveTitle = if (shouldShowRationale) R.string.storage_permission_required else R.string.permission_required
            val permissionDialog = SimpleDialog.newBuilder()
                .setMessage(R.string.permission_explanation)
                .setNegativeButton(R.string.cancel)
                .setTitle(haveTitle)
                .setPositiveButton(R.string.settings)
                .setCancelable(false)
                .build()
            permissionDialog.setButtonsListener(PermissionDialogListener(shouldShowRationale,this,context))
            permissionDialog.show(context)
            // Kept so a later denial does not open another dialog while this one is up.
            dialog = permissionDialog
        }
    }


    /**
     * With identifier 3 the key is "SPH_APP_SETTINGS_KEY3".
     */
    private fun registerSettingsLauncher(owner: LifecycleOwner, registry: ActivityResultRegistry){
        openAppSettings = registry.register(
            SETTINGS_KEY+requestId, owner, ActivityResultContracts.StartActivityForResult()
        ){
            onSettingsResult(it)
        }
        settingsRegistered = true
    }
    /**
     * The returned ActivityResult is not read; the grant is decided by re-checking the permissions
     * on the activity, so a null activity takes the failure branch.
     */
    private fun onSettingsResult(result: ActivityResult) {
        if (activity?.let { storagePermissions.isGranted(it) } == true) {
            this.onGranted?.invoke()
        } else {
            this.onFailure?.invoke()
        }
        sharedListener?.onFinished()
    }

    private fun registerStorageLauncher(owner: LifecycleOwner, registry: ActivityResultRegistry){
        requestStoragePermissions =  registry.register(
            STORAGE_PERMISSIONS_KEY+requestId, owner, ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            onStorageResult(permissions)
        }
        storageRegistered = true
    }
    /**
     * An empty map produces no callbacks and no onFinished; only the pending flag is cleared.
     */
    private fun onStorageResult(resultMap: Map<String, Boolean>){
        permissionRequestPending = false
        if (resultMap.isNotEmpty()) {
            if (storagePermissions.areGranted(resultMap)) {
                this.onGranted?.invoke()
            } else {
                this.onFailure?.invoke()
                // After a denial the explanation dialog follows the failure lambda.
                showPermissionDialog()
            }
            sharedListener?.onFinished()
        }
    }

    /**
     * Releasing the lambdas and activity keeps this observer from holding the destroyed host;
     * state loss is allowed because the dismissal may come after state was saved.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        destroyed = true;
        storageRegistered = false
        settingsRegistered = false
        dialog?.dismissAllowingStateLoss()
        dialog = null
        onGranted = null
        onFailure = null
        activity = null
        permissionRequestPending = false
    }

    /**
     * Registering here meets the Activity Result API rule that launchers be registered before the
     * owner reaches STARTED.
     */
    override fun onCreate(owner: LifecycleOwner) {
        if (owner is Fragment) activity = owner.activity
        val resultingActivity = activity ?: return
        val registry =  resultingActivity.activityResultRegistry
        registerStorageLauncher(owner,registry)
        registerSettingsLauncher(owner, registry)
    }

    fun launchWithPermissionCheck(){
        // Checked against the application context, so a grant runs the lambda at once without
        // touching the launchers.
        if (storagePermissions.isGranted(StudioLib.getAppContext())) {
            onGranted?.invoke()
        } else {
            launchWithoutPermissionCheck()
        }
    }
    fun launchWithoutPermissionCheck() {
        // Returns silently when the launchers cannot be registered, for example after destruction.
        if(!prepareLaunchers()) return
        // The block waits until the owner is at least CREATED and is cancelled with the lifecycle
        // scope, so the delayed dialog never appears after destruction.
        lifecycleOwner.lifecycleScope.launchWhenCreated {
            val context = activity?: return@launchWhenCreated
            if (storagePermissions.shouldShowPermissionDialog(context)) {
                delay(250)
                showPermissionDialog()
            } else {
                // Launch the system permission request
                if(storageRegistered) {
                    // Set before launching so callers can see a request in flight; onStorageResult
                    // clears it.
                    permissionRequestPending = true
                    val permissions = storagePermissions.getRequiredPermissions()
                    requestStoragePermissions.launch(permissions)
                }

            }
        }
    }

    /**
     * Dialog buttons that act back on the handler's private launchers and dialog field.
     */
    class PermissionDialogListener(
        private val shouldShowRationale: Boolean,
        private val handler: StoragePermissionHandler,
        private val activity: ComponentActivity
    ) : SimpleDialog.ButtonsListener() {

        override fun onPositive() {
            // onStarted fires on every positive press, even when neither launcher ends up
            // launched.
            sharedListener?.onStarted()
            if (shouldShowRationale) {
                if(handler.prepareLaunchers()&& handler.storageRegistered) {
                    handler.permissionRequestPending = true

                    val permissions = handler.storagePermissions.getRequiredPermissions()
                    handler.requestStoragePermissions.launch(permissions)
                }
            } else {
                if(handler.prepareLaunchers()&& handler.settingsRegistered){
                    // The package URI points the settings screen at this app's own details page.
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(
                        Uri.parse("package:${activity.packageName}")
                    )
                    handler.openAppSettings.launch(intent)
                }
            }
            // Cleared whether or not a launch happened, so the next denial can show a new dialog.
            handler.dialog = null // Clear the dialog reference
        }

        override fun onNegative() {
            super.onNegative()
            sharedListener?.onFinished()
            handler.dialog = null // Clear the dialog reference
        }
    }
    /**
     * One listener for all handlers; the last setCallback wins, and result paths and dialog
     * buttons all report to it.
     */
    companion object{
        var sharedListener: TakePhotoListener? = null

        fun setCallback(listener: TakePhotoListener?) {
            sharedListener = listener
        }
    }

}
/**
 * Prefixes combined with each handler's identifier to form registry keys.
 */
const val STORAGE_PERMISSIONS_KEY = "SPH_STORAGE_PERMISSIONS_KEY"
const val SETTINGS_KEY = "SPH_APP_SETTINGS_KEY"
