/*
 * Lets an activity or fragment pick one or more files with the system picker, asks for storage
 * access first, and passes on only the URIs that can actually be opened. pick() registers three
 * result launchers on the owning activity's registry, then requests permission, shows a rationale
 * dialog, or opens the picker directly. The permission result, the rationale dialog and the return
 * from app settings all lead back to the pick launcher. processResult gathers the returned URIs,
 * checks each one in parallel on a thread pool, grants read access to the usable ones and hands
 * them to the callback. A companion-level loadingListener is shared by all handlers and is
 * notified when work starts and finishes; onDestroy unregisters the launchers and drops all
 * references.
 */
package com.ixlevia.photostudio.utils.activity_result_api

import android.annotation.SuppressLint
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.ixlevia.posters.R
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.PermissionUtils
import com.ixlevia.photostudio.visual.components.AppToast
import com.ixlevia.photostudio.visual.fragments.SimpleDialog
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import java.util.concurrent.Executors

/**
 * Subclasses supply the request key and MIME types. The private primary constructor means
 * instances come only through the activity or fragment constructors, and each of those registers
 * the handler as a lifecycle observer.
 */
abstract class PickMediaHandler private constructor(
    private val identifier: Int,
    private val multiSelect: Boolean,
    private val openAsDocument: Boolean,
    callback: ((uriList: List<Uri>) -> Unit)?,
) : DefaultLifecycleObserver {

    constructor(
        activity: ComponentActivity,
        identifier: Int,
        multiSelect: Boolean,
        openAsDocument: Boolean,
        callback: (uriList: List<Uri>) -> Unit,
    ) : this(
        identifier,
        multiSelect,
        openAsDocument,
        callback
    ) {
        // For an activity owner, ownerName stays empty, so the registry keys are just the request
        // key followed by the identifier.
        this.activity = activity
        activity.lifecycle.addObserver(this)
    }

    constructor(
        fragment: Fragment,
        identifier: Int,
        multiSelect: Boolean,
        openAsDocument: Boolean,
        callback: (uriList: List<Uri>) -> Unit,
    ) : this(identifier, multiSelect, openAsDocument, callback) {
        // The fragment's activity is unknown until onResume fills it in, so pick() does nothing
        // before then. The class name goes into every registry key: with request key "IMG", a
        // fragment class Foo and identifier 3, the pick key becomes "IMGFoo3".
        ownerName = fragment::class.java.simpleName
        fragment.lifecycle.addObserver(this)
    }

    /**
     * onDestroy sets this to null, so any results that arrive after that are dropped.
     */
    var callback: ((uriList: List<Uri>) -> Unit)? = callback
        private set

    /**
     * These stay null until registerLaunchers runs. Because every launch goes through ?.,
     * launching before registration does nothing.
     */
    private var pickLauncher: ActivityResultLauncher<Intent>? = null
    private var settingsLauncher: ActivityResultLauncher<Intent>? = null
    private var storagePermissionLauncher: ActivityResultLauncher<Array<String>>? = null

    private var ownerName = ""
    private var activity: ComponentActivity? = null
    private val requiredPermissions = PermissionUtils.getRequiredPermissions()

    /**
     * Coroutine dispatcher backed by a cached thread pool. filterAvailable uses it to open streams
     * concurrently, off the main thread.
     */
    private val scope = Executors.newCachedThreadPool().asCoroutineDispatcher()

    protected abstract fun getRequestKey(): String
    protected abstract fun getDefaultMimeType(): String
    protected abstract fun getMimeTypes(): Array<String>

    /**
     * Used as the intent's main type only when getMimeTypes() is not empty. The wildcard lets
     * EXTRA_MIME_TYPES do the real narrowing.
     */
    protected open fun getMimeType(): String = "*/*"
    val resultCallback: PickerToken?
        get() = null

    fun pick() {
        startPick(true)
    }

    fun pickWithoutPermissionCheck() {
        startPick(false)
    }

    /**
     * Does nothing while no activity is known. onStarted fires before any branch runs; the
     * matching onFinished comes later from processResult, a denial, a cancel, or the return from
     * settings.
     */
    private fun startPick(checkPermission: Boolean) {
        activity?.let { ownerActivity ->
            loadingListener?.onStarted()
            // Registers only once: after pickLauncher is set, later calls return early.
            registerLaunchers(ownerActivity)
            if (checkPermission && !PermissionUtils.hasStorageAccess()) {
                if (PermissionUtils.shouldShowPermissionRationale(ownerActivity)) {
                    showPermissionRationale()
                } else {
                    storagePermissionLauncher?.launch(requiredPermissions)
                }
            } else {
                pickLauncher?.launch(createPickIntent())
            }
        }
    }

    /**
     * Picks the positive button from the system's rationale flag. When that flag is false, asking
     * again would not show the system dialog, so the button opens app settings instead.
     */
    @SuppressLint("NewApi")
    private fun showPermissionRationale() {
        val ownerActivity = activity ?: return
        val shouldRequestPermissionRationale = ownerActivity.shouldShowRequestPermissionRationale(
            requiredPermissions[0]
        )
        SimpleDialog.newBuilder()
            .setTitle(R.string.storagePermissionTitle)
            .setMessage(R.string.storagePermissionMessage)
            .setPositiveButton(
                if (shouldRequestPermissionRationale) R.string.requestPermission else R.string.openSettings
            )
            .setNegativeButton(R.string.cancel)
            .setCancelable(false)
            .build()
            .setButtonsListener(
                PermissionRationaleListener(
                    shouldRequestPermissionRationale,
                    this,
                    ownerActivity
                )
            )
            .show(ownerActivity)
    }

    class PermissionRationaleListener(
        private val shouldRequestPermissionRationale: Boolean,
        private val pickMediaHandler: PickMediaHandler,
        private val activity: ComponentActivity,
    ) : SimpleDialog.ButtonsListener() {

        /**
         * No picker follows a cancel, so the loading state ends here.
         */
        override fun onNegative() {
            super.onNegative()
            loadingListener?.onFinished()
        }

        override fun onPositive() {
            // The denial path already called onFinished before showing this dialog, so loading is
            // restarted here.
            loadingListener?.onStarted()
            if (shouldRequestPermissionRationale) {
                pickMediaHandler.storagePermissionLauncher?.launch(
                    pickMediaHandler.requiredPermissions
                )
            } else {
                // Opens this app's details screen. settingsLauncher checks storage access again
                // when the user comes back.
                val intent = Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                ).setData(Uri.parse("package:${activity.packageName}"))
                pickMediaHandler.settingsLauncher?.launch(intent)
            }
        }
    }

    /**
     * A cancelled result, or one without data, reaches the callback as an empty list right away,
     * with no filtering.
     */
    private fun processResult(result: ActivityResult) {
        if (result.resultCode == RESULT_OK && result.data != null) {
            val data = result.data

            val uriList = mutableListOf<Uri>()

            val clipData = data?.clipData
            // With multiple selection, the URIs arrive in clipData (three chosen files give
            // itemCount 3). When clipData is present it takes precedence, and data.data is read
            // only when it is absent.
            if (clipData != null) {

                for (i in 0 until clipData.itemCount) {
                    val clipDataItem = clipData.getItemAt(i)
                    if (clipDataItem != null) {
                        uriList.add(clipDataItem.uri)
                    }
                }
            } else {
                data?.data?.let {
                    uriList.add(it)
                }
            }

            // filterAvailable suspends, so it runs in a coroutine tied to the activity's
            // lifecycle. If the activity is already gone, the callback is never invoked.
            activity?.lifecycleScope?.launch {

                callback?.let {
                    val availableUriList = filterAvailable(uriList)
                    it(availableUriList)
                }

                resultCallback
            }
        } else {
            callback?.invoke(emptyList())
        }
        // This runs right after the coroutine is launched, so in the success path it fires before
        // filtering and the callback have finished.
        loadingListener?.onFinished()
    }

    /**
     * Ignores the result code. Only the current storage access decides whether the picker opens.
     * The SETTINGS_KEY prefix keeps this key apart from the pick key.
     */
    private fun registerSettingsLauncher(owner: LifecycleOwner?, registry: ActivityResultRegistry) {
        settingsLauncher = if (owner == null) {
            registry.register(
                SETTINGS_KEY + getRequestKey() + ownerName + identifier,
                ActivityResultContracts.StartActivityForResult(),
                {
                    if (PermissionUtils.hasStorageAccess()) {
                        pickLauncher?.launch(createPickIntent())
                    } else {
                        loadingListener?.onFinished()
                    }
                }
            )
        } else {
            registry.register(
                SETTINGS_KEY + getRequestKey() + ownerName + identifier,
                owner,
                ActivityResultContracts.StartActivityForResult(),
                {
                    if (PermissionUtils.hasStorageAccess()) {
                        pickLauncher?.launch(createPickIntent())
                    } else {
                        loadingListener?.onFinished()
                    }
                }
            )
        }
    }

    /**
     * The pick key has no prefix: it is the request key, then ownerName, then the identifier.
     */
    private fun registerPickLauncher(owner: LifecycleOwner?, registry: ActivityResultRegistry) {
        pickLauncher = if (owner == null) {
            registry.register(
                getRequestKey() + ownerName + identifier,
                ActivityResultContracts.StartActivityForResult(),
                { processResult(it) }
            )
        } else {
            registry.register(
                getRequestKey() + ownerName + identifier,
                owner,
                ActivityResultContracts.StartActivityForResult(),
                { processResult(it) }
            )
        }
    }

    /**
     * Only the grant for the first required permission decides the outcome. On denial, loading
     * ends and the rationale dialog appears, and its positive button starts loading again.
     */
    private fun registerPermissionLauncher(owner: LifecycleOwner?, registry: ActivityResultRegistry) {
        storagePermissionLauncher = if (owner == null) {
            registry.register(
                STORAGE_PERMISSION_KEY + getRequestKey() + ownerName + identifier,
                ActivityResultContracts.RequestMultiplePermissions(),
                { resultMap ->
                    if (resultMap[requiredPermissions[0]] == true) {
                        pickLauncher?.launch(createPickIntent())
                    } else {
                        loadingListener?.onFinished()
                        showPermissionRationale()
                    }
                }
            )
        } else {
            registry.register(
                STORAGE_PERMISSION_KEY + getRequestKey() + ownerName + identifier,
                owner,
                ActivityResultContracts.RequestMultiplePermissions(),
                { resultMap ->
                    if (resultMap[requiredPermissions[0]] == true) {
                        pickLauncher?.launch(createPickIntent())
                    } else {
                        loadingListener?.onFinished()
                        showPermissionRationale()
                    }
                }
            )
        }
    }

    /**
     * ACTION_OPEN_DOCUMENT or ACTION_GET_CONTENT depending on openAsDocument. The openable
     * category limits results to URIs that can be opened as streams.
     */
    private fun createPickIntent() = Intent(
        if (openAsDocument) Intent.ACTION_OPEN_DOCUMENT else Intent.ACTION_GET_CONTENT
    ).apply {
        addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION
                    or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        )
        addCategory(Intent.CATEGORY_OPENABLE)
        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiSelect)
        type = if (getMimeTypes().isNotEmpty()) {
            putExtra(Intent.EXTRA_MIME_TYPES, getMimeTypes())
            getMimeType()
        } else {
            getDefaultMimeType()
        }
    }

    private fun registerLaunchers(owner: LifecycleOwner) {
        if (pickLauncher != null) return
        val ownerActivity = activity ?: return
        val registry = ownerActivity.activityResultRegistry
        // ActivityResultRegistry refuses lifecycle-bound registration once the owner is at least
        // STARTED. Past that point the launchers are registered without an owner and must be
        // unregistered by hand, which onDestroy does.
        if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            registerPermissionLauncher(null, registry)
            registerPickLauncher(null, registry)
            registerSettingsLauncher(null, registry)
        } else {
            registerPermissionLauncher(owner, registry)
            registerPickLauncher(owner, registry)
            registerSettingsLauncher(owner, registry)
        }
    }

    /**
     * Opens each URI concurrently and keeps those whose stream opens. Results are matched by
     * index, so order is preserved: for [a, b, c] where b fails, the checks give [true, false,
     * true] and the result is [a, c], along with a toast.
     */
    private suspend fun filterAvailable(uriList: List<Uri>): List<Uri> = coroutineScope {
        val resultList = uriList.map {
            async(scope) {
                val ins = FileIOTools.openStream(activity, "", it)
                if (ins == null) {
                    false
                } else {
                    ins.close()
                    true
                }
            }
        }.awaitAll()

        val filteredList = uriList.filterIndexed { index, _ -> resultList[index] }

        // Only URIs that passed the check get read permission granted through FileIOTools.
        filteredList.forEach { uri ->
            FileIOTools.grantUriReadPermission(activity, uri)
        }

        if (filteredList.size != uriList.size) {
            activity?.let { AppToast.showAtBottomFromResource(it, R.string.filesNotAvailable) }
        }

        return@coroutineScope filteredList
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    /**
     * A fragment's activity is picked up here. Since the activity is resumed at this point,
     * registerLaunchers takes the ownerless branch.
     */
    override fun onResume(owner: LifecycleOwner) {
        if (owner is Fragment) {
            activity = owner.activity
        }
        registerLaunchers(activity ?: return)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
    }

    /**
     * Ownerless registrations are not removed automatically, so all three are unregistered here
     * before the callback and activity are released.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        pickLauncher?.unregister()
        settingsLauncher?.unregister()
        storagePermissionLauncher?.unregister()

        callback = null
        activity = null
    }

    /**
     * An empty marker type. resultCallback above always returns null.
     */
    interface PickerToken {

    }

    companion object {

        /**
         * These prefixes keep the permission and settings keys distinct from the plain pick key
         * that shares the same suffix.
         */
        private const val STORAGE_PERMISSION_KEY = "PMH_STORAGE_PERMISSIONS_KEY"
        private const val SETTINGS_KEY = "PMH_APP_SETTINGS_KEY"

        /**
         * Preset lists for getMimeTypes(). mediaMimeTypes puts the video types first, then the
         * image types.
         */
        val fontMimeTypes = arrayOf(
            "application/octet-stream", "application/x-font-ttf",
            "application/x-font-otf", "application/font-sfnt",
            "font/ttf", "font/otf"
        )
        val imageMimeTypes = arrayOf("image/gif", "image/png", "image/jpeg", "image/heic", "image/webp")
        val videoMimeTypes = arrayOf("video/mp4")
        val mediaMimeTypes = arrayOf(*videoMimeTypes, *imageMimeTypes)
        val emptyMimeTypes = arrayOf<String>()
        val svgMimeTypes = arrayOf("image/png", "image/svg+xml")

        /**
         * Held in the companion, so a single listener is shared by every handler, and each
         * setCallback call replaces the previous one.
         */
        var loadingListener: TakePhotoListener? = null

        fun setCallback(listener: TakePhotoListener?) {
            loadingListener = listener
        }
    }
}
