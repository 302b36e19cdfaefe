/*
 * Hosts the animated poster editor: it wires toolbar menus, page and layer callbacks, photo
 * pickers and dialogs to a single lazily created StyleAnimationController, which holds the style
 * and does the editing, playback and saving. Sharing runs in stages: a storage permission check, a
 * locked-content or purchase prompt, an optional video size warning, a progress dialog, and then
 * controller.save with this activity as the ExportListener. Export results come back through
 * onPhotosExported or onExportError, which open the share screen or retry and show an error.
 * Rewarded ads share state through ActivityTracker.isRewardPending and the remote config flag
 * ALLOW_SAVE_DUE_TO_AD_WAS_SHOWN, which decide whether a save may go on after an ad closes.
 */
package com.ixlevia.posters.ui.activity

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.webkit.MimeTypeMap
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import app.billing.BillingFactory
import cache.SessionCache
import co.mobiwise.materialintro.shape.Focus
import co.mobiwise.materialintro.shape.FocusGravity
import co.mobiwise.materialintro.view.MaterialIntroView
import com.ixlevia.clipstudio.data.AudioCookie
import com.ixlevia.clipstudio.ui.dialogues.AudioSettingsDialogFragment
import com.ixlevia.photostudio.ads.AbstractAdNetwork
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.ActivityTracker
import com.ixlevia.photostudio.utils.DeviceUtils
import com.ixlevia.photostudio.utils.CommonUtils
import com.ixlevia.photostudio.utils.PermissionUtils
import com.ixlevia.photostudio.utils.activity_result_api.PickPictureHandler
import com.ixlevia.photostudio.utils.activity_result_api.StoragePermissionHandler
import com.ixlevia.photostudio.utils.activity_result_api.TakePhotoHandler
import com.ixlevia.photostudio.visual.activities.BaseActivity
import com.ixlevia.photostudio.visual.components.ColorPickerLayout
import com.ixlevia.photostudio.visual.components.ComponentListener
import com.ixlevia.photostudio.visual.fragments.SimpleDialog
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.StylePages
import com.ixlevia.posters.data.style.Clip
import com.ixlevia.posters.data.style.SaveParams
import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.ui.fragment.ClipSettingsDialogFragment
import com.ixlevia.posters.ui.fragment.MultipleSelectionGalleryFragment
import com.ixlevia.posters.ui.fragment.ProgressDialogWithAd
import com.ixlevia.posters.ui.fragment.StyleDimensionsDialogFragment
import com.ixlevia.posters.ui.layer.StyleLayer
import com.ixlevia.posters.ui.view.AlbumsDialog
import com.ixlevia.posters.ui.view.StyleAnimationController
import com.ixlevia.posters.utils.AppPurchaseAlert
import com.ixlevia.posters.utils.PosterPackManager
import com.ixlevia.posters.utils.Statistics
import com.ixlevia.posters.utils.VideoFrameHelper
import com.ixlevia.posters.utils.VideoInserter
import com.ixlevia.posters.utils.VideoQuality
import com.ixlevia.posters.utils.tintToolbar
import com.ixlevia.posters.viewmodel.AlbumsViewModel
import events.BuildProgressEvent
import intro.IntroListener
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.ui.callbacks.DialogListener
import app.ui.callbacks.DurationListener
import app.ui.callbacks.ExportListener
import app.ui.callbacks.HistoryListener
import app.ui.callbacks.LayerSelectListener
import app.ui.callbacks.PrimarySecondaryListener
import app.ui.callbacks.StylePageListener
import app.ui.callbacks.TransitionListener
import logging.Logger
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.context.StudioLib
import java.util.UUID

