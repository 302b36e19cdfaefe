/*
 * Hosts the poster editor screen and acts as the shell around StyleController, which owns the
 * style, its layers and its pages. The activity registers the pickers and permission handlers and
 * forwards their results, implements dozens of listener interfaces whose callbacks mostly pass
 * straight to the controller, and runs the toolbar menu, floating action menu, progress dialog,
 * help overlays and ads. Start-up goes from onCreate to initializeEditor, which either handles a
 * shared or edit intent, downloads a missing pack and waits in onPackEvent, or initializes the
 * controller directly. Saving goes through checkSaveAndProceed, requestExport,
 * checkPurchaseAndContinue, onExportRequested and checkVideoSizeAndRun to styleController.save,
 * which reports back through onPhotosExported or onExportError. Much shared state lives in app
 * settings keys, such as the rewarded-save flag, the export folder and credentials, and the help
 * flags.
 */
package com.ixlevia.posters.ui.activity

import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ActivityOptionsCompat
import androidx.core.app.SharedElementCallback
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import app.billing.BillingFactory
import org.greenrobot.eventbus.EventBus as EventHub
import events.BuildProgressEvent
import events.FavouritesChangedEvent
import app.listeners.TextDoubleClickListener
import co.mobiwise.materialintro.shape.Focus
import co.mobiwise.materialintro.shape.FocusGravity
import co.mobiwise.materialintro.view.MaterialIntroView
import com.github.clans.fab.FloatingActionMenu
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.ixlevia.clipstudio.coreclip.models.ClipItem
import com.ixlevia.clipstudio.ui.activities.TrimVideoActivity
import com.ixlevia.photostudio.ads.AbstractAdNetwork
import com.ixlevia.photostudio.data.CustomFont
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.AdUtils
import com.ixlevia.photostudio.utils.CommonUtils
import com.ixlevia.photostudio.utils.DrawFigureBgHelper
import com.ixlevia.photostudio.utils.SoftKeyboardWatcher
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.PermissionUtils
import com.ixlevia.photostudio.utils.StickersStore
import com.ixlevia.photostudio.utils.packs.PackDownloadFacade
import com.ixlevia.photostudio.utils.ScopedStorageUtils as VersionUtils
import com.ixlevia.photostudio.utils.activity_result_api.OpenDocumentTreeContract
import com.ixlevia.photostudio.utils.activity_result_api.PickImageAndVideoHandler
import com.ixlevia.photostudio.utils.activity_result_api.PickMediaHandler
import com.ixlevia.photostudio.utils.activity_result_api.PickPictureHandler
import com.ixlevia.photostudio.utils.activity_result_api.StoragePermissionHandler
import com.ixlevia.photostudio.utils.activity_result_api.TakePhotoHandler
import com.ixlevia.photostudio.utils.extensions.FilteredLiveData
import com.ixlevia.photostudio.visual.activities.BaseActivity
import com.ixlevia.photostudio.visual.components.ColorPickerLayout
import com.ixlevia.photostudio.visual.components.CustomEditText
import com.ixlevia.photostudio.visual.components.GridPainter
import com.ixlevia.photostudio.visual.fragments.SimpleDialog
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.LayerOperation
import com.ixlevia.posters.data.cookie.PhotoAdjustments
import com.ixlevia.posters.data.style.Clip
import com.ixlevia.posters.data.style.SaveParams
import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.data.style.StyleBase
import com.ixlevia.posters.data.style.StylePage
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.HistoryManager
import com.ixlevia.posters.ui.fragment.CustomPathSelectionDialog
import com.ixlevia.posters.ui.fragment.FillFragment
import com.ixlevia.posters.ui.fragment.FontsFragment
import com.ixlevia.posters.ui.fragment.GalleryFragment
import com.ixlevia.posters.ui.fragment.GifDurationFragment
import com.ixlevia.posters.ui.fragment.GifFragment
import com.ixlevia.posters.ui.fragment.LayersAligningFragment
import com.ixlevia.posters.ui.fragment.PhotoPreviewDialog
import com.ixlevia.posters.ui.fragment.ProgressDialogWithAd
import com.ixlevia.posters.ui.fragment.StyleDimensionsDialogFragment
import com.ixlevia.posters.ui.fragment.StyleNewSizeDialogFragment
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.StyleLayer
import com.ixlevia.posters.ui.listener.PhotoOptionsFragmentListener
import com.ixlevia.posters.ui.listener.ValueType
import com.ixlevia.posters.ui.view.AlbumsDialog
import com.ixlevia.posters.ui.view.StyleController
import com.ixlevia.posters.ui.view.StylePageLayout
import com.ixlevia.posters.utils.AlignType
import com.ixlevia.posters.utils.AppPurchaseAlert
import com.ixlevia.photostudio.utils.ContentUriUtils
import com.ixlevia.posters.utils.PosterPackManager
import com.ixlevia.posters.utils.SharedElementsHelper
import com.ixlevia.posters.utils.Statistics
import com.ixlevia.posters.utils.VideoFrameHelper
import com.ixlevia.posters.utils.ads.AdLoadedListener
import com.ixlevia.posters.utils.buildStyle
import com.ixlevia.posters.utils.buildStyleJson
import com.ixlevia.posters.utils.config.AppRemoteConfig
import com.ixlevia.posters.utils.segmentation.RemoteSegmentationUtils
import com.ixlevia.posters.utils.shift.ShiftDirection
import com.ixlevia.posters.utils.showToast
import com.ixlevia.posters.utils.tintToolbar
import com.ixlevia.posters.viewmodel.AlbumsViewModel
import com.ixlevia.posters.viewmodel.EditorHelp
import com.ixlevia.posters.viewmodel.EditorHelpViewModel
import com.ixlevia.posters.viewmodel.GalleryViewModel
import com.ixlevia.posters.viewmodel.LayerPhotoViewModel
import intro.IntroViewListener
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.ui.callbacks.ActionListener
import app.ui.callbacks.AlphaListener
import app.ui.callbacks.DialogListener
import app.ui.callbacks.DismissListener
import app.ui.callbacks.ExportListener
import app.ui.callbacks.FabListener
import app.ui.callbacks.HistoryListener
import app.ui.callbacks.KeySelectListener
import app.ui.callbacks.LayerSelectListener
import app.ui.callbacks.PhotoToolsProvider
import app.ui.callbacks.PreviousListener
import app.ui.callbacks.ProgressListener
import app.ui.callbacks.RefreshListener
import app.ui.callbacks.ResetListener
import app.ui.callbacks.ShadowListener
import app.ui.callbacks.ShapeListener
import app.ui.callbacks.SizeListener
import app.ui.callbacks.StepListener
import app.ui.callbacks.StyleListener
import app.ui.callbacks.StylePageListener
import app.ui.callbacks.ExportRequester
import app.ui.callbacks.TextSizeListener
import app.ui.callbacks.TextureScaleListener
import app.ui.callbacks.ToggleListener
import app.ui.callbacks.ToggleVisibilityListener
import app.ui.callbacks.ValueChangeListener
import app.ui.callbacks.ValueListener
import app.ui.callbacks.ViewProgressListener
import app.ui.callbacks.VisibilityActionListener
import app.ui.callbacks.VisibilityListener
import logging.Logger
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import events.DownloadEvent as PackEvent
import app.posters.copy.DocumentCopier
import app.posters.model.SegmentationAction as LayerPhotoResult
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.utils.StyleTools
import com.ixlevia.posters.utils.changeCustomStyleSavePath
import com.ixlevia.photostudio.visual.components.ComponentListener
import com.ixlevia.posters.utils.ShareHelper
import app.context.StudioLib as Services
import app.edit.shift.Shifter
import com.ixlevia.photostudio.utils.ActivityTracker
import java.util.ArrayList
import java.util.UUID

@Suppress(
        "DEPRECATION",
        "MoveLambdaOutsideParentheses"
)
/**
 * Implements the callback interfaces that the editor's fragments, views, dialogs, history and ads
 * call on their host activity; most overrides pass the call on to styleController unchanged, so
 * the behaviour behind a callback usually lives in the controller.
 */