class AnimationEditorActivity : BaseActivity(),
    ExportListener,
    AbstractAdNetwork.RewardedAdListener<Any>,
    DurationListener,
    View.OnClickListener,
    PrimarySecondaryListener,
    StylePageListener,
    TransitionListener,
    DialogListener,
    HistoryListener<StyleLayer<*, *>?>,
    MultipleSelectionGalleryFragment.PhotoSelectionListener,
    AudioSettingsDialogFragment.AudioCookieListener,
    ClipSettingsDialogFragment.ParamsChangedListener,
    LayerSelectListener {

    /**
     * True when onCreate received a saved state; a restored editor never preloads the rewarded ad.
     */
    private var wasRestored: Boolean = false
    /**
     * Pack id used for ad, locked-pack and purchase checks, filled by loadStyleId once the packs
     * store reports in.
     */
    private var styleId = 0
    /**
     * Audio help overlay kept so that onKeyDown can dismiss it with the back key.
     */
    private var introView: MaterialIntroView? = null

    /**
     * Single progress dialog reused across saves; every show path checks isVisible first, so it is
     * never shown twice.
     */
    private val saveProgressDialog = ProgressDialogWithAd()
    private val albumsViewModel by viewModels<AlbumsViewModel>()
    /**
     * Created on first use without synchronization, so it must only be touched from the main
     * thread; several callbacks hop to the UI thread before calling it.
     */
    private val controller by lazy(LazyThreadSafetyMode.NONE) {
        StyleAnimationController(this)
    }
    private val resumeAction = { controller.resume() }

    /**
     * Only the first picked uri is used; an empty result is ignored.
     */
    private val galleryLauncher = PickPictureHandler(this, 102) { uris ->
        if (uris.isNotEmpty()) {
            val uri = uris.first().toString()
            controller.onPhotoAdded(PhotoPath.create(null, uri), true)
        }
    }

    private val takePhotoHandler = TakePhotoHandler(this, 100) { uri ->
        controller.onPhotoAdded(PhotoPath.create(null, uri.toString()), true)
    }

    /**
     * Once storage permission is granted, sharing restarts from the beginning with the current
     * photo book mode.
     */
    private val storagePermissionHandler = StoragePermissionHandler(this, 11000) {
        shareStyle(controller.isPhotoBook)
    }

    private fun hideSaveProgress() {
        saveProgressDialog.dismiss()
    }

    /**
     * Resolves the pack id from the STYLE_ID extra: a style whose originalId is above 2 uses that
     * id, otherwise the intent id stays. For example, originalId 0 with extra 15 gives 15. Casting
     * the content to Style throws if the pack holds anything else.
     */
    private fun loadStyleId() {
        val id = intent.getIntExtra("STYLE_ID", 0)
        val item = StudioLib.getPacksStore().getPack(id)
        val style = item.content as Style
        styleId = if (style.originalId > 2) style.originalId else id
    }

    /**
     * Registers this activity with ActivityTracker and starts loading a rewarded ad, or
     * unregisters it when no preload is wanted.
     */
    private fun setupRewardAd(preloadRewardAd : Boolean) {
        if (preloadRewardAd) {
            ActivityTracker.registerActivity(this)
            ActivityTracker.setAdListener(AnimationEditorAdListener(this))
            ActivityTracker.load(this)
        } else {
            ActivityTracker.unregister(this)
        }
    }

    /**
     * Builds the result the caller reads: the edited style JSON, whether audio settings changed,
     * the saved custom id and the saved flag. Nothing is set when the controller has no JSON copy,
     * so the caller then gets the default result.
     */
    private fun putResultExtras() {
        val json = controller.getStyleJsonCopy()

        json?.let {
            val resultIntent = Intent()
            resultIntent
                .putExtra("EXTRA_ANIMATION_EDITOR_STYLE_RESULT", json.toString())
                .putExtra("EXTRA_IS_CHOOSE_MUSIC_OPTION_CLICKED", controller.isAudioSettingsChanged())
                .putExtra("EXTRA_SAVED_STYLE_ID", controller.customStyleId)
                .putExtra("EXTRA_IS_SAVED", controller.isSaved)

            setResult(RESULT_OK, resultIntent)
        }
    }

    /**
     * Entry point for sharing. The permission branch returns early, and the granted callback calls
     * this method again.
     */
    private fun shareStyle(photoBook: Boolean) {
        // request storage permission when it is missing
        if (!DeviceUtils.isStorageAvailable() && !PermissionUtils.hasStoragePermission()) {
            storagePermissionHandler.launchWithPermissionCheck()
            return
        }

        // Playback is stopped before the purchase prompt so that the export does not run while the
        // preview is playing.
        controller.stopPlayback()
        runWithPurchaseCheck(this, photoBook)
    }

    /**
     * The dialog cannot be cancelled, so back presses reach this callback instead. A pending
     * reward is cleared and the dialog dismissed; otherwise the activity back path runs, but only
     * while the size dialog is not showing.
     */
    private fun setupBackHandler() {
        saveProgressDialog.isCancelable = false
        saveProgressDialog.setOnBackPressedCallback {
            when {
                ActivityTracker.isRewardPending -> {
                    ActivityTracker.isRewardPending = false
                    onConfirm()
                }
                !controller.sizeDialogShown -> onBackPressed()
            }
        }
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.tintToolbar()
        setSupportActionBar(toolbar)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setDisplayShowTitleEnabled(false)
            setHomeAsUpIndicator(R.drawable.ic_back)
        }
    }

    private fun showAudioHelp(view: View) {
        // The help flag is cleared before the overlay appears, so the hint shows only once,
        // however often the menu is prepared.
        StudioLib.getRemoteConfig().setBoolean("HELP_AUDIO", false)
        introView = MaterialIntroView.Builder(this)
            .setFocusGravity(FocusGravity.CENTER)
            .setFocusType(Focus.MINIMUM)
            .enableFadeAnimation(true)
            .enableDotAnimation(true)
            .setInfoText(getString(R.string.audio_setup_help))
            .setTextColor(getColor(R.color.textColor))
            .setUsageId(UUID.randomUUID().toString())
            .dismissOnTouch(true)
            .setTarget(view)
            .setListener(object : IntroListener {
                override fun onShown() {}
                override fun onClose() {}
            })
            .show()

    }

    /**
     * After a rewarded ad has been earned the dialog shows only the percentage; otherwise it also
     * carries an ad.
     */
    private fun showSaveProgress() {
        if (!saveProgressDialog.isVisible) {
            if (StudioLib.getRemoteConfig().getBoolean("ALLOW_SAVE_DUE_TO_AD_WAS_SHOWN")) {
                saveProgressDialog.showWithPercent(this)
            } else {
                saveProgressDialog.showWithPercentAndAd(this)
            }
        }
    }

    /**
     * While the controller reports page layer ids, the first one is passed to the workspace
     * action, whose callback runs this check again; the purchase prompt is only reached once the
     * list is empty. The prompt is keyed by the config pack id or, without a config, by the
     * controller style id.
     */
    private fun runWithPurchaseCheck(listener: ExportListener, withSound: Boolean) {
        val pageLayerIds = controller.getPageLayerIds()
        if (pageLayerIds.isNotEmpty()) {
            StudioLib.getWorkspaceView().onActivityAction(
                this,
                pageLayerIds.first(),
                -1
            ) {
                runWithPurchaseCheck(listener, withSound)
            }
            return
        }
        (StudioLib.getWorkspaceView() as AppPurchaseAlert).showLockedAlertForActivity(this, controller.styleConfig?.packId ?: controller.styleId, -1, true, object : ComponentListener.CancelableCallback {
            // Turning the prompt down (saving with the watermark) exports with optimize = true, going
            // on after a purchase with the default. Both go through the size warning first.
            override fun onCancel() {
                checkVideoSizeWarning {
                    showSaveProgress()
                    controller.save(listener, optimize = true, photoBook = withSound)
                }
            }

            override fun onProceed() {
                checkVideoSizeWarning {
                    showSaveProgress()
                    controller.save(listener, photoBook = withSound)
                }
            }
        })
    }

    /**
     * The warning appears when the remote flag is on and the save size is above 1920 on either
     * side or cannot be decoded once rounded down to even numbers, for example 1081 x 721 checked
     * as 1080 x 720. With no save params, the action runs at once.
     */
    private fun checkVideoSizeWarning(action: () -> Unit) {
        val saveParams = controller.style.saveParams
        val needShowWarning = saveParams != null && (saveParams.width > 1920 || saveParams.height > 1920 ||
                !VideoFrameHelper.canDecode(saveParams.width / 2 * 2, saveParams.height / 2 * 2))

        if (StudioLib.getRemoteConfig().getBoolean("SHOW_VIDEO_SIZE_WARNING") && needShowWarning) {
            SimpleDialog.newBuilder()
                .setTitle(R.string.video_save_warning_title)
                .setMessage(R.string.video_save_warning_message)
                .setNeutralText(R.string.choose_dimensions)
                .setPositiveText(R.string.save)
                .setNegativeText(R.string.save_and_dont_show)
                .build()
                .setButtonsListener(object : SimpleDialog.ButtonsListener() {
                    // Saves and then turns the warning off for good through the remote config
                    // flag.
                    override fun onNegative() {
                        action()
                        // user wants to save any way, stop warning
                        StudioLib.getRemoteConfig().setBoolean("SHOW_VIDEO_SIZE_WARNING", false)
                    }

                    override fun onPositive() {
                        action()
                    }

                    // Opens the dimensions dialog without saving; the new size arrives through the
                    // fragment result listener in onCreate.
                    override fun onNeutral() {
                        controller.showDimensionsDialog()
                    }
                })
                .show(this)
        } else {
            action()
        }
    }

    /**
     * Restarts the preview once a page transition has ended.
     */
    override fun onTransitionFinished() {
        controller.onPlaybackStarted()
    }

    override fun onPhotoAdded(path: PhotoPath) {
        controller.onPhotoAdded(path)
    }

    override fun onPhotoRemoved(path: PhotoPath) {
        controller.removePhoto(path)
    }

    // A page fragment has laid its page out: the controller sets it up and plays the preview.
    override fun onStylePageSelected(stylePageId: Int) {
        controller.pageIndex = stylePageId
        controller.onStylePageLaidOut(stylePageId)
    }

    /**
     * Passes on whether the finished animation should move to the next page.
     */
    override fun onTransitionChanged(transitionToNextPage: Boolean) {
        controller.onAnimationFinished(transitionToNextPage)
    }

    /**
     * Only the previous layer is forwarded; isFromHistory is ignored.
     */
    override fun onHistoryChanged(previous: StyleLayer<*, *>?, isFromHistory: Boolean) {
        controller.onLayerChanged(previous)
    }

    /**
     * Primary and secondary actions switch the page between maximum height and its stored height.
     */
    override fun onPrimary() {
        controller.applyMaxHeightPublic()
    }

    override fun onSecondary() {
        controller.restorePageHeight()
    }

    override fun onDurationChanged(duration: Int) {
        controller.setAnimationDuration(duration)
    }

    /**
     * Dismisses the save progress dialog; many ad and export callbacks use this method for that.
     */
    override fun onConfirm() {
        hideSaveProgress()
    }

    /**
     * Shows the plain progress dialog again, without the ad variant, when it is not already
     * visible.
     */
    override fun onCancel() {
        if (!saveProgressDialog.isVisible) {
            saveProgressDialog.show(this)
        }
    }

    /**
     * Clears the saving flag at once, then moves error handling onto the UI thread, since dialogs
     * and controller layout calls need it.
     */
    override fun onExportError(ex: Throwable, commandLog: String?, useFfmpeg: Boolean) {
        controller.isSaving = false
        runOnUiThread {
            onBuildError(ex, this, useFfmpeg, commandLog)
        }
    }

    /**
     * UI reset is posted to the main thread, while collecting the uris continues on the calling
     * thread.
     */
    override fun onPhotosExported(pathList: List<PhotoPath>) {
        runOnUiThread {
            onConfirm()
            controller.stopAndReset()
            controller.showMessage(R.string.result_saved)
            controller.refreshLayout()
        }
        val paths = pathList.toMutableList()
        // only videos get a uri here, the rest is resolved by the media scanner
        val uris = paths
            .map {
                // The extension is taken from the MIME type that the content resolver reports for
                // the uri, and is empty when there is no uri.
                val extension = if (TextUtils.isEmpty(it.uri)) ""
                else MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(it.uri.toUri()))
                // A file counts as a video when its path ends in .mp4 or its MIME type maps to an
                // mp4 extension.
                val isVideo = (!TextUtils.isEmpty(it.path) && it.path.endsWith(".mp4")) ||
                        (!TextUtils.isEmpty(extension) && extension.endsWith("mp4"))
                when {
                    !isVideo -> null
                    // Videos keep their existing uri; those that only have a path are inserted
                    // into the media store.
                    !it.uri.isNullOrEmpty() -> it.uri.toUri()
                    else -> VideoInserter.insertVideo(this, it.path)
                }
            }
            .filterNotNull()
            .toMutableList()

        // Counts differ when some exports are not videos. Paths whose uri is already in the list
        // are removed and the rest are scanned, and onMediaScanned opens the share screen once the
        // list has as many entries as pathList. For example, 3 exports with 1 mp4 leave 2 files to
        // scan.
        if (uris.size != pathList.size) {
            paths.removeAll { path ->
                containsUri(uris, path)
            }
            MediaScannerConnection.scanFile(this, paths.map { it.path }.toTypedArray(), null) { _, uri ->
                onMediaScanned(uris, pathList, this, uri)
            }
            return
        }

        // Every export produced a uri, so the share screen opens directly; request 107 brings the
        // user back to onActivityResult.
        val intent = Intent(this, ShareScreenActivity::class.java)
            .putParcelableArrayListExtra("KEY_URIS_EXTRA", ArrayList(uris))
        startActivityForResult(intent, 107)
        controller.isSaving = false
    }

    override fun onRewardedAdOpened() { onConfirm() }

    /**
     * Clears the pending state and loads the next ad. If a reward was earned, the workspace action
     * for styleId runs, then the size warning, and the save starts with default options; the flag
     * is cleared before saving, so one reward allows one save.
     */
    override fun onRewardedAdClosed() {
        ActivityTracker.isRewardPending = false
        // load ad again
        ActivityTracker.load(this)
        if (StudioLib.getRemoteConfig().getBoolean("ALLOW_SAVE_DUE_TO_AD_WAS_SHOWN")) {
            StudioLib.getWorkspaceView().onActivityAction(this, styleId, -1) { checkVideoSizeWarning {
                showSaveProgress()
                StudioLib.getRemoteConfig().setBoolean("ALLOW_SAVE_DUE_TO_AD_WAS_SHOWN", false)
                controller.save(this)
            } }
        }
    }

    /**
     * Records the reward; onRewardedAdClosed and showSaveProgress read this flag.
     */
    override fun onUserEarnedReward(item: Any?) {
        StudioLib.getRemoteConfig().setBoolean("ALLOW_SAVE_DUE_TO_AD_WAS_SHOWN", true)
    }

    override fun initBillingManager() {
        billingManager = BillingFactory.createBillingManager(this)
    }

    override fun onAudioCookieSelected(cookie: AudioCookie) {
        controller.setAudioCookie(cookie)
    }

    /**
     * Duration and resolution come from the dialog, while speed and fps keep the values of the
     * current clip, or null when there is no clip.
     */
    override fun onParamsChanged(duration: Int, resolution: Int) {
        controller.setClipParams(duration, resolution, controller.style.clip?.speed, controller.style.clip?.fps)
    }

    // The page reports each layer it builds: handled as a layer change, as the editor does.
    override fun onLayerSelected(layer: StyleLayer<*, *>) {
        controller.onLayerChanged(layer)
    }

    /**
     * A pending reward is shown as soon as the ad is ready. The progress dialog is dismissed
     * unless the size dialog is open.
     */
    override fun onRewardedAdLoaded() {
        if (ActivityTracker.isRewardPending) {
            ActivityTracker.showReward(this@AnimationEditorActivity)
        }
        if (!controller.sizeDialogShown) {
            onConfirm()
        }
    }

    /**
     * The error message is shown only when the user was waiting for the reward and is online; the
     * pending state is cleared in every case.
     */
    override fun onRewardedAdFailedToShow(errorCode: Int) {
        if (!controller.sizeDialogShown) {
            onConfirm()
        }
        if (ActivityTracker.isRewardPending && CommonUtils.isInternetAvailable(this)) {
            controller.showMessage(R.string.cant_to_load_video_ad)
        }
        ActivityTracker.isRewardPending = false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Returning from the share screen: for business styles whose pack is unlocked, an ad is
        // shown. A null pack skips the ad, because the check compares with false.
        if (requestCode == 107) {
            if (PosterPackManager.isBizStyleId(styleId)) {
                val item = StudioLib.getPacksStore().getPack(styleId)
                if (item?.isLocked == false) {
                    ActivityTracker.showAd(this)
                }
            }
        } else if (requestCode == 115 && data != null) {
            // Request 115 returns the reordered pages, and the extra is required, so a result
            // without it throws.
            val pages = data.getParcelableExtra<StylePages>("STYLE_PAGE")!!
            controller.updateAnimationOrder(pages)
        }
    }

    /**
     * Releases the controller and ad tracker and resets the reward flag, so that an earned reward
     * does not carry over to the next editor session.
     */
    override fun onDestroy() {
        super.onDestroy()
        controller.release()
        ActivityTracker.release(this)
        StudioLib.getRemoteConfig().setBoolean("ALLOW_SAVE_DUE_TO_AD_WAS_SHOWN", false)
    }

    /**
     * Consumes every touch on this window while the audio settings dialog is visible, so the
     * editor underneath cannot be edited.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        val audioFragment = supportFragmentManager.findFragmentByTag(AudioSettingsDialogFragment::class.java.simpleName)
        if (audioFragment?.isVisible == true) {
            return true
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.animation_editor, menu)
        // The controller keeps the menu so that it can update item states later.
        controller.setMenu(menu)
        return true
    }

    /**
     * Menu visibility is recomputed on every prepare, and the audio help overlay is anchored to
     * the action view of the audio item.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        controller.updateMenuVisibility(menu)
        if (StudioLib.getRemoteConfig().getBoolean("HELP_AUDIO")) {
            menu.findItem(R.id.menu_action_audio)?.actionView?.let { showAudioHelp(it) }
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.menu_action_share -> {
                controller.stopAnimations()
                shareStyle(controller.isPhotoBook)
                return true
            }
            R.id.menu_action_refresh -> {
                controller.refreshAnimations()
                return true
            }
            R.id.menu_action_order -> {
                 controller.openAnimationOrder()
                return true
            }
            // Photo books toggle playback; other styles play every animation, not only the
            // selected one.
            R.id.menu_action_play -> {
                if (controller.isPhotoBook) {
                    controller.togglePlayback()
                } else {
                    controller.playAnimation(onlySelected = false)
                }
                return true
            }
            // Animations and audio are stopped around opening the audio settings so that the
            // preview is silent while they are edited.
            R.id.menu_action_audio -> {
                controller.stopAnimations()
                controller.openAudioSettings()
                controller.stopAudio()
                return true
            }
            R.id.menu_action_clip_settings -> {
                controller.stopAnimations()

                // The dialog receives the current clip and save params; the duration field is
                // offered only when the style is not a photo book.
                ClipSettingsDialogFragment().apply {
                    arguments = Bundle().also { bundle ->
                        Clip.putClip(bundle, controller.style.clip)
                        SaveParams.putSaveParams(bundle, controller.style.saveParams)
                        bundle.putBoolean("withClipDuration", !controller.isPhotoBook)
                    }
                }.also { dialog ->
                    supportFragmentManager.beginTransaction().apply {
                        // Adding the transaction to the back stack lets back close the dialog
                        // before leaving the editor.
                        addToBackStack(ClipSettingsDialogFragment::class.java.simpleName)
                    }.let { transaction -> dialog.show(transaction, ClipSettingsDialogFragment::class.java.simpleName) }
                }

                controller.stopAudio()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * The controller adds its state to the bundle that onCreate later passes back to
     * controller.init.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        controller.saveState(outState)
    }

    /**
     * Any build progress event from the event bus makes sure the progress dialog is visible; it is
     * received on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSaveProgressEvent(event: BuildProgressEvent) {
        showSaveProgress()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editor)

        // The restore flag must be set before the packs store listener runs, because the delayed
        // ad setup reads it.
        wasRestored = savedInstanceState != null
        with(findViewById<View>(R.id.fab)) {
            visibility = View.GONE
        }
        findViewById<ColorPickerLayout>(R.id.color_picker_layout)
            .setBackgroundColor(resources.getColor(R.color.background))
        findViewById<View>(R.id.add_page).visibility = View.GONE

        setupToolbar()
        setupBackHandler()

        // Controller setup and style id lookup wait until the packs store calls back; the menu,
        // ads and billing all rely on them.
        StudioLib.getPacksStore().addListener {
            controller.init(savedInstanceState)
            loadStyleId()
            lifecycleScope.launch {
                // running ad loading process after some duration
                delay(1500L)
                if (ActivityTracker.isAdsAvailable() && !StudioLib.isActivityGone(this@AnimationEditorActivity)) {
                    val isCustomStyle = PosterPackManager.isBizStyleId(styleId)
                    val item = if (isCustomStyle) StudioLib.getPacksStore().getPack(styleId) else null
                    val shouldPreloadRewardAd = !wasRestored && item != null && item.isLocked

                    setupRewardAd(shouldPreloadRewardAd)
                    val pro = StudioLib.getPacksStore().getPack(7777)
                    if ((item != null && item.isLocked) || (pro != null && pro.isLocked)) {
                        initBillingManager()
                    }
                }
            }
        }
        // The dimensions dialog returns width and height as strings and an id; the new save params
        // are applied only when both sizes are present.
        supportFragmentManager.setFragmentResultListener(StyleDimensionsDialogFragment.result, this) { _, bundle ->
            val outputWidth = bundle.getString("width")?.toInt()
            val outputHeight = bundle.getString("height")?.toInt()
            val dimensionId = bundle.getInt("dimensionId")
            if (outputWidth != null && outputHeight != null) {
                controller.applySaveParams(SaveParams(outputWidth, outputHeight, dimensionId))
            }
        }
    }

    override fun onStart() {
        super.onStart()
        controller.onPlaybackStarted()
    }

    override fun onResume() {
        super.onResume()

        controller.refreshLayout()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && introView?.visibility == View.VISIBLE) {
            introView?.dismiss()
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * The progress dialog is kept while the size dialog is open, and is dismissed only if it is
     * attached; playback is then stopped and reset.
     */
    override fun onPause() {
        super.onPause()
        if (!controller.sizeDialogShown && saveProgressDialog.isAdded) {
            saveProgressDialog.dismiss()
        }
        controller.stopAndReset()
    }

    /**
     * Unlike onPause, the progress dialog is hidden here unconditionally, and the running
     * animation is ended without moving to the next page.
     */
    override fun onStop() {
        super.onStop()
        hideSaveProgress()
        controller.onAnimationFinished(false)
    }

    /**
     * Gallery, camera and album clicks are handled here and return; every other view id goes to
     * the controller.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.folder -> {
                // The session cache is cleared before the picker opens.
                SessionCache.getInstance().clear()
                galleryLauncher.pick()
                return
            }
            R.id.camera -> {
                takePhotoHandler.requestTakePhoto()
                return
            }
            R.id.album_setting -> {
                AlbumsDialog.show(this, object : AlbumsDialog.AlbumsApplyCallback {
                    override fun onAlbumsApplied(photoList: List<String>) {
                        controller.refreshGallery()
                    }
                }, albumsViewModel, this, false)
                return
            }
        }

        controller.onViewClick(v)
    }

    /**
     * Result extras must be set before super, which finishes the activity; after that the result
     * could no longer reach the caller.
     */
    override fun onBackPressed() {
        putResultExtras()
        super.onBackPressed()
        controller.refreshOrPause()
    }

    /**
     * Every way of closing the editor clears the session cache.
     */
    override fun finish() {
        SessionCache.getInstance().clear()
        super.finish()
    }

    companion object {

        /**
         * A path without a uri gives null, and the list holds no nulls, so such a path never
         * matches.
         */
        private fun containsUri(list: List<Uri>, path: PhotoPath): Boolean {
            return list.contains(path.uri?.toUri())
        }

        /**
         * Logs the failure together with the clip resolution, duration and layer count. A failure
         * that is not a no-space error and not an ffmpeg build is retried once at 1080p with the
         * low-RAM flag set. Any other failure resets the editor and shows an error dialog. A null
         * message counts as an empty string.
         */
        private fun onBuildError(
            ex: Throwable,
            activity: AnimationEditorActivity,
            useFfmpeg: Boolean,
            commandLog: String?
        ) {
            val message = ex.message ?: ""

            val resolution = activity.controller.style.clip?.resolution ?: 0
            val duration = activity.controller.style.clip?.duration ?: 0L
            Logger.root.logError(ex,"Animated video build error: resolution: %d, duration: %d, layers: %d",
                resolution, duration, activity.controller.getLayerCount())

            val canRetry = !(message.contains("No space left") || message.contains("ENOSPC") || useFfmpeg)

            // The total device memory is read only to be included in the statistics report.
            val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)

            if (canRetry) {
                // retry the export with the low-RAM build method instead of showing a dialog
                Statistics.logBuildVideoError(
                    message,
                    true,
                    memoryInfo.totalMem,
                    ex.stackTraceToString(),
                    activity.controller.styleId,
                    commandLog
                )
                activity.controller.style.clip?.resolution = VideoQuality.P1080.resolution
                StudioLib.getRemoteConfig().setString("USE_LOW_RAM_VIDEO_BUILD_METHOD", "1")
                activity.controller.save(activity, saveAsGif = true)
                return
            }

            Statistics.logBuildVideoError(
                message,
                false,
                memoryInfo.totalMem,
                ex.stackTraceToString(),
                activity.controller.styleId,
                commandLog
            )
            activity.onConfirm()
            activity.controller.stopAndReset()
            activity.controller.refreshLayout()

            // The message text picks the dialog text: storage-full errors first, then a broken
            // pipe, and otherwise the general save error.
            val messageResId = when {
                message.contains("No space left") || message.contains("ENOSPC") -> R.string.not_enough_space_to_save_error
                message.contains("EPIPE") -> R.string.process_killed_save_error
                else -> R.string.message_save_error
            }

            SimpleDialog.newBuilder()
                .setTitle(R.string.title_save_error)
                .setMessage(messageResId)
                .setNeutralText(R.string.support)
                .setNegativeText(R.string.close)
                .build()
                .setButtonsListener(object : SimpleDialog.ButtonsListener() {
                    // The support button shares the crash log from the app instance.
                    override fun onNeutral() {
                        App.getInstance().shareCrashLog(activity)
                    }
                })
                .show(activity)
        }

        /**
         * Called once for each scanned file; it adds the uri and opens the share screen only when
         * the list holds one uri per exported path, then clears the saving flag.
         */
        private fun onMediaScanned(list: MutableList<Uri>, pathList: List<PhotoPath>, activity: AnimationEditorActivity, uri: Uri) {
            list.add(uri)
            if (list.size == pathList.size) {
                val intent = Intent(activity, ShareScreenActivity::class.java)
                    .putParcelableArrayListExtra("KEY_URIS_EXTRA", ArrayList(list))
                activity.startActivityForResult(intent, 107)
                activity.controller.isSaving = false
            }
        }
    }
}