class EditorActivity : BaseActivity(), ViewProgressListener, FontsFragment.FontsListener,
        ValueChangeListener, AlphaListener, RefreshListener, ValueListener, ShapeListener, ShadowListener,
        View.OnClickListener, CustomEditText.OnBackPressedListener, GalleryFragment.MediaSelectedListener,
        ExportListener, FabListener, GifFragment.OnGifSelectedListener, AbstractAdNetwork.RewardedAdListener<Any>,
        TextSizeListener, TextureScaleListener, ExportRequester, StylePageLayout.OnRatioChangeListener,
        StylePageLayout.HelpListener, ProgressListener, FillFragment.ApplyChangesListener, StylePageListener,
        HistoryListener<StyleLayer<*, *>?>, HistoryManager.ItemChangeListener<BaseStyleHistoryItem>,
        ToggleListener, PhotoToolsProvider, DialogListener, VisibilityActionListener, StyleListener,
        VisibilityListener, GifDurationFragment.GifDurationListener, TextDoubleClickListener, StepListener,
        AdLoadedListener, SizeListener, PhotoOptionsFragmentListener, LayersAligningFragment.AlignFragmentListener,
        ActionListener, LayerSelectListener, StylePageLayout.TransformListener, ToggleVisibilityListener,
        StyleNewSizeDialogFragment.SizeDialogListener, Shifter, PreviousListener<StyleLayer<*, *>?>,
        KeySelectListener, ResetListener, DismissListener {

    /**
     * Decides whether onPrepareOptionsMenu shows the layers item; showHelpIfNeeded sets it, and it
     * survives recreation under "IS_LAYERS_MENU_VISIBLE".
     */
    private var layersMenuVisible: Boolean = false
    /**
     * True only when onCreate received a saved state; onStylePageSelected then skips ad
     * preloading, so a rotation does not load ads again.
     */
    private var restoredState: Boolean = false
    /**
     * Shared by onOptionsItemSelected and onSaveButtonClicked, so a tap accepted by either one
     * blocks both for the next 500 ms.
     */
    private var lastClickTime: Long = 0
    /**
     * The auto-fill help overlay; onKeyDown dismisses it on the back key before any other back
     * handling.
     */
    private var introView: MaterialIntroView? = null
    /**
     * Records that an export with credentials was waiting for the user to pick an export folder;
     * onExportFolderSelected then reruns the export with the credentials stored in settings
     * instead of an anonymous export.
     */
    private var pendingExportCredentials: Boolean = false
    /**
     * The layers order or next page help overlay, whichever was shown last; onBackPressed
     * dismisses it first while it is visible.
     */
    private var helpView: MaterialIntroView? = null
    /**
     * LazyThreadSafetyMode.NONE drops the lock around creation, so the first access has to come
     * from the main thread, where every lifecycle callback runs.
     */
    private val styleController: StyleController by lazy(LazyThreadSafetyMode.NONE) { StyleController(this) }
    /**
     * These lazy views are looked up on first access, which has to come after setContentView in
     * onCreate, because findViewById finds nothing before the layout is set.
     */
    private val fabMenu: FloatingActionMenu by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.fab) }
    private val fabOtherStyles: FloatingActionButton by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.otherStyles) }
    private val transparentView: View by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.transparentView) }
    /**
     * Nullable because the layout may not contain the view; every use goes through a safe call.
     */
    private val blackoutView: View? by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.blackout_view) }
    val rootLayout: ConstraintLayout by lazy { findViewById(R.id.root_layout) }
    /**
     * One dialog instance is shown and dismissed again and again; showProgress and
     * showSaveProgress check isVisible so it is never shown twice at once.
     */
    internal val progressDialog = ProgressDialogWithAd()
    private val albumsViewModel: AlbumsViewModel by viewModels()
    private val layerPhotoViewModel: LayerPhotoViewModel by viewModels()
    private val galleryViewModel: GalleryViewModel by viewModels()
    /**
     * The Activity Result API requires launchers to be registered before the activity starts,
     * which is why these handlers are created as field initialisers.
     */
    private val selectCustomFolderLauncher = registerForActivityResult(OpenDocumentTreeContract()) { uri: Uri? -> onCustomFolderSelected(uri) }
    private val appBarBottom by lazy { findViewById<View>(R.id.appbar)?.bottom ?: 0 }
    /**
     * Picks the folder that exports are written to; the result is stored in settings by
     * onExportFolderSelected.
     */
    private val exportFolderLauncher = registerForActivityResult(OpenDocumentTreeContract()) { uri: Uri? -> onExportFolderSelected(uri) }
    /**
     * Each picker passes its own request code, which openImageUri and
     * styleController.replaceOrAddPicture receive, so the controller can tell the photo picker,
     * the document picker and the camera apart.
     */
    private val imagePicker = PickPictureHandler(this, PICK_ACTIVITY_REQUEST_CODE, callback = { uris -> onPhotosSelectedFromPicker(uris) })
    private val documentPicker = PickPictureHandler(this, PICK_DOCUMENT_REQUEST_CODE, callback = { uris -> onDocumentsPicked(uris) })
    /**
     * Unlike the single-image pickers, every uri from this picker reaches fillWithPictures, which
     * fills the style's photo slots.
     */
    private val mediaPicker = PickPictureHandler(this, PICK_MEDIA_REQUEST_CODE, true, callback = { uris -> onMediaPicked(uris) })
    private val pickMedia = PickImageAndVideoHandler(this, PICK_IMAGE_AND_VIDEO_REQUEST_CODE, callback = { uris -> onPickedMedia(uris) })
    private val takePhotoHandler = TakePhotoHandler(this, TAKE_PHOTO_REQUEST_CODE) { uri -> onTakenPhotoUri(uri) }
    /**
     * After the storage permission is granted, the save flow is rerun from checkSaveAndProceed.
     */
    private val storagePermissionHandler = StoragePermissionHandler(this, 10101) { onStoragePermissionGranted() }
    /**
     * After the permission is granted, pickEdit runs again, this time with the permission present.
     */
    private val exportPermissionHandler = StoragePermissionHandler(this, 10201) { onEditPermissionGranted() }
    private val helpViewModel: EditorHelpViewModel by viewModels()
    /**
     * The id of the style being edited; it comes from the "PACK_ID" extra or from the saved state,
     * and onPackEvent compares download events against it.
     */
    var packId = 0

    companion object {
        private const val PICK_ACTIVITY_REQUEST_CODE = 102
        private const val PICK_DOCUMENT_REQUEST_CODE = 101
        private const val PICK_MEDIA_REQUEST_CODE = 111
        private const val PICK_IMAGE_AND_VIDEO_REQUEST_CODE = 112
        private const val TAKE_PHOTO_REQUEST_CODE = 100
        private const val ANIMATION_ACTIVITY_REQUEST_CODE = 200

        /**
         * Opens the editor for a pack; the caller's card image and toolbar become shared elements
         * of the transition when both are given.
         */
        fun start(
            activity: Activity,
            packId: Int,
            cardImageView: View? = null,
            toolbar: View? = null,
            categorySku: String? = null,
            choice: Statistics.FirstChoiceParam?,
            saveParams: SaveParams? = null
        ) {
            // Both views are needed for the shared element animation; with either one missing the
            // options are null and the default activity animation is used.
            val activityOptions = if (cardImageView != null && toolbar != null) {
                val imageViewTransitionName = activity.resources.getString(R.string.transition_name)
                // The names set on the caller's views must match those on the editor's views;
                // setupToolbar gives the editor toolbar the same "toolbar" name.
                ViewCompat.setTransitionName(cardImageView, imageViewTransitionName)
                ViewCompat.setTransitionName(toolbar, "toolbar")

                val pairs = SharedElementsHelper.createSharedElementPairs(
                        activity,
                        true,
                        androidx.core.util.Pair.create(cardImageView, imageViewTransitionName),
                        androidx.core.util.Pair.create(toolbar, ViewCompat.getTransitionName(toolbar))
                )
                ActivityOptionsCompat.makeSceneTransitionAnimation(activity, *pairs).toBundle()
            } else null

            // "PACK_ID" is read back in onCreate, with 0 as the value when it is missing.
            val intent = Intent(activity, EditorActivity::class.java).putExtra("PACK_ID", packId)
            if (choice != null) {
                // The enum's name is stored; openAnimationEditor reads it back through
                // Statistics.getFirstChoiceParam and passes it on to the animation editor.
                intent.putExtra("choice_v3", choice.name)
            }

            if (categorySku != null) {
                intent.putExtra("CATEGORY_SKU", categorySku)
            }
            // Any save parameters travel as the "SAVE_PARAMS" extra only when given.
            saveParams?.let { intent.putExtra("SAVE_PARAMS", it) }
            ContextCompat.startActivity(activity, intent, activityOptions)
        }
    }

    /**
     * A null uri means the user backed out of the folder picker, so no path is changed and no save
     * starts.
     */
    private fun onCustomFolderSelected(uri: Uri?) {
        if (uri == null) return
        // The save path is changed inside a coroutine before checkSaveAndProceed runs, so the save
        // starts only after the new path is in place.
        lifecycleScope.launch {
            changeCustomStyleSavePath(uri)
            checkSaveAndProceed(styleController.isPhotoBook)
        }
    }

    private fun onExportFolderSelected(uri: Uri?) {
        if (uri != null) {
            // Taking the persistable permission keeps the tree uri usable after the app restarts;
            // it is then stored, so the next exportStyle call finds a folder and goes ahead.
            FileIOTools.takePersistableUriPermission(this, uri)
            Services.getSettings().putString("EXPORTED_STYLES_FOLDER_URI", uri.toString())
            // Every caller that passes credentials has stored them in settings first, so reading
            // them back gives the same user name and password as the interrupted call.
            if (pendingExportCredentials) {
                exportStyle(Services.getSettings().getString("USER_NAME_FOR_EXPORT"), Services.getSettings().getString("PASSWORD_FOR_EXPORT"))
            } else {
                exportStyle()
            }
        }
    }

    /**
     * Only the first picked image is used; an empty list, such as a cancelled pick, does nothing.
     */
    private fun onPhotosSelectedFromPicker(uriList: List<Uri>) {
        if (uriList.isNotEmpty()) {
            openImageUri(uriList.first(), PICK_ACTIVITY_REQUEST_CODE)
        }
    }

    private fun onDocumentsPicked(uriList: List<Uri>) {
        if (uriList.isNotEmpty()) {
            openImageUri(uriList.first(), PICK_DOCUMENT_REQUEST_CODE)
        }
    }

    private fun onMediaPicked(uriList: List<Uri>) {
        if (uriList.isNotEmpty()) {
            styleController.fillWithPictures(uriList)
        }
    }

    /**
     * Only the first item is handled, inside lifecycleScope, so the work is cancelled if the
     * activity is destroyed.
     */
    private fun onPickedMedia(uriList: List<Uri>) {
        if (uriList.isNotEmpty()) {
            val uri = uriList.first()
            lifecycleScope.launch {
                handlePickedMedia(uri)
            }
        }
    }

    /**
     * Camera shots go through the same preview and segmentation path as picked photos, marked with
     * the camera's request code.
     */
    private fun onTakenPhotoUri(uri: Uri) {
        openImageUri(uri, TAKE_PHOTO_REQUEST_CODE)
    }

    private fun onStoragePermissionGranted() {
        checkSaveAndProceed(styleController.isPhotoBook)
    }

    private fun onEditPermissionGranted() {
        pickEdit()
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // Matches the "toolbar" transition name that start gives the caller's toolbar, so the
        // shared element transition can pair the two.
        ViewCompat.setTransitionName(toolbar, "toolbar")
        toolbar.tintToolbar()
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setDisplayShowTitleEnabled(false)
            setHomeAsUpIndicator(R.drawable.ic_back)
        }
        // The long press handler is attached here, so it covers the whole toolbar.
        showToastWithStyleIdOnToolbar5SecondPress(toolbar)
    }

    private fun setupFabMenu() {
        // Every open or close of the floating action menu moves its margin and fades the blackout
        // view in onFabMenuToggled.
        fabMenu.setOnMenuToggleListener { opened ->
            onFabMenuToggled(opened)
        }
    }

    private fun setupProgressDialog() {
        // The dialog cannot be cancelled by touch; back presses go to the callback below instead.
        progressDialog.isCancelable = false
        progressDialog.setOnBackPressedCallback {
            // While the user waits for a rewarded ad, back stops the wait and hides the dialog;
            // otherwise back goes to the controller, and while the controller is busy back does
            // nothing.
            if (AdUtils.isWaitingForRewardedAd()) {
                AdUtils.setWaitingForRewardedAd(false)
                hideProgressOrAd()
            } else if (!styleController.isBusy) {
                styleController.onBackPressed()
            }
        }
    }

    /**
     * When the enter shared element transition ends, the content view's background colour is
     * animated with a duration that depends on its current background.
     */
    private fun setupSharedElementCallback() {
        setEnterSharedElementCallback(object : SharedElementCallback() {
            override fun onSharedElementEnd(sharedElementNames: List<String>, sharedElements: List<View>, sharedElementSnapshots: List<View>) {
                super.onSharedElementEnd(sharedElementNames, sharedElements, sharedElementSnapshots)

                val view = findViewById<View>(android.R.id.content)

                var endColor: Int = CommonUtils.getThemeColor(this@EditorActivity, R.attr.colorPrimary)
                val background = view.background
                val startColor: Int
                val duration: Int

                // Example: with no background, or a colour of 0, the animation runs from
                // transparent to colorPrimary at the slower duration; with a colorPrimary
                // background it runs from colorPrimary to colorPrimary at the faster duration.
                if (background != null && (background as ColorDrawable).color != 0) {
                    duration = resources.getInteger(R.integer.backgroundColorAnimDurationFaster)
                    startColor = endColor
                } else {
                    duration = resources.getInteger(R.integer.backgroundColorAnimDurationSlower)
                    startColor = 0
                }
                // A background with any other colour makes the end colour transparent, so the
                // animation runs from colorPrimary to 0.
                if (background != null && (background as ColorDrawable).color != endColor) {
                    endColor = 0
                }
                val animator: ObjectAnimator = ObjectAnimator.ofObject(view, "backgroundColor", ArgbEvaluator(), startColor, endColor)
                animator.duration = duration.toLong()
                animator.addListener(com.ixlevia.posters.ui.activity.ColorAnimatorListener(this@EditorActivity, endColor))

                animator.start()
            }
        })
    }

    // Holding the toolbar for five seconds shows the style id
    @SuppressLint("ClickableViewAccessibility")
    private fun showToastWithStyleIdOnToolbar5SecondPress(toolbar: Toolbar) {
        // These locals are captured by the listener and kept between touch events, so a DOWN and
        // the UP that follows share one pending job.
        var pressJob: Job? = null
        var toastShown = false

        toolbar.setOnTouchListener { _: View, event: MotionEvent ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // A new press cancels any pending job first, so the five-second count always
                    // starts from the latest DOWN.
                    pressJob?.cancel()
                    pressJob = lifecycleScope.launch {
                        delay(5000L)
                        toastShown = true
                        Toast.makeText(this@EditorActivity, "Style id: ${styleController.styleId}", Toast.LENGTH_SHORT).show()
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Lifting or cancelling the touch before 5000 ms cancels the delay, so no
                    // toast appears.
                    pressJob?.cancel()
                    if (toastShown) {
                        toastShown = false
                    }
                }
            }
            // The listener returns whatever the activity's own onTouchEvent returns for the event.
            super.onTouchEvent(event)
        }
    }

    /**
     * A dialog's cancel callback brings the progress dialog back up.
     */
    override fun onCancel() = showProgress()

    /**
     * The isVisible check keeps repeated calls from showing the dialog twice.
     */
    fun showProgress() {
        if (!progressDialog.isVisible) {
            progressDialog.show(this)
        }
    }

    private fun hideProgress() {
        progressDialog.dismiss()
    }

    /**
     * Only hides the progress dialog; the rewarded ad flow uses this name when it ends a wait.
     */
    fun hideProgressOrAd() {
        hideProgress()
    }

    override fun onConfirm() {
        hideProgressOrAd()
    }

    override fun onVisibilityToggled(show: Boolean) {
        // GONE rather than INVISIBLE, so the hidden overlay takes no space in the layout.
        transparentView.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun initBillingManager() {
        billingManager = BillingFactory.createBillingManager(this)
    }

    /**
     * Called when a page is selected; ads are preloaded only on a fresh open with no text editor
     * showing, and then the controller lays out the page.
     */
    override fun onStylePageSelected(stylePageId: Int) {
        if (!styleController.hasTextEditor() && !restoredState) {
            preloadAds()
        }
        styleController.onStylePageLaidOut(stylePageId)

        // Only empty styles get this follow-up, started in a coroutine so its delay does not block
        // the caller.
        if (intent.getBooleanExtra("IS_EMPTY_STYLE", false)) {
            lifecycleScope.launch {
                val extraPackage = intent.getIntExtra("OPEN_WITH_PACKAGE", -1)
                if (extraPackage != -1) {
                    // The extra is reset to -1, so selecting a page again later does not reopen
                    // the same package.
                    intent.putExtra("OPEN_WITH_PACKAGE", -1)

                    val pack = Services.getPackageStore().getPack(extraPackage)
                    // A content type of 4 opens the stickers page and 8 adds a text from the pack;
                    // any other type does nothing, and the return also skips selecting the
                    // background.
                    if (pack.contentType == 4) {
                        styleController.openStickersPage(extraPackage)
                    } else if (pack.contentType == 8) {
                        styleController.addText(extraPackage)
                    }
                    return@launch
                }
                // After a 250 ms pause the first BackgroundLayer, if any, is selected; a style
                // without one is left unselected.
                delay(250L)
                val backgroundLayer = styleController.styleLayout.layers.firstOrNull { it is BackgroundLayer }
                if (backgroundLayer != null) {
                    styleController.styleLayout.setSelectedLayer(backgroundLayer, true)
                }
            }
        }
    }

    /**
     * After a one-second delay, and only when ads are enabled and the user is not premium, a
     * locked style gets a rewarded ad and an unlocked one an interstitial.
     */
    private fun preloadAds() {
        lifecycleScope.launch {
            delay(1000L)
            if (AdUtils.isAdsEnabled() && !Services.isPremium()) {
                val pack = styleController.styleConfig
                if (pack != null && pack.isLocked) {
                    AdUtils.initRewardedAd(this@EditorActivity)
                    AdUtils.setRewardedAdListener { onRewardedAdLoaded() }
                    AdUtils.loadRewardedAd(this@EditorActivity)
                } else {
                    AdUtils.loadInterstitial(this@EditorActivity)
                }
                // The && binds before ||, so billing starts when this style is locked, or when
                // pack 7777 is locked whatever this style is.
                if (pack != null && pack.isLocked || Services.getPackageStore().getPack(7777).isLocked) {
                    initBillingManager()
                }
            }
        }
    }

    /**
     * Saving, exporting and video builds show the percent dialog, with an ad unless a rewarded ad
     * already allowed the save; other work shows the plain dialog.
     */
    private fun showSaveProgress() {
        if (!progressDialog.isVisible) {
            if (styleController.isExporting || styleController.isVideo || styleController.isSaving) {
                if (Services.getSettings().getBoolean("ALLOW_SAVE_DUE_TO_AD_WAS_SHOWN")) {
                    progressDialog.showWithPercent(this)
                } else {
                    progressDialog.showWithPercentAndAd(this)
                }
            } else {
                progressDialog.show(this)
            }
        }
    }

    override fun onFabSelectedChanged(selected: Boolean) {
        // Wrapped in runOnUiThread so a caller on any thread changes the button on the UI thread.
        runOnUiThread {
            fabOtherStyles.setImageResource(if (selected) R.drawable.ic_close else R.drawable.ic_dots)
        }
    }

    override fun onFabShowChanged(show: Boolean) {
        runOnUiThread {
            fabOtherStyles.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    /**
     * Back closes the first thing found, in this order: a visible help overlay, the open floating
     * menu, and then the controller's own back handling.
     */
    override fun onBackPressed() {
        val shownHelp = helpView
        if (shownHelp != null && shownHelp.visibility == View.VISIBLE) {
            shownHelp.dismiss()
            return
        }
        if (fabMenu.isOpened) {
            fabMenu.close(true)
            // After closing the menu, a visible blackout is cleared right away, without waiting
            // for its fade in onFabMenuToggled.
            if ((blackoutView?.alpha ?: 0.0f) > 0.0f) {
                val blackout = blackoutView
                if (blackout != null) {
                    blackout.alpha = 0.0f
                    return
                }
            }
        } else if (!styleController.isBusy && styleController.onBackPressed()) {
            if (supportFragmentManager.backStackEntryCount > 0) {
                super.onBackPressed()
            }
            // A panel left on the stack keeps its layer and the height StyleController.onBackPressed set.
            if (supportFragmentManager.backStackEntryCount == 0) styleController.resetUiState()
        }
    }

    override fun onClick(v: View) {
        // Any click first clears a visible blackout, then the album, camera and folder buttons are
        // handled here and every other view goes to the controller.
        if ((blackoutView?.alpha ?: 0.0f) > 0.0f) {
            blackoutView?.alpha = 0.0f
        }
        when (v.id) {
            R.id.album_setting -> {
                AlbumsDialog.show(this, object : AlbumsDialog.AlbumsApplyCallback {
                    override fun onAlbumsApplied(photoList: List<String>) {
                        // The albums dialog gives photo paths as strings, which are parsed into
                        // uris before the slots are filled.
                        styleController.fillWithPictures(photoList.map { Uri.parse(it) })
                    }
                }, albumsViewModel, this, styleController.supportsVideo())
            }
            R.id.camera -> {
                takePhotoHandler.requestTakePhoto()
            }
            R.id.folder -> {
                openGallery()
            }
            else -> {
                styleController.onViewClick(v)
            }
        }
    }

    /**
     * Sticky events are cleared before picking; styles that support video get the combined image
     * and video picker, and all others get the image picker.
     */
    fun openGallery() {
        EventHub.getDefault().removeAllStickyEvents()
        if (styleController.supportsVideo()) {
            pickMedia.pick()
            return
        }
        imagePicker.pick()
    }

    /**
     * Order matters: the layout must be set before any lazy view or the grid painter is looked up,
     * and the observers are attached before the package store can start initializeEditor.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editor)
        setupSharedElementCallback()

        ActivityTracker.track()

        // On a fresh start the remembered sticker choice is cleared and CURRENT_STYLE_ID is set,
        // which finish removes again; gallery edit, view and send intents are logged as starts
        // from the gallery.
        if (savedInstanceState == null) {
            Services.getSettings().remove("LAST_STICKER_ID")
            Services.getSettings().remove("LAST_STICKERS_TAB")
            packId = intent.getIntExtra("PACK_ID", 0)
            Services.getSettings().putInt("CURRENT_STYLE_ID", packId)
            if (intent.action == Intent.ACTION_EDIT
                    || intent.action == Intent.ACTION_VIEW
                    || intent.action == Intent.ACTION_SEND) {
                Services.logEventWithMap("start_app", null, mapOf("type" to "from_gallery"))
            }
        } else {
            // On recreation the pack id and layers item visibility come from the bundle written by
            // onSaveInstanceState, and restoredState turns off ad preloading.
            restoredState = true
            packId = savedInstanceState.getInt("PACK_ID")
            layersMenuVisible = savedInstanceState.getBoolean("IS_LAYERS_MENU_VISIBLE")
        }

        // draw grid
        GridPainter.instance = findViewById(R.id.grid_painter)

        findViewById<View>(R.id.add_page).visibility = View.GONE

        setupPlaceholderBackground()
        setupToolbar()
        setupProgressDialog()
        setupFabMenu()
        styleController.setLayerPhotoViewModel(layerPhotoViewModel)
        styleController.setGalleryViewModel(galleryViewModel)
        // The editor is set up only when the package store calls this listener; savedInstanceState
        // is captured so initializeEditor knows whether this is a fresh start.
        Services.getPackageStore().addListener { initializeEditor(savedInstanceState) }

        // Fragment result listeners bound to this lifecycle receive the dimensions and save path
        // dialog results, and are removed when the activity is destroyed.
        supportFragmentManager.setFragmentResultListener(StyleDimensionsDialogFragment.RESULT, this) { _, bundle ->
            onStyleDimensionsResult(bundle)
        }
        supportFragmentManager.setFragmentResultListener(CustomPathSelectionDialog.requestKey(), this) { _, bundle ->
            onCustomPathResult(bundle)
        }
        // Help requests arrive debounced from the view model, so several requests close together
        // lead to one overlay.
        helpViewModel.getDebouncedHelp().observe(this) { help: EditorHelp? -> handleHelpEvent(help) }
        setupStyleLayerObservers()
        observeLayerChangesLater()
    }

    private fun setupPlaceholderBackground() {
        // Only empty styles get the placeholder background, which uses the theme's
        // colorBackground.
        if (intent.getBooleanExtra("IS_EMPTY_STYLE", false)) {
            val attrs = theme.obtainStyledAttributes(intArrayOf(
                    android.R.attr.colorBackground,
                    android.R.attr.textColorPrimary
            ))

            val backgroundColor = attrs.getColor(0, 0xFF00FF)
            // A TypedArray must be recycled after use; the colour has already been read by this
            // point.
            attrs.recycle()

            val placeholder = findViewById<ColorPickerLayout>(R.id.color_picker_layout)
            placeholder.setBackgroundColor(backgroundColor)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.editor, menu)

        // The undo and redo icons are tinted with mainColor in the same way.
        val undoIcon = menu.findItem(R.id.menu_action_undo).icon
        if (undoIcon != null) {
            menu.findItem(R.id.menu_action_undo).icon = DrawableCompat.wrap(undoIcon)
            DrawableCompat.setTint(undoIcon, ContextCompat.getColor(this, R.color.mainColor))
        }

        val redoIcon = menu.findItem(R.id.menu_action_redo).icon
        if (redoIcon != null) {
            menu.findItem(R.id.menu_action_redo).icon = DrawableCompat.wrap(redoIcon)
            DrawableCompat.setTint(redoIcon, ContextCompat.getColor(this, R.color.mainColor))
        }

        // Replace menu item with custom view save button
        val shareItem = menu.findItem(R.id.menu_action_share)
        if (shareItem != null) {
            // Sizes are converted from dp to pixels; at a density of 2 the padding is 24 by 12
            // pixels, and the height is 56 dp, or 112 pixels, times 0.75, giving 84 pixels.
            val paddingHorizontal = (12 * resources.displayMetrics.density).toInt()
            val paddingVertical = (6 * resources.displayMetrics.density).toInt()
            val buttonHeight = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56f, resources.displayMetrics).toInt() * 0.75).toInt()

            val saveButton = Button(this).apply {
                text = getString(R.string.save)
                setTextColor(ContextCompat.getColor(this@EditorActivity, android.R.color.white))
                background = ContextCompat.getDrawable(this@EditorActivity, R.drawable.save_button_background)
                setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical)
                minHeight = 0
                minWidth = 0
                layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        buttonHeight
                )
                // An item with an action view does not reach onOptionsItemSelected on a tap, so
                // the button calls the save path itself.
                setOnClickListener { onSaveButtonClicked() }
            }

            shareItem.actionView = saveButton
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }

        // The controller adjusts the remaining items for the current style.
        styleController.prepareOptionsMenu(menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // GridPainter.instance is a static reference set in onCreate; clearing it lets the
        // destroyed activity's view go.
        GridPainter.instance = null
        styleController.releaseResources()
        AdUtils.destroyAds(this)
        // The reward permission lasts for one editor session only; the next session has to earn it
        // again.
        Services.getSettings().putBoolean("ALLOW_SAVE_DUE_TO_AD_WAS_SHOWN", false)
    }

    override fun onEditTextBackPressed() {
        styleController.finishTextEditing()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back first dismisses a visible auto-fill help overlay; the key event is then consumed
        // and onBackPressed does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val v = introView
            if (v != null && v.visibility == View.VISIBLE) {
                introView?.dismiss()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * A tap within 500 ms of the last accepted one is swallowed by returning true; example: taps
     * at 1000 ms and 1300 ms run only the first, and the ignored tap does not move lastClickTime.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Ignore taps that follow each other too quickly
        if (System.currentTimeMillis() - lastClickTime < 500) {
            return true
        }
        lastClickTime = System.currentTimeMillis()
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
            R.id.menu_action_auto_fill -> {
                // The first auto-fill shows its help once, and a click on the help starts the
                // picker; later taps clear sticky events and the selection and open the
                // multi-photo picker.
                if (Services.getSettings().getBoolean("HELP_AUTO_FILL")) {
                    showAutoFillHelp()
                } else {
                    EventHub.getDefault().removeAllStickyEvents()
                    styleController.resetSelection()
                    mediaPicker.pick()
                }
            }
            R.id.menu_action_headline_mask -> {
                styleController.toggleHeadlineMask()
            }
            R.id.menu_app_settings -> {
                openSettings()
            }
            R.id.menu_action_aligning -> {
                styleController.showAligning()
            }
            R.id.menu_action_animation -> {
                openAnimationEditor()
            }
            R.id.menu_action_attaching -> {
                // The setting is flipped and the title names the next action; example: when
                // attaching was allowed it is now disabled and the item reads "enable attaching".
                val isAllow = Services.getSettings().getBoolean("ALLOW_ATTACHING")
                Services.getSettings().putBoolean("ALLOW_ATTACHING", !isAllow)
                item.title = getString(if (isAllow) R.string.enable_attaching else R.string.disable_attaching)
            }
            R.id.menu_action_edit -> {
                pickEdit()
            }
            R.id.menu_action_export -> {
                exportStyle()
            }
            R.id.menu_action_export_to_server -> {
                exportStyleWithCredentialsDialog()
            }
            R.id.menu_action_favourite_option -> {
                styleController.toggleFavorite(item)
                // The event lets other screens refresh their favourites lists.
                EventHub.getDefault().post(FavouritesChangedEvent())
            }
            R.id.menu_action_layer_copy -> {
                // Copying runs in a coroutine; a null selection is passed on to the controller as
                // is.
                lifecycleScope.launch {
                    styleController.copyLayer(styleController.styleLayout.selected, null, null)
                }
            }
            R.id.menu_action_layer_down -> {
                styleController.styleLayout.moveSelectedBackward()
            }
            R.id.menu_action_layer_up -> {
                styleController.styleLayout.moveSelectedForward()
            }
            R.id.menu_action_layers -> {
                styleController.openLayersMenu()
            }
            R.id.menu_action_position_settings -> {
                styleController.showPositionSettings()
            }
            R.id.menu_action_preview -> {
                styleController.showPreviewLayout()
            }
            R.id.menu_action_redo -> {
                styleController.redo()
            }
            R.id.menu_action_remove -> {
                styleController.removeLayer()
            }
            R.id.menu_action_remove_page -> {
                styleController.removeCurrentPage()
            }
            R.id.menu_action_reset -> {
                showResetDialog()
            }
            R.id.menu_action_resize -> {
                // The open panel and the selection are cleared before the dimensions dialog
                // appears.
                styleController.closeFragment()
                styleController.resetSelection()
                styleController.showDimensionsDialog()
            }
            R.id.menu_action_share -> {
                // With the paywall on and the "SHOW_SAVE_CUSTOM_STYLE_DIALOG" setting true, the
                // user picks a save location first; otherwise the save starts directly.
                val config = Services.getPacksConfig().getConfig(true) as AppRemoteConfig
                if (config.paywall.isEnabled && Services.getSettings().getBoolean("SHOW_SAVE_CUSTOM_STYLE_DIALOG", "1")) {
                    showCustomPathDialog()
                } else {
                    checkSaveAndProceed(styleController.isPhotoBook)
                }
            }
            R.id.menu_action_undo -> {
                styleController.undo()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * The current clip and save parameters travel in one bundle; request code 128 brings back an
     * edited clip in onActivityResult.
     */
    private fun openSettings() {
        val intent = Intent(this, SettingsActivity::class.java)
        val clipArgumentsBundle = Bundle()
        Clip.putClip(clipArgumentsBundle, styleController.getStyle().clip)
        SaveParams.putSaveParams(clipArgumentsBundle, styleController.getStyle().saveParams)
        // Photo books get no clip duration setting.
        clipArgumentsBundle.putBoolean("withClipDuration", !styleController.isPhotoBook)
        intent.putExtra("CLIP_ARGUMENTS", clipArgumentsBundle)
        startActivityForResult(intent, 128)
    }

    override fun onPause() {
        super.onPause()
        // The dialog is hidden on pause only when the controller is idle, so a running save keeps
        // its progress visible.
        if (!styleController.isBusy && progressDialog.isAdded) {
            hideProgress()
        }
        styleController.onResumeView()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Observers from onPostCreate apply photo adjustments, filters and text commands that the
        // layer photo view model emits.
        layerPhotoViewModel.adjustmentsLive.observe(this) { adjustments -> applyPhotoAdjustments(adjustments) }
        // Null filter events are dropped, so applyFilterPath only ever receives a path.
        FilteredLiveData(layerPhotoViewModel.filterEvent) { it != null }
                .observe(this) { path -> applyFilterPath(path) }
        layerPhotoViewModel.commandEvent.observe(this) { fontName -> applyOrClearString(fontName) }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        styleController.updateMenuItems(menu)
        // The reset item's visibility is taken from the app flag only for styles that are not app
        // style ids; for app style ids it is left as updateMenuItems set it.
        if (!PosterPackManager.isAppStyleId(styleController.styleId)) {
            val resetItem = menu.findItem(R.id.menu_action_reset)
            if (resetItem != null) {
                resetItem.isVisible = App.getInstance().isResetVisible
            }
        }
        val layersItem = menu.findItem(R.id.menu_action_layers)
        layersItem?.isVisible = layersMenuVisible

        // When the layers item is visible and its help has not been shown yet, that help is
        // queued.
        if (layersMenuVisible && Services.getSettings().getBoolean("HELP_LAYERS_ORDER")) {
            helpViewModel.enqueueHelp(EditorHelp("HELP_LAYERS_ORDER", null))
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        styleController.onResume()
    }

    override fun onRewardedAdLoaded() {
        if (!styleController.isBusy) {
            hideProgressOrAd()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These keys are read back in onCreate when the activity is recreated.
        outState.putInt("PACK_ID", packId)
        outState.putBoolean("IS_LAYERS_MENU_VISIBLE", layersMenuVisible)
        styleController.saveState(outState)
    }

    /**
     * EventBus calls this on the main thread for every BuildProgressEvent, so the save progress
     * dialog appears however the build was started.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSaveProgressEvent(event: BuildProgressEvent) {
        showSaveProgress()
    }

    override fun onStart() {
        super.onStart()
        // The download begun in onCreate may end before super.onStart listens for its event.
        onPackEvent(PackEvent(packId))
    }

    override fun onStop() {
        super.onStop()
        // The dialog is hidden on stop even during a save, and any text editing is finished.
        hideProgress()
        styleController.finishTextEditing()
    }

    override fun onTextDoubleClick() {
        styleController.editSelectedLayer()
    }

    override fun onViewClick(view: View) {
        styleController.onViewClick(view)
    }

    override fun onProgressChanged(progress: Int) {
        // Progress values, onShadowBlurChanged and onValueChanged all set the selected layer's
        // value through the same controller call.
        styleController.setSelectedLayerValue(progress)
    }

    override fun onAdLoaded() {
        styleController.refreshMenu()
    }

    override fun finish() {
        // Removes the style id stored in onCreate; the segmentation cache is cleared in a
        // coroutine and all sticky events are dropped before the activity finishes.
        Services.getSettings().remove("CURRENT_STYLE_ID")
        lifecycleScope.launch {
            RemoteSegmentationUtils.clearCacheDir(this@EditorActivity)
        }
        EventHub.getDefault().removeAllStickyEvents()
        super.finish()
    }

    /**
     * Dispatches results by request code: 200 is the animation editor, 107 the share screen, 106
     * stickers, 110 the fonts add-on screen, 123 a trimmed video, 124 layer operations and 128
     * settings.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            ANIMATION_ACTIVITY_REQUEST_CODE -> onAnimationActivityResult(resultCode, data)
            2001 -> {
                if (resultCode == RESULT_OK && data != null) {
                    styleController.forwardActivityResult(data)
                }
            }
            // Returning from the share screen waits for the ads to be ready, and a result code of
            // 1 resets the style.
            107 -> {
                observeVideoAdReady()
                if (resultCode == 1) {
                    styleController.resetStyle()
                }
            }
            106 -> onStickerResult(resultCode, data)
            108 -> {
                if (resultCode == RESULT_OK && data != null) {
                    // A picture from this result replaces or is added to a slot; any other result
                    // dismisses the segmentation dialog.
                    styleController.replaceOrAddPicture(data.data, requestCode, false)
                } else {
                    styleController.onDismissSegmentationDialog()
                }
            }
            110 -> {
                styleController.onFontsAddonsActivityClosed()
                if (resultCode == RESULT_OK) {
                    // A missing "FontsLoading" extra gives 0.
                    styleController.showFontPack(data?.getIntExtra("FontsLoading", 0) ?: 0)
                } else {
                    styleController.refreshFontFragment()
                }
            }
            123 -> {
                if (resultCode == RESULT_OK) {
                    // The trimmed clip's uri and its start and end times replace the slot's
                    // content with video.
                    val clipItem = ClipItem.fromIntent(data)
                    val uri = clipItem.getUri()
                    styleController.replaceWithVideo(uri, clipItem.getInterval().getTimeStart(), clipItem.getInterval().getTimeEnd())
                }
            }
            124 -> {
                if (resultCode == RESULT_OK) {
                    // The parcelables are copied into a typed list and handed to the controller
                    // inside a coroutine.
                    val array = data?.extras?.getParcelableArray("NEW_OPERATIONS")
                    if (array != null) {
                        lifecycleScope.launch {
                            val ops = ArrayList<LayerOperation>(array.size).apply {
                                for (parcelable in array) {
                                    add(parcelable as LayerOperation)
                                }
                            }
                            styleController.updateLayersOperations(ops)
                        }
                    }
                }
            }
            128 -> {
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        val clip = data.getParcelableExtra<Clip?>("CLIP_ARGUMENTS")
                        if (clip != null) {
                            // A returned clip is applied; "SHOULD_UPDATE_ADS" rebuilds the ads by
                            // destroying them and loading a new rewarded ad.
                            styleController.addClip(clip)
                        }
                    }
                    if (data != null && data.getBooleanExtra("SHOULD_UPDATE_ADS", false)) {
                        AdUtils.destroyAds(this)
                        AdUtils.loadRewardedAd(this)
                    }
                }
            }
        }
    }

    /**
     * Takes the style edited in the animation editor and applies it, carrying over the music
     * option flag and the saved page index that openAnimationEditor sent.
     */
    private fun onAnimationActivityResult(resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK && data != null) {
            with(styleController) {
                isChooseMusicOption = data.getBooleanExtra("EXTRA_IS_CHOOSE_MUSIC_OPTION_CLICKED", false)
                currentStyleName = "not_interesting"
                pageIndex = data.getIntExtra("EXTRA_SAVED_STYLE_ID", -1)
            }
            // The selected photo extra is removed so the intent does not apply that photo again.
            intent.removeExtra("SELECTED_PHOTO_PATH")

            val styleJson = data.getStringExtra("EXTRA_ANIMATION_EDITOR_STYLE_RESULT")
            val style = App.getGson().fromJson(styleJson, Style::class.java)
            val fromSave = data.getBooleanExtra("EXTRA_IS_SAVED", false)
            styleController.applyResultStyle(style!!, fromSave)
            lifecycleScope.launch {
                // The menu is refreshed 100 ms later, after the applied style has been handled.
                delay(100)
                styleController.refreshOptionsMenu()
            }
        }
    }

    private fun openAnimationEditor() {
        // Opening the animation editor once turns off the "new animation" button flag.
        Services.getSettings().putBoolean("SHOW_NEW_ANIMATION_BUTTON", false)
        val intent = Intent(this, AnimationEditorActivity::class.java)
        // The style is serialised together with the open fragments, so the animation editor
        // receives any changes those fragments hold.
        val jsonObj = buildStyleJson(styleController.getStyle(), supportFragmentManager.fragments, true, true)
        intent.putExtra("STYLE", jsonObj.toString())
                .putExtra("STYLE_ID", styleController.styleId)
                .putExtra("EXTRA_IS_HEADLINES", styleController.getStyle().isHeadlines)
                .putExtra("EXTRA_SAVED_STYLE_ID", styleController.pageIndex)
                .putExtra("EXTRA_IS_CHOOSE_MUSIC_OPTION_CLICKED", styleController.isChooseMusicOption)

        val firstChoice: Statistics.FirstChoiceParam? = Statistics.getFirstChoiceParam(getIntent())
        if (firstChoice != null) {
            intent.putExtra("choice_v3", firstChoice.name)
        }
        startActivityForResult(intent, ANIMATION_ACTIVITY_REQUEST_CODE)
    }

    override fun onUserEarnedReward(item: Any?) {
        // The flag lets the next save go without an ad; showSaveProgress, onRewardedAdClosed and
        // saveAfterReward read it, and saveAfterReward and onDestroy reset it.
        Services.getSettings().putBoolean("ALLOW_SAVE_DUE_TO_AD_WAS_SHOWN", true)
    }

    /**
     * Returns true only when it has taken over start-up for an edit, send or view intent with a
     * uri; false lets initializeEditor go on normally.
     */
    private fun processIntentAction(): Boolean {
        val action = intent?.action ?: return false
        if (action != Intent.ACTION_EDIT && action != Intent.ACTION_SEND && action != Intent.ACTION_VIEW) return false

        val extras = intent.extras
        // A shared stream in EXTRA_STREAM takes precedence over the intent data.
        val uri: Uri? = if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
            extras.getParcelable(Intent.EXTRA_STREAM)
        } else {
            intent.data
        }

        return if (uri != null) {
            showProgress()
            // The read permission is granted to the app's own package for the uri before it is
            // processed.
            grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            lifecycleScope.launch {
                // The uri is processed on the IO dispatcher, and the controller is initialized
                // without a saved state only after that finishes.
                withContext(Dispatchers.IO) { com.ixlevia.posters.ui.activity.processIntentAction(this@EditorActivity, uri) }
                styleController.initialize(null)
            }
            true
        } else {
            false
        }
    }

    /**
     * Exports the current style into the chosen folder; with no folder stored yet it remembers
     * whether credentials were given, asks for a folder and stops, and onExportFolderSelected
     * calls it again.
     */
    private fun exportStyle(userName: String? = null, password: String? = null) {
        val exportedFolderUri = Services.getSettings().getString("EXPORTED_STYLES_FOLDER_URI")
        if (exportedFolderUri.isEmpty()) {
            pendingExportCredentials = !userName.isNullOrEmpty() && !password.isNullOrEmpty()
            Toast.makeText(this, "Select folder to export style", Toast.LENGTH_LONG).show()
            exportFolderLauncher.launch(null)
            return
        }
        showProgress()
        val pack = Services.getPackageStore().getPack(styleController.styleId)
        // The selection is cleared before the style is built, so the export is built with nothing
        // selected.
        styleController.resetSelection()
        // The exception handler keeps an exception in the export from crashing the activity; it
        // hides the progress and reports the failure.
        lifecycleScope.launch(Dispatchers.Main.immediate + CoroutineExceptionHandler { _, _ ->
            hideProgressOrAd()
            showToast(R.string.message_save_error)
            styleController.resetUiState()
        }) {
            val style = buildStyle(styleController.getStyle(), supportFragmentManager.fragments)
            val progressCallback = ExportProgressListener(this@EditorActivity)
            val statusCode = withContext(Dispatchers.IO) {
                StyleTools.exportStyle(this@EditorActivity, pack as AppPackage, style, userName, password, progressCallback)
            }
            hideProgressOrAd()
            // 200 resets the UI, 300 shows a connection failed dialog, and 400 shows the login
            // dialog again with the previous values; any other code only hides the progress.
            if (statusCode != 200) {
                if (statusCode == 300) {
                    AlertDialog.Builder(this@EditorActivity)
                            .setMessage(R.string.connection_failed)
                            .setPositiveButton(R.string.ok) { dialog, _ -> showExportOkDialog(dialog) }
                            .show()
                }
                if (statusCode == 400) {
                    val dialogView = LayoutInflater.from(this@EditorActivity).inflate(R.layout.dialog_edit_text_layout, null)
                    val name = dialogView.findViewById<EditText>(R.id.dialogEditName)
                    val pass = dialogView.findViewById<EditText>(R.id.dialogEditPassword)
                    // The dialog is prefilled with the credentials that failed, so the user only
                    // fixes what was wrong.
                    name.setText(userName)
                    pass.setText(password)
                    AlertDialog.Builder(this@EditorActivity)
                            .setTitle(R.string.login_failed)
                            .setView(dialogView as LinearLayout)
                            .setPositiveButton(R.string.ok) { dialog, _ -> retryExport(name, pass, dialog) }
                            .setNegativeButton(R.string.cancel) { dialog, _ -> cancelExport(dialog) }
                            .create()
                            .show()
                }
            } else {
                styleController.resetUiState()
            }
        }
    }

    private fun showExportOkDialog(dialog: DialogInterface) {
        dialog.dismiss()
        styleController.resetUiState()
    }

    private fun retryExport(name: EditText, pass: EditText, dialog: DialogInterface?) {
        // With either field empty nothing is stored and no export runs; otherwise the new
        // credentials are stored before the export is retried.
        if (name.text.isNotEmpty() && pass.text.isNotEmpty()) {
            dialog?.dismiss()
            Services.getSettings().putString("USER_NAME_FOR_EXPORT", name.text.toString())
            Services.getSettings().putString("PASSWORD_FOR_EXPORT", pass.text.toString())

            exportStyle(name.text.toString(), pass.text.toString())
        }
    }

    private fun cancelExport(dialog: DialogInterface?) {
        dialog?.dismiss()
        styleController.resetUiState()
    }

    private fun exportStyleWithCredentialsDialog() {
        // Stored credentials skip the dialog; the export starts with them at once.
        val savedUserName = Services.getSettings().getString("USER_NAME_FOR_EXPORT")
        val savedPassword = Services.getSettings().getString("PASSWORD_FOR_EXPORT")
        if (savedUserName.isNotEmpty() && savedPassword.isNotEmpty()) {
            exportStyle(savedUserName, savedPassword)
            return
        }
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edit_text_layout, null)
        val name = dialogView.findViewById<EditText>(R.id.dialogEditName)
        val pass = dialogView.findViewById<EditText>(R.id.dialogEditPassword)
        AlertDialog.Builder(this)
                .setTitle(R.string.input_login_info)
                .setView(dialogView as LinearLayout)
                .setPositiveButton(R.string.ok) { dialog, _ -> submitCredentials(name, pass, dialog) }
                .setNegativeButton(R.string.cancel) { dialog, _ -> dismissDialog(dialog) }
                .create()
                .show()
    }

    private fun submitCredentials(name: EditText, pass: EditText, dialog: DialogInterface) {
        // Both fields must be filled; the credentials are then stored, which
        // onExportFolderSelected depends on if a folder still has to be picked.
        if (name.text.isNotEmpty() && pass.text.isNotEmpty()) {
            dialog.dismiss()
            Services.getSettings().putString("USER_NAME_FOR_EXPORT", name.text.toString())
            Services.getSettings().putString("PASSWORD_FOR_EXPORT", pass.text.toString())

            exportStyle(name.text.toString(), pass.text.toString())
        }
    }

    private fun dismissDialog(dialog: DialogInterface) {
        dialog.dismiss()
    }

    /**
     * With segmentation and photo preview both enabled the user previews the photo first;
     * otherwise it goes straight into the slot with the caller's request code.
     */
    internal fun openImageUri(uri: Uri, requestCode: Int) {
        val config = Services.getPacksConfig().getConfig(false) as AppRemoteConfig
        if (config.segmentationState.isEnabled && PhotoPreviewDialog.isPreviewEnabled()) {
            styleController.showPhotoPreview(uri, requestCode)
            return
        }
        styleController.replaceOrAddPicture(uri, requestCode, false)
    }

    /**
     * Adds the returned sticker only if its id is known to StickersStore, and remembers it as
     * LAST_STICKER_ID, which onCreate clears on a fresh start.
     */
    private fun onStickerResult(resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK && data != null) {
            val bundle = data.extras
            if (bundle != null && bundle.containsKey("id")) {
                val stickerId = bundle.getInt("id")
                if (StickersStore.getInstance().getClipart(stickerId) != null) {
                    Services.getSettings().putInt("LAST_STICKER_ID", stickerId)
                    styleController.addSticker(stickerId)
                }
            }
        }
    }

    private fun showCustomPathDialog() {
        // The tag check keeps repeated taps from stacking several copies of the dialog.
        if (supportFragmentManager.findFragmentByTag("CustomPathSelectionDialog") == null) {
            CustomPathSelectionDialog.create().show(supportFragmentManager, "CustomPathSelectionDialog")
        }
    }

    private fun showAutoFillHelp() {
        // The help flag is turned off before the overlay appears, so it is shown once even if the
        // user closes it without clicking.
        Services.getSettings().putBoolean("HELP_AUTO_FILL", false)

        introView = MaterialIntroView.Builder(this)
                .setFocusGravity(FocusGravity.CENTER)
                .setFocusType(Focus.MINIMUM)
                .enableFadeAnimation(true)
                .enableDotAnimation(true)
                .setInfoText(getString(R.string.help_auto_fill))
                .setTextColor(getColor(R.color.textColor))
                .setUsageId(UUID.randomUUID().toString())
                .dismissOnTouch(true)
                .setListener(object : IntroViewListener {
                    // A click on the help does what a later auto-fill tap does: clears sticky
                    // events and the selection and opens the multi-photo picker.
                    override fun onUserClicked() {
                        EventHub.getDefault().removeAllStickyEvents()
                        styleController.resetSelection()
                        mediaPicker.pick()
                    }

                    override fun onClose() {}
                })
                .show()
    }

    private fun showLayersOrderHelp() {
        // Shown once for the layers item; both a click and a close tell the help view model that
        // this help has ended.
        Services.getSettings().putBoolean("HELP_LAYERS_ORDER", false)

        helpView = MaterialIntroView.Builder(this)
                .setFocusGravity(FocusGravity.CENTER)
                .setFocusType(Focus.NORMAL)
                .enableFadeAnimation(true)
                .setInfoText(getString(R.string.help_layers_order_text))
                .setUsageId(UUID.randomUUID().toString())
                .dismissOnTouch(true)
                .setTarget(findViewById(R.id.menu_action_layers))
                .setListener(object : IntroViewListener {
                    override fun onUserClicked() {
                        helpViewModel.dismissHelp()
                    }

                    override fun onClose() {
                        helpViewModel.dismissHelp()
                    }
                })
                .show()
    }

    private fun showStyleNextPageHelp() {
        // Shown once, pointing at the next page button, and ended in the help view model the same
        // way as the layers help.
        Services.getSettings().putBoolean("HELP_STYLE_NEXT_PAGE", false)

        helpView = MaterialIntroView.Builder(this)
                .setFocusGravity(FocusGravity.CENTER)
                .setFocusType(Focus.NORMAL)
                .enableFadeAnimation(true)
                .setInfoText(getString(R.string.help_style_next_page))
                .setUsageId(UUID.randomUUID().toString())
                .dismissOnTouch(true)
                .setTarget(findViewById(R.id.next_page))
                .setListener(object : IntroViewListener {
                    override fun onUserClicked() {
                        helpViewModel.dismissHelp()
                    }

                    override fun onClose() {
                        helpViewModel.dismissHelp()
                    }
                })
                .show()
    }

    private fun showResetDialog() {
        SimpleDialog.newBuilder()
                .setTitle(R.string.reset_style)
                .setMessage(R.string.frames_save_changes)
                .setPositive(R.string.reset)
                .setNegative(R.string.cancel)
                .build()
                .setButtonsListener(object : SimpleDialog.ButtonsListener() {
                    override fun onPositive() {
                        // Only the positive button resets; cancel leaves the style unchanged.
                        styleController.resetStyle()
                    }
                }).show(this)
    }

    private fun pickEdit() {
        // With the permission granted the selected layer is edited; otherwise the permission is
        // requested and onEditPermissionGranted calls this again.
        if (PermissionUtils.isGranted()) {
            styleController.editSelectedLayer()
            return
        }
        exportPermissionHandler.launchWithPermissionCheck()
    }

    private fun checkSaveAndProceed(photoBook: Boolean) {
        // A storage permission is needed only without scoped storage; without it the request is
        // made and onStoragePermissionGranted reruns this method.
        if (!VersionUtils.isScopedStorage() && !PermissionUtils.isGranted()) {
            storagePermissionHandler.launchWithPermissionCheck()
            return
        }
        // A busy controller makes the save request do nothing; otherwise any pending change is
        // committed and the activity itself becomes the export callback.
        if (!styleController.isBusy) {
            styleController.finishPendingChange()
            requestExport(this, photoBook)
        }
    }

    // Shows a warning before saving a video whose size may not be supported
    private fun checkVideoSizeAndRun(action: () -> Unit) {
        // A size is unsupported when a side exceeds 1920 or the video frame helper rejects it
        // after rounding each side down to an even number, for example 1081 to 1080.
        val saveParams = styleController.getStyle().saveParams
        val isUnsupportedSize = saveParams != null && (saveParams.width > 1920 || saveParams.height > 1920
                || !VideoFrameHelper.isSizeSupported(saveParams.width / 2 * 2, saveParams.height / 2 * 2))
        // The action runs at once unless a video or export is being saved with an unsupported size
        // while the warning setting is on.
        if (!styleController.isVideo && !styleController.isExporting || !isUnsupportedSize
                || !Services.getSettings().getBoolean("SHOW_VIDEO_SIZE_WARNING")) {
            action()
            return
        }
        SimpleDialog.newBuilder()
                .setTitle(R.string.video_save_warning_title)
                .setMessage(R.string.video_save_warning_message)
                .setPositive(R.string.choose_dimensions)
                .setNeutral(R.string.save)
                .setNegative(R.string.save_and_dont_show)
                .build()
                .setButtonsListener(object : SimpleDialog.ButtonsListener() {
                    // "Save and don't show" saves and turns the warning off, "save" only saves,
                    // and "choose dimensions" opens the dimensions dialog without saving.
                    override fun onNegative() {
                        action()
                        Services.getSettings().putBoolean("SHOW_VIDEO_SIZE_WARNING", false)
                    }

                    override fun onNeutral() {
                        action()
                    }

                    override fun onPositive() {
                        styleController.showDimensionsDialog(false)
                    }
                }).show(this)
    }

    /**
     * Closes the open panel and the selection, then asks for purchase clearance: for the first
     * page layer id when there is one, otherwise for the style itself through the locked alert.
     */
    private fun checkPurchaseAndContinue(callback: ExportListener, photoBook: Boolean) {
        styleController.closeFragment()
        styleController.resetSelection()

        val packIds = styleController.getPageLayerIds()
        if (packIds.isNotEmpty()) {
            // The workspace view runs the lambda once the action may go on, and that continues the
            // save at onExportRequested.
            Services.getWorkspaceView().onActivityAction(this, packIds.first(), -1) {
                onExportRequested(callback, photoBook)
            }
        } else {
            val alert = Services.getWorkspaceView() as AppPurchaseAlert
            val packItem = styleController.styleConfig
            alert.showLockedAlertForActivity(
                    this,
                    packItem?.id ?: styleController.styleId,
                    -1,
                    true,
                    PurchaseCallback(this, callback, photoBook)
            )
        }
    }

    /**
     * Runs once the purchase check lets the export go on: the video size warning, then the save.
     */
    private fun onExportRequested(callback: ExportListener, photoBook: Boolean) {
        checkVideoSizeAndRun {
            showSaveProgress()
            styleController.save(callback, true, photoBook = photoBook, statsFlag = true)
        }
    }

    /**
     * Opening a menu whose top lies above its parent, at a negative top, sets the bottom margin to
     * that top value; closing it restores a margin of 0; the blackout fades in or out over 200 ms.
     */
    private fun onFabMenuToggled(open: Boolean) {
        val layoutParams = fabMenu.layoutParams as? ViewGroup.MarginLayoutParams
        val currentMargin = layoutParams?.bottomMargin ?: 0
        if (!open && currentMargin != 0) {
            animateFabMargin(0)
        } else if (open && fabMenu.top < 0) {
            animateFabMargin(fabMenu.top)
        }

        blackoutView?.animate()?.let { animator ->
            animator.interpolator = LinearInterpolator()
            animator.duration = 200L
            animator.alpha(if (open) 1f else 0f)
            animator.start()
        }
    }

    private fun animateFabMargin(newMarginBottom: Int) {
        // Each animation frame writes the margin back through layoutParams, which makes the layout
        // run again, so the menu moves over 300 ms.
        val layoutParams = fabMenu.layoutParams as ViewGroup.MarginLayoutParams
        ValueAnimator.ofInt(layoutParams.bottomMargin, newMarginBottom).apply {
            duration = 300
            addUpdateListener { animation ->
                layoutParams.bottomMargin = animation.animatedValue as Int
                fabMenu.layoutParams = layoutParams
            }
            start()
        }
    }

    override fun onFabClosed() {
        // onFabClosed closes with animation and onFabDismissed without; both do nothing when the
        // menu is already closed.
        runOnUiThread { if (fabMenu.isOpened) fabMenu.close(true) }
    }

    override fun onFabDismissed() {
        runOnUiThread { if (fabMenu.isOpened) fabMenu.close(false) }
    }

    override fun onFabOpened() {
        runOnUiThread { fabMenu.showMenu(false) }
    }

    override fun onFabCloseChanged(closeFabButton: Boolean) {
        runOnUiThread {
            onFabDismissed()
            // INVISIBLE keeps the menu's space in the layout; the other styles button is removed
            // from the layout only when closeFabButton is true.
            fabMenu.visibility = View.INVISIBLE
            if (closeFabButton) {
                fabOtherStyles.visibility = View.GONE
            }
        }
    }

    override fun onFabItemSelected(id: Int) = hideItem(id)

    override fun hideItem(id: Int) {
        runOnUiThread {
            // An id with no matching button does nothing.
            val fab = findViewById<com.github.clans.fab.FloatingActionButton?>(id) ?: return@runOnUiThread
            fabMenu.removeMenuButton(fab)
        }
    }

    /**
     * Handles a failed build: a first failure that is not about disk space is logged and retried
     * once with the low RAM ffmpeg method; a space error or a failure of that retry ends in an
     * error dialog.
     */
    private fun onVideoBuildError(ex: Throwable, commandLog: String?, useFfmpeg: Boolean) {
        val error = ex.message ?: ""
        val resolution = styleController.getStyle().clip?.resolution ?: 0
        val duration = styleController.getStyle().clip?.duration ?: 0L
        val layersCount = styleController.getLayerCount()

        Logger.error(ex, "Video build error: resolution: %d, duration: %d, layers: %d", resolution, duration, layersCount)

        // Example: a codec error without useFfmpeg retries with useFfmpeg true; if that also
        // fails, useFfmpeg is now true, so the dialog appears.
        val isLowRam = error.contains("No space left") || error.contains("ENOSPC") || useFfmpeg
        val activityManager = this.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)

        if (!isLowRam) {
            Statistics.logBuildVideoError(
                error,
                true,
                memoryInfo.totalMem,
                ex.stackTraceToString(),
                styleController.styleId,
                commandLog
            )
            // The setting keeps later builds on the low RAM method.
            Services.getSettings().putString("USE_LOW_RAM_VIDEO_BUILD_METHOD", "1")
            styleController.save(this, retry = true, useFfmpeg = true, photoBook = styleController.isPhotoBook, statsFlag = false)
            return
        }
        hideProgressOrAd()
        styleController.savingInProgress = false
        val messageRes =
            when {
                // A disk space error gets its own message; every other error gets the generic save
                // error.
                error.contains("No space left") || error.contains("ENOSPC") -> {
                    R.string.not_enough_space_to_save_error
                }

                else -> {
                    R.string.message_save_error
                }
            }

        Statistics.logBuildVideoError(
            error,
            false,
            memoryInfo.totalMem,
            ex.stackTraceToString(),
            styleController.styleId,
            commandLog
        )
        SimpleDialog.newBuilder()
            .setTitle(R.string.title_save_error)
            .setMessage(messageRes)
            .setPositive(R.string.support)
            .setNegative(R.string.close)
            .build()
            .setButtonsListener(ErrorCallback(this)).show(this)
    }

    /**
     * Hides the progress, marks the save as ended and tells the user it was saved.
     */
    private fun onSaveFinished() {
        hideProgressOrAd()
        styleController.savingInProgress = false
        showToast(R.string.result_saved)
    }

    /**
     * The support button opens a support email and the close button hides the progress dialog.
     */
    private class ErrorCallback(private val editorActivity: EditorActivity) :
            SimpleDialog.ButtonsListener() {
        override fun onPositive() {
            ShareHelper.sendSupportEmail(editorActivity)
        }

        override fun onNegative() {
            editorActivity.hideProgress()
        }
    }

    /**
     * Runs after a successful save: the save is marked finished on the UI thread, then the results
     * are collected as uris and handed to the share screen.
     */
    override fun onPhotosExported(pathList: List<PhotoPath>) {
        runOnUiThread {
            onSaveFinished()
        }

        val mutableList = pathList.toMutableList()
        // Only mp4 results, found by file path or by the mime type's extension, get a uri here,
        // either the stored one or one from the media store; all other entries become null and are
        // dropped.
        val uriList: MutableList<Uri> = mutableList.map { photoPath ->
            val fileExtension = if (TextUtils.isEmpty(photoPath.uri)) "" else MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(contentResolver.getType(Uri.parse(photoPath.uri)))

            if ((!TextUtils.isEmpty(photoPath.path) && photoPath.path.endsWith(".mp4"))
                    || (!TextUtils.isEmpty(fileExtension) && fileExtension!!.endsWith("mp4"))) {
                if (!photoPath.uri.isNullOrEmpty()) {
                    Uri.parse(photoPath.uri)
                } else {
                    ContentUriUtils.getOrInsertMediaUri(this, photoPath.path, false)
                }
            } else {
                null
            }
        }.filterNotNull().toMutableList()

        // Files without a known uri are scanned first to obtain one
        if (uriList.size != mutableList.size) {
            // The list is narrowed to the entries that still have no uri, and those are scanned by
            // path; example: two videos with uris and one image give two uris, and the image is
            // scanned to make the third.
            mutableList.removeAll { photoPath -> uriList.contains(photoPath.uri?.let { Uri.parse(it) }) }

            MediaScannerConnection.scanFile(
                    this,
                    mutableList.map { it.path }.toTypedArray(),
                    null
            ) { _, uri ->
                if (uri != null) {
                    uriList.add(uri)

                    // The share screen opens only once every result has a uri.
                    if (uriList.size == pathList.size) {
                        val intent = Intent(this, ShareScreenActivity::class.java)
                        intent.putParcelableArrayListExtra("KEY_URIS_EXTRA", ArrayList(uriList))
                        startActivityForResult(intent, 107)
                        styleController.savingInProgress = false
                    }
                }
            }
            return
        }
        // When every result already had a uri, the share screen opens at once with request code
        // 107.
        val intent = Intent(this, ShareScreenActivity::class.java)
        intent.putParcelableArrayListExtra("KEY_URIS_EXTRA", ArrayList(uriList))
        startActivityForResult(intent, 107)
        styleController.savingInProgress = false
    }

    private fun applyFilterPath(path: String?) {
        // The observer filters out nulls, so the path is never null here.
        styleController.sendLayerEvent(path!!)
    }

    private fun applyOrClearString(fontName: String?) {
        // A font name is applied to the text; a null value commits the pending change instead.
        if (fontName != null) {
            styleController.applyTextEvent(fontName)
        } else {
            styleController.finishPendingChange()
        }
    }

    private fun applyPhotoAdjustments(adjustments: PhotoAdjustments) {
        styleController.applyPhotoAdjustments(adjustments)
    }

    /**
     * Saves after a rewarded ad and then clears the reward flag, so the next save needs another
     * ad.
     */
    private fun saveAfterReward() {
        showSaveProgress()
        styleController.save(this, retry = true, photoBook = styleController.isPhotoBook, statsFlag = true)
        Services.getSettings().putBoolean("ALLOW_SAVE_DUE_TO_AD_WAS_SHOWN", false)
    }

    override fun onFontSelected(font: CustomFont, isFontForSecondColumn: Boolean) {
        styleController.onFontSelected(font, isFontForSecondColumn)
    }

    override fun onTextValueChanged(value: String, valueType: ValueType, cookie: StyleBase?) {
        styleController.applyStringValue(value, valueType, cookie)
    }

    override fun onIntValueChanged(value: Int, valueType: ValueType, cookie: StyleBase?, addToHistory: Boolean) {
        styleController.applyValue(value, valueType, cookie, addToHistory)
    }

    override fun onAlphaChanged(alpha: Int, valueType: ValueType) {
        styleController.applyAlpha(alpha, valueType)
    }

    override fun onSizeChanged(size: Int?, withMaxCalculate: Boolean) {
        styleController.setSizeAndCalculate(size, withMaxCalculate)
    }

    override fun onTransform(deltaX: Int?, deltaY: Int?, deltaScale: Float?) {
        styleController.applySelectedTransform(deltaX, deltaY, deltaScale)
    }

    override fun onShapeChanged(shape: DrawFigureBgHelper.ShapeType, valueType: ValueType) {
        styleController.setBackgroundShape(shape, valueType)
    }

    override fun onRatioChanged(ratio: Float, writeRatioToHistory: Boolean) {
        styleController.onRatioChange(ratio, writeRatioToHistory)
    }

    override fun onTextureScaleChanged(textureScale: Float) {
        styleController.setTextureScale(textureScale)
    }

    override fun onShadowOffsetChanged(shadowX: Float, shadowY: Float) {
        styleController.setShadowOffset(shadowX, shadowY)
    }

    override fun onShadowBlurChanged(value: Int) {
        styleController.setSelectedLayerValue(value)
    }

    override fun onChangesApplied() {
        styleController.finishPendingChange()
    }

    /**
     * While a shown panel is up the selection overlay is hidden, and it comes back when the panel
     * hides.
     */
    override fun onShow() {
        styleController.hideSelectionOverlay()
    }

    override fun onHide() {
        styleController.showSelectionOverlay()
    }

    override fun onRatioReset() {
        styleController.refreshStyleIfActive()
    }

    override fun onApply() {
        styleController.restoreAlignedLayers()
    }

    override fun onDestroyed() {
        styleController.removeAlignObserver()
    }

    override fun onCancelled() {
        styleController.resetUiState()
    }

    override fun onReset() {
        styleController.restoreSavedStyles()
    }

    override fun onDismiss() {
        styleController.closeFragment()
    }

    override fun onStyleApplied(cookie: StyleBase) {
        // Any pending change is committed before the new style is applied, so the two are separate
        // history steps.
        styleController.finishPendingChange()
        styleController.applyCookie(cookie)
    }

    override fun onUserFontsRemoved() {
        styleController.replaceMissingFonts()
    }

    override fun onSelectedFontClicked() {
        styleController.closeFragment()
    }

    override fun onDownloadFontsRequested() {
        styleController.onShowMoreFonts()
    }

    fun navigateBack() {
        onBackPressed()
    }

    fun openDocumentPicker() {
        onFabClosed()
        EventHub.getDefault().removeAllStickyEvents()
        documentPicker.pick()
    }

    /**
     * Null help is ignored, and so is any help while a text editor is open; unknown keys are
     * ignored.
     */
    private fun handleHelpEvent(help: EditorHelp?) {
        help ?: return
        if (!styleController.hasTextEditor()) {
            when (help.key) {
                "HELP_LAYERS_ORDER" -> showLayersOrderHelp()
                "HELP_STYLE_NEXT_PAGE" -> showStyleNextPageHelp()
            }
        }
    }

    private fun setupStyleLayerObservers() {
        // Events are filtered to non-null ones that are not yet handled, then consumed before
        // their content is read, so a new observer after recreation does not replay an old uri.
        FilteredLiveData(FilteredLiveData(layerPhotoViewModel.uriEvent) { it != null }) { event ->
            !event!!.isHandled
        }.observe(this) { event ->
            event!!.consume()
            val uri = event.peekContent()
            // -1 is passed as the request code for this segmentation replace.
            styleController.replaceWithSegmentation(uri, -1)
        }
    }

    private fun observeLayerChangesLater() {
        // Same consume-once filter as above; the result applies segmentation, skips it and uses
        // the plain photo, or dismisses the dialog.
        FilteredLiveData(FilteredLiveData(layerPhotoViewModel.bitmapEvent) { it != null }) { event ->
            !event!!.isHandled
        }.observe(this) { event ->
            event!!.consume()
            when (val result = event.peekContent()) {
                is LayerPhotoResult.ApplySegmentation -> styleController.replaceWithSegmentation(result.uri, result.requestCode)
                is LayerPhotoResult.Skip -> styleController.replaceOrAddPicture(result.uri, result.requestCode, false)
                else -> styleController.onDismissSegmentationDialog()
            }
        }
    }

    // Shows an interstitial once the ads are ready, for packs that are not paid
    private fun observeVideoAdReady() {
        // The observer removes itself on the first true value, so each registration shows at most
        // one interstitial, and only for an unlocked style.
        val observer = object : Observer<Boolean> {
            override fun onChanged(value: Boolean) {
                if (!value) {
                    return
                }
                styleController.loading.removeObserver(this)
                val pack = styleController.styleConfig
                if (pack != null && !pack.isLocked) {
                    AdUtils.showInterstitial(this@EditorActivity)
                }
            }
        }
        // A new observer is registered on each share screen return, bound to this activity's
        // lifecycle.
        styleController.loading.observe(this, observer)
    }

    /** Sets the editor up once its style, downloaded on opening, is installed. */
    private var onStyleInstalled: (() -> Unit)? = null

    /**
     * A fresh start whose intent processIntentAction handled skips the normal set-up, because that
     * path initializes the controller itself.
     */
    private fun initializeEditor(savedInstanceState: Bundle?) {
        if (savedInstanceState == null && processIntentAction()) {
            return
        }
        val initialize: () -> Unit = { lifecycleScope.launch { styleController.initialize(savedInstanceState) } }
        // A served style (not a design of the user's, a biz id) that is not on the device yet is
        // downloaded first; onPackEvent sets the editor up once it is installed.
        val pack = Services.getPackageStore().getPack(packId)
        // A null pack or an installed one is initialized at once; otherwise the set-up waits in
        // onStyleInstalled behind the progress dialog until onPackEvent sees the pack installed.
        if (pack != null && !pack.isInstalled && !PosterPackManager.isBizStyleId(packId)) {
            onStyleInstalled = initialize
            showProgress()
            PackDownloadFacade.getInstance().download(pack)
        } else {
            initialize()
        }
    }

    private fun onStyleDimensionsResult(bundle: Bundle) {
        // Both width and height must be present; a missing one ignores the result. With the
        // preview flag the new size dialog shows the change first, otherwise the save parameters
        // are applied at once.
        val newWidth = bundle.getString("width")?.toInt()
        val newHeight = bundle.getString("height")?.toInt()
        val dimensionId = bundle.getInt("dimensionId")
        val showPreview = bundle.getBoolean("SHOW_NEW_SIZE_PREVIEW")

        if (newWidth != null && newHeight != null) {
            if (showPreview) {
                styleController.showNewSizeDialog(SaveParams(newWidth, newHeight, dimensionId))
            } else {
                styleController.applySaveParams(SaveParams(newWidth, newHeight, dimensionId))
            }
        }
    }

    private fun onCustomPathResult(bundle: Bundle) {
        val key = bundle.getString("CustomPathSelectionDialog")
        // The custom folder choice opens the tree picker at the style path, the default folder
        // choice saves at once, and any other key does nothing.
        when (key) {
            CustomPathSelectionDialog.customFolderResult() -> {
                selectCustomFolderLauncher.launch(Uri.parse(DocumentCopier.getStylePath()))
            }
            CustomPathSelectionDialog.defaultFolderResult() -> {
                checkSaveAndProceed(styleController.isPhotoBook)
            }
        }
    }

    override fun onFabPinChanged(pin: Boolean) {
        // A clone of the current constraints is changed and applied: pinned puts the menu above
        // fab_bottom_space, unpinned above bottom_barrier.
        val constraintSet = ConstraintSet()
        constraintSet.clone(rootLayout)

        if (pin) {
            constraintSet.connect(R.id.fab, ConstraintSet.BOTTOM, R.id.fab_bottom_space, ConstraintSet.TOP)
        } else {
            constraintSet.connect(R.id.fab, ConstraintSet.BOTTOM, R.id.bottom_barrier, ConstraintSet.TOP)
        }

        lifecycleScope.launch {
            constraintSet.applyTo(rootLayout)
        }
    }

    override fun onViewProgressChanged(viewId: Int, progress: Int) {
        styleController.onViewProgressChanged(viewId, progress)
    }

    override fun onViewProgress(viewId: Int, progress: Int) {
        styleController.onViewProgress(viewId, progress)
    }

    override fun onViewAction(viewId: Int) {
        styleController.onViewAction(viewId)
    }

    override fun onPhotoSelected(uri: String) {
        // A gallery photo is treated the same as one from the photo picker, with the same request
        // code.
        openImageUri(Uri.parse(uri), PICK_ACTIVITY_REQUEST_CODE)
    }

    override fun onOtherMediaSelected(uri: String) {
        TrimVideoActivity.start(this, Uri.parse(uri), returnResult = true)
    }

    override fun onGifPathSelected(path: String?) {
        // A null path adds nothing.
        styleController.addGif(path ?: return)
    }

    /**
     * Follows the same path as the share menu item, with the same 500 ms debounce and the same
     * custom path dialog check.
     */
    private fun onSaveButtonClicked() {
        if (System.currentTimeMillis() - lastClickTime < 500) return
        lastClickTime = System.currentTimeMillis()

        val config = Services.getPacksConfig().getConfig(true) as AppRemoteConfig

        if (config.paywall.isEnabled && Services.getSettings().getBoolean("SHOW_SAVE_CUSTOM_STYLE_DIALOG", "1")) {
            showCustomPathDialog()
            return
        }
        checkSaveAndProceed(styleController.isPhotoBook)
    }

    override fun onExportError(ex: Throwable, commandLog: String?, useFfmpeg: Boolean) {
        // The save is marked ended at once, and the error is handled on the UI thread.
        styleController.savingInProgress = false
        runOnUiThread { onVideoBuildError(ex, commandLog, useFfmpeg) }
    }

    override fun onEnabledChanged(isEnabled: Boolean) {
        styleController.setMenuEnabled(isEnabled)
    }

    override fun onSelectedChanged(isEnabled: Boolean) {
        styleController.setOptionsMenuEnabled(isEnabled)
    }

    override fun onDurationChanged(durationMultiplier: Int) {
        styleController.setAnimationDuration(durationMultiplier)
    }

    /**
     * A closed rewarded ad loads the next one; if the reward was earned the save goes on after
     * purchase clearance and the video size check.
     */
    override fun onRewardedAdClosed() {
        AdUtils.setWaitingForRewardedAd(false)
        AdUtils.loadRewardedAd(this)
        if (Services.getSettings().getBoolean("ALLOW_SAVE_DUE_TO_AD_WAS_SHOWN")) {
            val pack = styleController.styleConfig
            val id = pack?.id ?: styleController.styleId
            Services.getWorkspaceView().onActivityAction(this, id, -1) {
                checkVideoSizeAndRun { saveAfterReward() }
            }
        }
    }

    override fun onRewardedAdOpened() {
        hideProgressOrAd()
    }

    override fun onRewardedAdFailedToShow(errorCode: Int) {
        if (!styleController.isBusy) {
            hideProgressOrAd()
        }
        // The toast appears only when the user was waiting for the ad and the device is online;
        // the wait ends either way.
        if (AdUtils.isWaitingForRewardedAd() && CommonUtils.isInternetAvailable(this)) {
            showToast(R.string.cant_to_load_video_ad)
        }
        AdUtils.setWaitingForRewardedAd(false)
    }

    override fun onAlignTypeSelected(type: AlignType) {
        styleController.alignLayers(type)
    }

    override fun onSizeConfirmed(stylePages: List<StylePage>, saveParams: SaveParams) {
        styleController.selectedNewSizeOfStyle(stylePages, saveParams, true)
    }

    fun onResizeRequested() {
        styleController.showDimensionsDialog()
    }

    override fun onHistoryChanged(previous: StyleLayer<*, *>?, isFromHistory: Boolean) {
        styleController.selectLayer(previous)
    }

    override fun onItemAdded(item: BaseStyleHistoryItem) {
        styleController.pushSyncHistoryItem(item)
    }

    override fun onItemRemoved(item: BaseStyleHistoryItem) {
        styleController.pushHistoryItem(item)
    }

    override fun onPairChanged(pair: Pair<BaseStyleHistoryItem, BaseStyleHistoryItem>) {
        styleController.restoreStyleHistory(pair)
    }

    override fun onPairRemoved(pair: Pair<BaseStyleHistoryItem, BaseStyleHistoryItem>) {
        styleController.setPendingHistoryPair(pair)
    }

    override fun onOptionSelected(type: PhotoOptionsFragmentListener.Option) {
        styleController.onOptionSelected(type)
    }

    override fun onKeySelected(key: String) {
        // Help for a key is queued only while its setting is still true, that is, before it has
        // been shown.
        if (Services.getSettings().getBoolean(key)) {
            helpViewModel.enqueueHelp(EditorHelp(key, null))
        }
    }

    override fun onPreviousChanged(previous: StyleLayer<*, *>?) {
        styleController.recordLayerChange(previous)
    }

    override fun onLayerSelected(layer: StyleLayer<*, *>) {
        styleController.selectLayer(layer)
    }

    override fun onPreviousStep() {
        styleController.updateLayoutHeight()
    }

    override fun onNextStep() {
        styleController.updateLayoutHeight()
    }

    // A page's layers changed: the animation item is shown while some page has animated layers.
    override fun onVisibilityChanged(isVisible: Boolean) {
        styleController.refreshOptionsMenu()
    }

    override fun showHelpIfNeeded(showHelpIfNeed: Boolean) {
        runOnUiThread {
            // The layers item is shown only for more than one layer (none before the page is laid
            // out); invalidateOptionsMenu reruns onPrepareOptionsMenu.
            layersMenuVisible = styleController.hasStyleLayout() && styleController.getLayerCount() > 1
            invalidateOptionsMenu()
        }
    }

    override fun onRefresh() {
        styleController.refreshSelected(true)
    }

    override fun onAction() {
        openDocumentPicker()
    }

    override fun onValueChanged(value: Int) {
        styleController.setSelectedLayerValue(value)
    }

    override fun onTextSizeChanged(textSize: Float) {
        styleController.refreshOnUiThread(textSize)
    }

    override fun onStyleStart() {
        styleController.finishPendingChange()
    }

    override fun getPhotoTools(): SoftKeyboardWatcher = styleController.getEventManager()

    override fun requestExport(callback: ExportListener, photoBook: Boolean) {
        // The purchase check waits for the soft keyboard to close.
        styleController.runAfterKeyboardClosed { checkPurchaseAndContinue(callback, photoBook) }
    }

    override fun onDownloadCompleted(event: PackEvent) {
        // The pending set-up check runs before the controller handles the event.
        onPackEvent(event)
        styleController.handleStyleEvent(event)
    }

    /**
     * Runs the deferred set-up once: only for this pack's id and only when the pack is installed,
     * clearing it first so repeated events do nothing; onStart, completed downloads and failed
     * downloads all call it.
     */
    fun onPackEvent(event: PackEvent) {
        val setUp = onStyleInstalled
        if (setUp != null && event.packId == packId && Services.getPackageStore().getPack(packId).isInstalled) {
            onStyleInstalled = null
            hideProgress()
            setUp()
        }
    }

    override fun onDownloadFailed(event: PackEvent) {
        onPackEvent(event)
        styleController.onDownloadEvent(event)
    }

    override fun shift(direction: ShiftDirection, currentMultiplier: Float, firstTime: Boolean) {
        styleController.shiftSelectedLayer(direction, currentMultiplier, firstTime)
    }

    /**
     * The two-argument shift passes firstTime as false.
     */
    override fun shift(direction: ShiftDirection, currentMultiplier: Float) = shift(direction, currentMultiplier, false)

    private class ColorAnimatorListener(
            private val activity: EditorActivity,
            private val color: Int
    ) : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {}

        override fun onAnimationEnd(animation: Animator) {}

        override fun onAnimationCancel(animation: Animator) {}

        override fun onAnimationRepeat(animation: Animator) {}
    }

    /**
     * The locked alert calls onProceed when the user may go on, and that continues at
     * onExportRequested, as the workspace view path does.
     */
    private class PurchaseCallback(
            private val activity: EditorActivity,
            private val callback: ExportListener,
            private val photoBook: Boolean
    ) : ComponentListener.ComponentCallback {
        override fun onProceed() {
            activity.onExportRequested(callback, photoBook)
        }
    }
}
