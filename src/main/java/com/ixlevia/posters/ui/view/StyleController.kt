/*
 * Runs the poster editor: it builds a pager of style pages and follows the current page's layout
 * and selected layer. For each selection it opens the matching options panel in the
 * fragment_layout container, and it resizes that panel and the pages around it. Edits are kept as
 * before/after pairs: pushHistoryItem holds the before item in lastHistoryItem, and
 * pushSyncHistoryItem links the after item to it and records it in the shared HistoryManager,
 * whose onUndo and onRedo callbacks come back here and are dispatched by event name. initialize
 * must run before setupPages, and styleLayout is only usable once onPageSelected has set it, so
 * many entry points first await a selected page.
 */
package com.ixlevia.posters.ui.view

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Intent
import android.net.Uri
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.MutableLiveData
import androidx.transition.AutoTransition
import app.ui.callbacks.DialogListener
import app.ui.callbacks.ExportRequester
import app.ui.callbacks.FabListener
import app.ui.callbacks.KeySelectListener
import app.ui.callbacks.ToggleVisibilityListener
import app.ui.callbacks.ViewProgressListener
import com.ixlevia.photostudio.data.CustomFont
import com.ixlevia.photostudio.utils.SoftKeyboardWatcher
import com.ixlevia.photostudio.visual.components.CustomEditText
import com.ixlevia.photostudio.visual.components.TextEditorComponent
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.history.PageHistoryItem
import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.data.style.StyleBackground
import com.ixlevia.posters.data.style.StyleBase
import com.ixlevia.posters.history.BaseHistoryItem
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.HistoryManager
import com.ixlevia.posters.ui.fragment.SegmentationPreviewDialog
import com.ixlevia.posters.ui.fragment.StylePageFragment
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.FillLayer
import com.ixlevia.posters.ui.layer.StyleGifLayer
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.layer.ShapeLayer
import com.ixlevia.posters.ui.layer.StyleLayer
import com.ixlevia.posters.ui.layer.StyleTextLayer
import com.ixlevia.posters.ui.layer.SvgLayerElement
import com.ixlevia.posters.ui.layer.TextListLayer
import com.ixlevia.posters.utils.ColorUtils
import com.ixlevia.posters.utils.PosterPackManager
import com.ixlevia.posters.utils.ResettableLazy
import com.ixlevia.posters.utils.StyleSelection
import com.ixlevia.posters.viewmodel.GalleryViewModel
import com.ixlevia.posters.viewmodel.LayerPhotoViewModel
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import app.context.StudioLib
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import animation.AnimationLayer
import com.ixlevia.posters.data.cookie.BaseTextCookie
import com.ixlevia.posters.data.cookie.TextCookie
import com.ixlevia.posters.data.style.StylePage
import com.ixlevia.posters.history.BackgroundHistoryItem
import com.ixlevia.posters.history.PhotoHistoryItem
import com.ixlevia.posters.ui.fragment.FillFragment
import com.ixlevia.posters.ui.layer.WatermarkLayer
import com.ixlevia.posters.utils.GsonProvider
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import android.app.Activity
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentManager
import app.ui.callbacks.StyleListener
import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.visual.fragments.SimpleDialog
import com.ixlevia.posters.data.style.FileType
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.history.RatioHistoryItem
import com.ixlevia.posters.ui.activity.TextListTypeChooserActivity
import com.ixlevia.posters.ui.fragment.SeekbarFragment
import com.ixlevia.posters.ui.fragment.ShiftMenuFragment
import com.ixlevia.posters.ui.listener.ValueType
import com.ixlevia.posters.utils.PosterBuilder
import com.ixlevia.posters.utils.showToast
import app.ui.callbacks.ExportListener
import com.ixlevia.photostudio.utils.ContentUriUtils
import com.ixlevia.photostudio.utils.TextureRepository
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.data.style.EmptyStyleItem
import com.ixlevia.posters.history.TextListHistoryItem
import com.ixlevia.posters.ui.fragment.FontsFragment
import com.ixlevia.posters.ui.fragment.PhotoOptionsFragment
import com.ixlevia.posters.ui.fragment.SimpleStylesCoreFragment
import com.ixlevia.posters.ui.fragment.TextOptionsFragment
import com.ixlevia.posters.utils.TextCell
import com.ixlevia.posters.utils.TextColumn
import logging.Logger
import androidx.core.view.OneShotPreDrawListener
import androidx.transition.TransitionManager
import com.ixlevia.photostudio.utils.PSFileProvider
import com.ixlevia.photostudio.utils.extensions.awaitPageSelected
import com.ixlevia.photostudio.utils.packs.PackDownloadFacade
import com.ixlevia.photostudio.utils.packs.PackValidity
import com.ixlevia.posters.data.style.ShapeType
import com.ixlevia.posters.ui.fragment.BackgroundOptionsFragment
import com.ixlevia.posters.ui.fragment.TextListOptionsFragment
import com.ixlevia.posters.ui.layer.SizedLayer
import com.ixlevia.posters.utils.TextListType
import com.ixlevia.posters.utils.loadImageWithCallback
import android.animation.LayoutTransition
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.MenuItem
import androidx.core.app.ActivityCompat
import com.ixlevia.photostudio.utils.StickersStore
import com.ixlevia.photostudio.visual.activities.StickersSwipeyTabsActivity
import com.ixlevia.photostudio.visual.components.BottomBar
import com.ixlevia.posters.data.style.SaveParams
import com.ixlevia.posters.ui.fragment.WatermarkOptionsFragment
import com.ixlevia.posters.utils.CustomStyleBuilder
import android.text.Layout
import com.ixlevia.posters.data.cookie.PhotoAdjustments
import com.ixlevia.posters.utils.LocaleHelper
import app.filter.FilterManager
import android.widget.Toast
import androidx.core.text.TextUtilsCompat
import com.ixlevia.posters.data.cookie.PhotoCookie
import com.ixlevia.posters.ui.fragment.BackgroundGradientFragment
import com.ixlevia.posters.ui.fragment.LayersAligningFragment
import com.ixlevia.posters.utils.PackageCleaner
import com.ixlevia.posters.utils.StyleUninstaller
import java.util.HashSet
import java.util.Locale
import kotlin.concurrent.thread
import android.view.Menu
import app.ui.adapters.StylePagerAdapter
import com.ixlevia.photostudio.utils.AppConstants
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.posters.data.style.StyleText
import com.ixlevia.posters.ui.fragment.AlphaOptionsFragment
import com.ixlevia.posters.ui.fragment.GalleryFragment
import java.util.HashMap
import kotlin.random.Random
import com.ixlevia.posters.ui.fragment.ElementOptionsFragment
import com.ixlevia.posters.ui.fragment.GifDurationFragment
import viewutil.getScreenSize
import android.content.Context
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.ixlevia.photostudio.visual.components.GridPainter
import com.ixlevia.posters.history.TextHistoryItem
import com.ixlevia.posters.history.WatermarkHistoryItem
import com.ixlevia.posters.ui.fragment.FillOptionsFragment
import com.ixlevia.posters.ui.fragment.GifCoreFragment
import com.ixlevia.posters.ui.layer.PosterTextLayer
import com.ixlevia.posters.utils.PackAvailability
import android.content.DialogInterface
import android.text.InputType
import org.greenrobot.eventbus.EventBus
import com.google.gson.JsonObject
import com.ixlevia.posters.db.RecentPhotoEntity
import com.ixlevia.posters.ui.activity.TextListEditActivity
import com.ixlevia.posters.ui.fragment.PhotosWithSimpleStylesFragment
import events.LayerSettingsEvent
import androidx.fragment.app.commit
import androidx.lifecycle.LiveData
import com.ixlevia.posters.data.cookie.GifCookie
import com.ixlevia.posters.ui.fragment.OtherStylesFragment
import com.ixlevia.posters.ui.fragment.PhotoPreviewDialog
import com.ixlevia.posters.ui.fragment.ShapeOptionsFragment
import com.ixlevia.posters.utils.PhotoQuality
import com.ixlevia.posters.utils.Statistics
import com.ixlevia.posters.utils.VideoQuality
import com.ixlevia.posters.utils.config.AppRemoteConfig
import app.ui.adapters.StylePagerAdapter as StylePageFragmentAdapter
import androidx.core.view.isVisible
import com.ixlevia.photostudio.utils.ResourceUtils
import com.ixlevia.posters.data.style.Clip
import com.ixlevia.posters.history.StylePagesHistoryItem
import com.ixlevia.posters.ui.fragment.LayerDebugSettingsFragment
import com.ixlevia.posters.ui.fragment.StyleDimensionsDialogFragment
import com.ixlevia.posters.ui.fragment.StyleNewSizeDialogFragment
import com.ixlevia.posters.utils.buildStyle
import kotlin.math.round
import android.widget.RelativeLayout
import com.ixlevia.posters.utils.DominantColorExtractor
import kotlin.Pair
import android.graphics.Color
import com.ixlevia.photostudio.utils.FontCatalog
import com.ixlevia.posters.data.StylePages
import com.ixlevia.posters.ui.activity.LayersMenuActivity
import com.ixlevia.posters.ui.layer.BaseTextComponent
import android.graphics.RectF
import com.ixlevia.photostudio.visual.components.TextComponent
import com.ixlevia.posters.utils.AlignType
import com.ixlevia.posters.utils.copyDrawingRect
import com.ixlevia.posters.utils.shift.ShiftDirection
import com.ixlevia.posters.utils.shift.ShiftOffset
import app.edit.shift.ScreenScale
import kotlin.jvm.internal.Ref
import com.ixlevia.posters.ui.layer.GifLayer
import com.ixlevia.posters.ui.layer.TextListComponent
import com.ixlevia.posters.ui.listener.PhotoOptionsFragmentListener.Option
import com.ixlevia.posters.utils.TextSizeScale
import events.DownloadEvent
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import com.ixlevia.posters.data.LayerOperation
import events.CenterAlignEvent
import org.greenrobot.eventbus.Subscribe
import android.view.ViewConfiguration
import app.ui.callbacks.ActionListener
import events.MoveLayerEvent
import events.PositionChangeEvent
import events.TextSizeChangeEvent
import androidx.core.view.ViewCompat
import com.ixlevia.photostudio.utils.addFragmentAttachedListener
import com.ixlevia.photostudio.utils.addFragmentDestroyedListener
import com.ixlevia.posters.ui.layer.BackgroundComponent
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import app.image.writer.hasStyleChanges
import com.ixlevia.posters.utils.AddOnDownloadController
import com.ixlevia.photostudio.utils.DrawFigureBgHelper
import app.texture.control.TransformUtils
import com.ixlevia.posters.ui.view.replaceLayerWithMedia as replaceLayerWithMediaAsync

class StyleController(activity: AppCompatActivity) :
    BaseStyleController<StylePageLayout>(activity),
    ViewProgressListener,
    HistoryManager.HistoryListener<BaseStyleHistoryItem>,
    HistoryManager.UndoRedoAvailabilityListener,
    TextView.OnEditorActionListener,
    SoftKeyboardWatcher.KeyboardListener {
    companion object {
        /**
         * Looks up the next-page arrow. The secondaryView getter unwraps fillLayerLazy with !!, so
         * a layout without this view fails on the first access, not here.
         */
        private fun findNextPageButton(activity: AppCompatActivity): View? {
            return activity.findViewById(R.id.next_page)
        }
    

        /**
         * Called by alignCountObserver with each new count of aligning layers. It only acts while
         * LayersAligningFragment is the shown panel, and it enables that panel's buttons for a
         * count of 1 or more. A count of 0, which showLayersAligning sets at the start, leaves
         * them disabled.
         */
        private fun updateAlignButtons(activity: AppCompatActivity, i1: Int) {
            val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
            val layersAligningFragment =
                if (fragment is LayersAligningFragment) fragment else null
            layersAligningFragment?.enableAlignButtons(i1 > 0)
        }
    

        /**
         * Returns null when the activity has no bottom_bar view. The bottomBar getter unwraps the
         * lazy value with !!, so every later use of bottomBar requires this view.
         */
        private fun findBottomBar(activity: AppCompatActivity): BottomBar? =
            activity.findViewById(R.id.bottom_bar)

        /**
         * Passed as the animationEndListener of openFontsFragment, so the fonts help only appears
         * after the panel's resize transition ends, and only if FontsFragment is still the shown
         * panel at that time.
         */
        private fun showFontsHelp(controller: StyleController) {
            val fm = controller.activity.supportFragmentManager
            val fragment = fm.findFragmentById(R.id.fragment_layout)
            if (fragment is FontsFragment) {
                fragment.showHelpForFonts()
            }
        }

        /**
         * Runs when the watermark field reports IME Done (see onEditorAction). It re-renders the
         * current page through redrawSelectedLayer, which does nothing before a page layout
         * exists.
         */
        private fun refreshSelectedLayer(controller: StyleController) {
            val layer = controller.styleLayout.selected
            controller.redrawSelectedLayer()
        }
    

        /**
         * Second step of adding a text list. openTextListChooser starts
         * TextListTypeChooserActivity through imageLauncher, and an OK result carrying a
         * TextListType opens TextListEditActivity through fileLauncher. That result reaches
         * onTextListActivityResult, which adds the list. A cancelled result, a missing intent or
         * an extra of another type ends the chain here.
         */
        private fun onTextListTypeResult(controller: StyleController, activity: AppCompatActivity, result: ActivityResult) {
            if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                val textListType = result.data!!.getSerializableExtra("textListTypeExtra") as? TextListType
                if (textListType == null) return
                controller.fileLauncher.launch(
                    Intent(activity, TextListEditActivity::class.java)
                        .putExtra("textListTypeArgs", textListType)
                )
            }
        }
    

        /**
         * Enters the multi-layer aligning mode. The selected layer's index becomes
         * mainAligningLayer, which also makes updateNavigationVisibility hide the page arrows.
         * historyItems is emptied so alignLayers can record fresh before-states, and the selected
         * layer is marked dirty so it is redrawn. A selected layer is required, since selected is
         * unwrapped with !! twice.
         */
        private fun showLayersAligning(controller: StyleController) {
            controller.pendingJob?.onFabPinChanged()
            controller.updatePageSize(controller.maxHeight, false)
            controller.setMenuEnabled2(false)
            controller.historyItems.clear()
            controller.styleLayout.mainAligningLayer = controller.styleLayout.selected!!.style.layerIndex
            controller.styleLayout.selected!!.isDirty = true
            controller.styleLayout.invalidate()
            controller.updateNavigationVisibility()
            // The count observer is attached only together with a newly added aligning panel, so
            // repeated calls while the panel is shown do not register it twice.
            // removeAlignObserver later detaches this same instance.
            if (controller.activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) !is LayersAligningFragment) {
                controller.activity.supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_layout, LayersAligningFragment.newInstance())
                    .addToBackStack("LayersAligningFragment")
                    .commitAllowingStateLoss()
                controller.styleLayout.aligningLayersCountData.observe(
                    controller.activity,
                    controller.alignCountObserver
                )
                // Starts the count at 0 so updateAlignButtons keeps the align buttons disabled
                // until layers are picked.
                controller.styleLayout.aligningLayersCountData.setValue(0)
            }
        }

        /**
         * Used as the keyboard-closed action of openGalleryForLayer. The panel goes to
         * gridItemSize, and calculateStylePageOffset may enlarge it to all the space left below
         * the page.
         */
        private fun reapplyCurrentIndex(controller: StyleController) {
            controller.updatePageSize(controller.gridItemSize, withCalculate = true)
        }
    

        /**
         * Back stack entry names. onBackPressed compares them with the entry just below the top,
         * to decide which layer type to reselect when the top panel is popped.
         */
        private const val PHOTO_SCREEN_TAG = "PhotoOptionsFragment"
        private const val FILL_OPTION_TAG = "FillOptionsFragment"
        private const val WATERMARK_OPTION_TAG = "WatermarkOptionsFragment"
        private const val GALLERY_TAG = "GalleryFragment"
    

        /**
         * Keys under which saveState writes the editor flags. restoreState reads the same strings
         * back as literals, so a changed value here must also be changed there.
         */
        const val IS_EMPTY_STYLE_KEY = "IS_EMPTY_STYLE"
        const val IS_CUSTOM_WATERMARK_STYLE = "IS_CUSTOM_WATERMARK_STYLE"
        const val ALWAYS_SHOW_SAVE_KEY = "ALWAYS_SHOW_SAVE"
        const val IS_SAVE_DIALOG_SHOWN_KEY = "IS_SAVE_DIALOG_SHOWN"
        const val ARE_CHANGES_SAVED_KEY = "ARE_CHANGES_SAVED"
        const val SIMPLE_STYLES_LIST_KEY = "SIMPLE_STYLES_LIST"
        const val SAVED_STYLE_ID_KEY = "SAVED_STYLE_ID"

        // history events
        const val HISTORY_EVENT_ADD = "ADD"
        /**
         * Event names used by recordLayerChange, updateSelectedLayerOptions and the align event
         * handler. They equal the "ADD", "REMOVE" and "COMMON" literals that the rest of the
         * history code creates and switches on.
         */
        const val HISTORY_EVENT_REMOVE = "REMOVE"
        const val HISTORY_EVENT_COMMON = "COMMON"
    
    }

    /**
     * Panel height for a text layer with a single line, or with Arabic text, in
     * adjustHeightForLineCount.
     */
    private val oneLineHeight =
        activity.resources.getDimensionPixelSize(R.dimen.fragment_text_options_height)

    /**
     * Panel height for text with more than one line, and for text lists without two columns.
     */
    private val textOptionsHeightMax =
        activity.resources.getDimensionPixelSize(R.dimen.fragment_text_options_height_max)

    /**
     * Panel height for two-column text lists, for the background options panel and for the gallery
     * of a fill layer on back. fitPageToHeight skips its re-resize while currentHeight equals this
     * value.
     */
    private val baseHeight =
        activity.resources.getDimensionPixelSize(R.dimen.fragment_text_list_options_height_max)

    /**
     * Read from fragment_options_height_min. Several picture-replacement paths compare
     * currentHeight with it. Only a panel of another height is collapsed before a replacement and
     * restored after it; the aligning panel and the fill options panel open at this height.
     */
    private val maxHeight =
        activity.resources.getDimensionPixelSize(R.dimen.fragment_options_height_min)

    @Suppress("unused")
    private val optionsHeightMinCompact =
        activity.resources.getDimensionPixelSize(R.dimen.fragment_options_height_min)

    /**
     * Panel height for the sticker, GIF, shape and ratio panels. It is also the base of the
     * watermark height, and in openShadowOptions the minimum below the page.
     */
    private val baseOffset =
        activity.resources.getDimensionPixelSize(R.dimen.fragment_options_height_with_title)

    @Suppress("unused") private val optionsHeightMax =
        activity.resources.getDimensionPixelSize(R.dimen.fragment_options_height_max)

    /**
     * Passed to updatePageSize as a height to collapse the panel for a moment. updatePageSize
     * never stores this value in currentHeight, so currentHeight keeps the height to return to
     * after the collapse.
     */
    private val currentPosition = 1

    /**
     * Holds the other_style_fragment_height size. showOtherStyles opens its panel at this height,
     * and updatePageSize and updateLayoutHeight compare the panel height with it to recognise that
     * panel.
     */
    private var currentLayerIndex =
        activity.resources.getDimensionPixelSize(R.dimen.other_style_fragment_height)

    /**
     * Height of the grid-like panels (gallery, colour and fill pickers). It is computed once in
     * init from the screen width.
     */
    private var gridItemSize = 0

    /**
     * Last height given to updatePageSize other than currentPosition. The replacement paths,
     * setSizeAndCalculate and fitPageToHeight use it to bring the panel back.
     */
    private var currentHeight = 0

    private var stylePageFragment: StylePageFragment? = null

    /**
     * Media uri of a background that editLayer rendered for the external editor. removeTempBg
     * deletes that file and clears the field.
     */
    private var imageUri: Uri? = null

    private var exportRequester: ExportRequester? = null

    /**
     * True once the changes are saved or discarded. onHistoryChanged resets it, and onPackChanged
     * uninstalls an empty style's pack on exit while it is still false.
     */
    private var areChangesSaved = false

    private var isDirty = false

    private var photoListener: ToggleVisibilityListener? = null

    var isEmptyStyle = false

    private var helpOverlay: KeySelectListener? = null

    private var hasFontChanges = false

    var flag = false

    private var backgroundChanged = false

    private var isRefreshPending = false

    private var isAnimating = false

    /**
     * Simple style id last applied to the background, -1 when none. onCustomStyleSaved stores a
     * usage time for it when it is set.
     */
    private var backgroundIndex = -1

    /**
     * Keeps the share item visible before any change is made. It is forced on for a custom
     * watermark style, both from the intent and on restore.
     */
    private var alwaysShowSave = false

    private var isLocked = false

    /**
     * True when the editor was opened with a SELECTED_PHOTO_PATH extra. It then counts as an
     * unsaved change, widens the preview image to the screen and keeps the preview layout hidden
     * on exit.
     */
    private var customWatermarkStyle = false

    private var layerPhotoViewModel: LayerPhotoViewModel? = null

    private var galleryViewModel: GalleryViewModel? = null

    /**
     * Fonts page requested by addText. showTextListOptions opens the fonts panel with it after the
     * next back stack change and then clears it.
     */
    private var fontsPage: Int? = null

    private var selectedPageIndex = -1

    /**
     * Copy of the withCalculate argument of the last updatePageSize call. updateLayoutHeight only
     * redoes the layout when that last resize was a calculated one.
     */
    private var isLayoutReady = false

    /**
     * Component uuid of the text layer added by addText. saveLastSelectedFont reads it once and
     * clears it.
     */
    private var layerId: UUID? = null

    private var isFontChanged = false

    /**
     * Set by loadStyle when the style carries files or is in the photobook category. It then
     * blocks picture replacement in canReplaceLayerImage and the edit mode of the simple styles
     * panel; isStyleLoaded returns it.
     */
    private var hasSaveOption = false

    /**
     * True when the app settings know the style. It gates the FAB, which is shown only when
     * nothing is selected and there is nothing to undo.
     */
    private var alignEnabled = false

    /**
     * Set through setCustomStyleMode, logged with every save and returned by isStylesLoaded.
     */
    private var autoSave = false

    /**
     * Keyboard watcher. The controller listens from init, hideSoftKeyboard adds one-shot listeners
     * that remove themselves on close, and the text components are added while being typed in.
     */
    private val eventManager = SoftKeyboardWatcher(activity)

    /**
     * Source of page and history ids for nextHistoryId; getAndIncrement hands out 1, 2, 3 and so
     * on.
     */
    @Suppress("unused")
    private val idCounter = AtomicLong(1L)

    /**
     * Set to true by initialize and exposed read-only through loading.
     */
    private var loadingState = MutableLiveData<Boolean>()

    /**
     * Deep copy made by showNewSizeDialog. selectedNewSizeOfStyle reads its pages and save params
     * for the CHANGE_STYLE before item and then clears it, so a resize that records history needs
     * the dialog to have run first.
     */
    private var style: Style? = null

    private var isInitialized = false

    /**
     * The before item of the edit in progress. pushHistoryItem sets it, and pushSyncHistoryItem
     * records the after item linked to it. Several paths clear it so that the next after item is
     * not recorded.
     */
    private var lastHistoryItem: BaseStyleHistoryItem? = null

    /**
     * Tracks whether the other styles panel is open. setSelectedState changes it and reports each
     * change to the FAB listener.
     */
    private var isRestoring = false

    /**
     * Pair stored by setPendingHistoryPair. restoreStyleHistory links a new pair to it and then
     * clears it.
     */
    private var pendingHistoryPair: Pair<BaseStyleHistoryItem, BaseStyleHistoryItem>? = null

    /**
     * The bottom bar's edit field while a text or watermark is typed into, null otherwise.
     * hideSoftKeyboard clears it as it closes the keyboard, and several checks read it as "the
     * text editor is open".
     */
    private var editText: CustomEditText? = null

    /**
     * Time of the last accepted click in onViewClick, used for its 500 ms debounce.
     */
    private var lastUpdateTime = 0L

    private var lastEventTime = 0L

    /**
     * Panel height noted after sizing a text or text list panel. updateLayoutHeight restores it
     * while the text editor is open.
     */
    private var navigationHeight = 0

    private var lastPosition = 0

    /**
     * Starts at construction time, so autoSaveIfNeeded cannot save within the first 30 seconds.
     */
    private var lastAutoSaveTime = System.currentTimeMillis()

    /**
     * Set by setMenuEnabled; it is the enabled state of the layer-down menu item.
     */
    private var canMoveLayerDown = true

    /**
     * Enabled state of the layer-up menu item.
     */
    private var canMoveLayerUp = true

    /**
     * setMenuEnabled2 sets this flag and the next two together. Undo visibility reads isEditing,
     * redo visibility reads isTouchEnabled, and the resize item reads isHistoryEnabled, which
     * updateMultipleLayersState also sets.
     */
    private var isEditing = true

    private var isTouchEnabled = true

    private var isHistoryEnabled = true

    /**
     * Undo availability reported by onUndoAvailableChanged; it is the enabled state of the undo
     * item.
     */
    private var available = true

    /**
     * Redo availability reported by onRedoAvailableChanged; it is the enabled state of the redo
     * item.
     */
    private var isAvailable = true

    /**
     * Passed to Statistics.logSaveEvent on each save.
     */
    var currentStyleName = "not_tried"

    /**
     * Ids of the packs applied through applyStyle. uninstallPendingPacks uninstalls and forgets
     * them, and saveState keeps them across recreation.
     */
    private val appliedStyleIds = HashSet<Int>()

    /**
     * Before items of the layers moved while aligning. restoreAlignedLayers records them as
     * history, and restoreSavedStyles drops them.
     */
    private var historyItems: MutableList<BaseStyleHistoryItem> = ArrayList()

    /**
     * Cookies of the layers as they were before aligning, keyed by component uuid. Only the first
     * state of each layer is stored, so restoreSavedStyles can put every layer back; the map keeps
     * insertion order.
     */
    private var cookies: MutableMap<UUID, StyleBase> = LinkedHashMap()

    /**
     * The three lazies look their views up on first use instead of at construction, without
     * synchronisation.
     */
    private val bottomBarLazy = lazy(LazyThreadSafetyMode.NONE) { findBottomBar(activity) }

    private val lazyHolder = lazy(LazyThreadSafetyMode.NONE) { getPreviousPageView(activity) }

    private val fillLayerLazy = lazy(LazyThreadSafetyMode.NONE) { findNextPageButton(activity) }

    /**
     * These views are looked up at construction, so the activity's content view must already hold
     * them; a missing one fails the assignment to a non-null property.
     */
    private val navigationPageLayout: FrameLayout =
        activity.findViewById(R.id.navigation_page_layout)

    private val pageIndicator: PageIndicator2 = activity.findViewById(R.id.pageIndicator)

    private val rootLayout: ConstraintLayout = activity.findViewById(R.id.root_layout)

    private val toolbar: Toolbar = activity.findViewById(R.id.toolbar)

    /**
     * Loads the working style on the first getStyle call. resetStyle resets it, so the next call
     * builds a new copy from defaultStyleConfig.
     */
    private val styleStore = ResettableLazy { loadStyle(activity) }

    /**
     * Transition used by updatePageSize; init excludes the views it must not animate.
     */
    private val transitionSet = AutoTransition()

    /**
     * The app-wide history. This controller registers as its listener in initialize and
     * unregisters in releaseResources.
     */
    private val historyManager: HistoryManager<BaseHistoryItem> = App.getHistory()

    /**
     * Drives the page fake drag of animatePagerTransition. The listener set in init ends the drag
     * when the animation ends.
     */
    private val fadeAnimator = ValueAnimator()

    /**
     * Fonts of the text layers keyed by font id. rebuildTouchableTextIds fills it, and
     * releaseUnusedFonts removes from the catalog the ones no layer uses any more.
     */
    private val customFonts = HashMap<Int, CustomFont>()

    /**
     * One-shot listener: after the next layout it removes itself and scales every page to the size
     * that fits the pager. updateGlobalLayoutListener arms it again.
     */
    private val globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            viewPager.viewTreeObserver.removeOnGlobalLayoutListener(this)
            if (hasStyleLayout()) {
                scalePages(computeMargins())
            }
        }
    }

    /**
     * Keeps the background choice (colour, texture, gradient or simple style) that the background
     * panels show as selected.
     */
    private val backgroundApplier = StyleSelection()

    private var headlineMaskVisible = true

    /**
     * Kept in a field so removeAlignObserver can detach this exact instance.
     */
    private val alignCountObserver = Observer<Int> { count ->
        updateAlignButtons(activity, count)
    }

    /**
     * All three launchers are registered while the controller is built, because the activity
     * result API requires registration before the activity is started. This one handles the object
     * type chooser: a "List" result starts the text list type chooser.
     */
    private val activityResultLauncher: ActivityResultLauncher<Intent> = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        onObjectTypeResult(activity, result)
    }

    /**
     * Result of TextListEditActivity, handled by onTextListActivityResult.
     */
    private val fileLauncher: ActivityResultLauncher<Intent> = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        onTextListActivityResult(result)
    }

    /**
     * Result of TextListTypeChooserActivity, handled by onTextListTypeResult.
     */
    private val imageLauncher: ActivityResultLauncher<Intent> = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        onTextListTypeResult(this, activity, result)
    }

    /**
     * Wires the keyboard watcher, the panel resize transition and the page fling animation, then
     * computes gridItemSize.
     */
    init {
        val watcher = eventManager
        watcher.addListener(this)
        val transitions = transitionSet
        // The excluded views are left alone by the delayed transitions of updatePageSize: the
        // pages move and scale, but the app bar, the options container and the FAB do not animate
        // with them.
        transitions.excludeTarget(R.id.appbar, true)
        transitions.excludeTarget(R.id.fragment_layout, true)
        transitions.excludeChildren(R.id.fab, true)
        transitions.excludeTarget(R.id.fab, true)
        val animator = fadeAnimator
        val listener = object : Animator.AnimatorListener {
            // The fake drag begun in animatePagerTransition must be ended, or the pager keeps
            // waiting for more drag steps. isAnimating is cleared at the same time.
            override fun onAnimationEnd(animation: Animator) {
                isAnimating = false
                viewPager.endFakeDrag()
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
            override fun onAnimationStart(animation: Animator) {}
        }
        animator.addListener(listener)
        fadeAnimator.interpolator = AccelerateInterpolator()
        fadeAnimator.duration = 400L
        val resources = activity.resources
        // Two and a half grid cells plus the size of a configuration component.
        gridItemSize = ((resources.displayMetrics.widthPixels * 2.5) / resources.getInteger(R.integer.grid_columns_count)).toInt()
        // For example, a 1080 px wide screen with 4 grid columns gives 675 px for the cells, and
        // the configuration component size is added to that.
        gridItemSize += resources.getDimensionPixelSize(R.dimen.configuration_component_size)
    }

    /**
     * Called on back while the shift menu is shown. An after item is recorded against the before
     * item that openShiftMenu pushed, and then the history manager redoes.
     */
    private fun saveSelectedLayer() {
        val selected = styleLayout.selected
        if (selected != null) {
            val historyItem = selected.createHistoryItem("COMMON")
            pushSyncHistoryItem(historyItem)
            redo()
        }
    }

    /**
     * Runs the IntRef overload on the main thread, starting from -1, and returns the colour it
     * leaves with full alpha. For example 0x00336699 comes back as 0xFF336699.
     */
    suspend fun retrieveEmptyStyleBgMainColor(): Int {
        var mainColor = -1
        coroutineScope {
            withContext(Dispatchers.Main) {
                mainColor = Ref.IntRef().also { it.element = -1; retrieveEmptyStyleBgMainColor(it) }.element
            }
        }
        return ColorUtils.withAlpha(mainColor, 255)
    }

    /**
     * Rotates the selected layer by a quarter turn with its type's method. Before and after COMMON
     * items bracket the change, so one undo reverts it. Layers of other types are not rotated.
     */
    private fun performLayerAction() {
        val layer = styleLayout.selected ?: return
        val historyItem = layer.createHistoryItem("COMMON")
        pushHistoryItem(historyItem)
        when (layer) {
            is StyleTextLayer -> layer.rotate90()
            is SvgLayerElement -> layer.rotateBy90()
            is StyleGifLayer -> layer.rotate90()
            is PhotoLayer -> layer.rotatePhoto()
            is TextListLayer -> layer.rotateQuarter()
            is ShapeLayer -> layer.rotate90()
        }
        pushSyncHistoryItem(layer.createHistoryItem("COMMON"))
    }

    /**
     * Acts only for an empty style. When the id differs from the current originalId, it becomes
     * the background layer's selected id, it is stored in remote config as CURRENT_STYLE_ID, and
     * it is written into both the default config's style and the working copy.
     */
    private fun saveCurrentStyleId(originalId: Int) {
        val currentId = styleId
        val store = PosterPackManager
        if (!isEmptyStyle) {
            return
        }
        if (getStyle().originalId != originalId) {
            val selected = styleLayout.selected
            if (selected is BackgroundLayer) {
                selected.setSelectedId(originalId)
            }
            val remoteConfig = StudioLib.getRemoteConfig()
            remoteConfig.putInt("CURRENT_STYLE_ID", originalId)

            val holder = defaultStyleConfig
            val content = holder!!.content
            val style = content as Style
            style.originalId = originalId
            getStyle().originalId = originalId
        }
    }

    /**
     * Opened by the segmentation button in onViewClick.
     */
    private fun showSegmentationPreview() {
        val dialog = SegmentationPreviewDialog()
        dialog.show(
            activity.supportFragmentManager,
            SegmentationPreviewDialog::class.java.simpleName
        )
    }

    /**
     * Layers that can be moved freely: stickers, GIFs, texts, text lists, shapes, and photos drawn
     * through a photo delegate. The result decides the copy menu item and the custom video options
     * of the panels.
     */
    private fun isLayerInteractive(layer: StyleLayer<*, *>?): Boolean =
        when {
            layer == null -> false
            layer is SvgLayerElement -> true
            layer is StyleGifLayer -> true
            layer is StyleTextLayer -> true
            layer is TextListLayer -> true
            layer is ShapeLayer -> true
            layer is PhotoLayer && layer.usesPhotoDelegate() -> true
            else -> false
        }

    /**
     * Undo of addPage and redo of removeCurrentPage. The page at the item's index is dropped from
     * the style and from the adapter, and the pager moves to a neighbour. With 4 pages and index 2
     * it lands on page 1; index 0 stays on page 0.
     */
    fun removePage(pageHistoryItem: PageHistoryItem) {
        val adapter = getPagerAdapter()
        if (adapter != null) {
            getStyle().pages = getStyle().pages.filterIndexed { i, _ -> i != pageHistoryItem.index }
            adapter.removeFragmentArgs(pageHistoryItem.index)
            // Every page stays created, so the loops over getFragmentAt reach all pages.
            viewPager.offscreenPageLimit = adapter.itemCount
            val target = when {
                pageHistoryItem.index >= adapter.itemCount -> adapter.itemCount
                pageHistoryItem.index > 0 -> pageHistoryItem.index - 1
                else -> pageHistoryItem.index
            }
            viewPager.setCurrentItem(target, false)
        }
        updateNavigationVisibility()
        onPageAddedHook()
    }

    /**
     * Applies simple style pack styleId to the selected layer, with the first file of the pack's
     * first page as the new fill. The pack content must be a Style; a pack with no pages or files
     * changes nothing.
     */
    private fun applyStyle(styleId: Int, cookie: StyleBase?, addToHistory: Boolean = true) {
        when (val layer = styleLayout.selected) {
            is BackgroundLayer -> {
                // For a background the id is remembered, the empty style's original id follows it,
                // and texture and gradient are cleared so the new fill is not overridden. A
                // background replacement always records history, whatever addToHistory says.
                backgroundIndex = styleId
                if (isEmptyStyle) {
                    val holder = defaultStyleConfig
                    val value = holder!!.content
                    val s = value as Style
                    s.originalId = styleId
                    getStyle().originalId = styleId
                    val remoteConfig = StudioLib.getRemoteConfig()
                    remoteConfig.putInt("CURRENT_STYLE_ID", styleId)
                }
                val background: StyleBackground = layer.style
                background.textureId = -1
                background.gradientId = -1
                backgroundApplier.selectSimpleStyle(styleId)
                appliedStyleIds.add(styleId)
                val item = StudioLib.getPacksStore().getPack(styleId)
                val style = item.content as Style
                if (style.pages.size > 0 && style.pages[0].files.size > 0) {
                    val file = style.pages[0].files[0]
                    val full = file.path + file.name
                    val uri = Uri.fromFile(File(full))
                    styleLayout.replaceSelectedLayerFill(uri, full, styleId, false, true, -1, false, false)
                }
            }

            is PhotoLayer, is com.ixlevia.posters.ui.layer.FillLayer -> {
                // A panel whose height is not maxHeight is collapsed to currentPosition during the
                // replacement and set to gridItemSize after it. An unset (global) layer also gets
                // the same picture on every page through propagatePhotoToGlobalLayers.
                appliedStyleIds.add(styleId)
                val item = StudioLib.getPacksStore().getPack(styleId)
                val style = item.content as Style
                if (style.pages.size > 0 && style.pages[0].files.size > 0) {
                    lastHistoryItem = null
                    val file = style.pages[0].files[0]
                    val full = file.path + file.name
                    if (currentHeight != maxHeight) {
                        updatePageSize(currentPosition, false)
                    }
                    val uri = Uri.fromFile(File(full))
                    styleLayout.replaceSelectedLayerFill(uri, full, styleId, false, addToHistory, -1, false, false)
                    val selectedLayer = styleLayout.selected
                    if (selectedLayer != null && selectedLayer.isUnset) {
                        val sel2 = styleLayout.selected
                        val nonNull = sel2!!
                        val uri = Uri.fromFile(File(full))
                        propagatePhotoToGlobalLayers(nonNull, uri, full, styleId)
                    }
                    if (currentHeight != maxHeight) {
                        updatePageSize(gridItemSize, false)
                    }
                }
            }
        }
    }

    private var fillTogglePreviewJob: Job? = null

    private var stateFlag = false

    private var pendingFlag = false

    private var busyFlag = false

    private var lockFlag = false

    var isPhotoBook = false
    var isExporting = false
    var isChooseMusicOption = false
    val isBusy get() = savingInProgress
    val isVideo get() = hasStyleLayout() && getPageCookies(true).any { it.isVideo }
    fun showAligning() = showLayersAligning(this)
    fun supportsVideo() = hasStyleLayout() && canReplaceLayerImage(styleLayout.selected)

    private var visibilityState: MutableLiveData<Boolean>? = null

    internal val baseOffset2: Int =
        activity.resources.getDimensionPixelSize(R.dimen.fragment_options_height_max)

    private var pageOffset = 0

    private var restoredFlag = false

    private var reloadFlag = false

    private var pendingHistoryItems: List<BaseStyleHistoryItem>? = null

    /**
     * Show fill fragment
     */
    private fun showFillFragment() {
        // Only a photo layer opens this shadow panel, and its auto align is turned on first.
        val photoLayer = styleLayout.selected as? PhotoLayer ?: return

        photoLayer.setAutoAlignEnabled(true)

        val pageSize = getPageSizeOnScreen()

        val margin = activity.resources.getDimensionPixelSize(R.dimen.view_pager_margin)
        val actionBarHeight = activity.resources.getDimensionPixelSize(R.dimen.action_bar_height)
        val barIconHeight = activity.resources.getDimensionPixelSize(R.dimen.bottom_bar_icon_size)
        // The panel takes all the space below the page when that is more than the minimum. For
        // bottom 2000, baseOffset2 600, icon 100, page height 1000, action bar 150 and margin 50:
        // 1300 > 1200, so the height is 2000 − 1000 − 150 − 50 = 800. Otherwise it is the icon
        // size plus baseOffset2.
        val adjustedY =
            fragmentLayout.bottom - baseOffset2 - barIconHeight > pageSize.second + actionBarHeight + margin
        updatePageSize(
            if (adjustedY) fragmentLayout.bottom - pageSize.second - actionBarHeight - margin
            else barIconHeight + baseOffset2
        )

        setMenuEnabled2(false)

        // The panel only replaces one that is already open. With none shown, the method stops
        // after resizing and locking the menu, and nothing is pushed to history.
        if (activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) == null) {
            return
        }

        // save action to history
        pushHistoryItem(photoLayer.createHistoryItem("COMMON"))
        // add fragment
        with(activity.supportFragmentManager) {
            beginTransaction()
                .replace(R.id.fragment_layout, FillFragment.newInstance(photoLayer), "FillFragment")
                .addToBackStack("FillFragment")
                .commitAllowingStateLoss()
        }
    }

    /**
     * Stores the font of the text layer added by addText as LAST_SELECTED_FONT_ID, but only while
     * the setting is still -1. layerId is cleared whether or not a font was stored.
     */
    private fun saveLastSelectedFont() {
        layerId?.let { id ->
            if (StudioLib.getSettings().getInt("LAST_SELECTED_FONT_ID", -1) == -1) styleLayout.layers.firstOrNull {
                it.style.uuid == id
            }?.let { layer ->
                (layer as? StyleTextLayer)?.getCookie()?.let { cookie ->
                    (cookie as? BaseTextCookie)?.let { textCookie ->
                        (textCookie as? TextCookie)?.let {
                            StudioLib.getSettings().putInt(
                                "LAST_SELECTED_FONT_ID", it.fontId
                            )
                        }
                    }
                }
            }
            layerId = null
        }
    }

    /**
     * Builds the arguments of each page fragment at size pageSize. On restore, each live page
     * layout is serialised to JSON and parsed back into a page, and these pages replace the
     * style's pages, so edits survive recreation. Otherwise every style page gets a fresh id, the
     * style files, the total width of all pages and any photo passed by intent.
     */
    private fun buildPageBundles(isRestored: Boolean, pageSize: Pair<Int, Int>): List<Bundle> {
        val args = mutableListOf<Bundle>()
        if (isRestored) {
            val modifiedPages = arrayListOf<StylePage>()
            for (fragment in activity.supportFragmentManager.fragments.filterIsInstance<StylePageFragment>()) {
                // The JSON gets the page's own id added, and the pages keep the order in which the
                // fragment manager lists the page fragments.
                val json = fragment.styleLayout!!.buildStyleJson(true, true)
                json.addProperty("id", fragment.getPageId())
                val page = GsonProvider.getGson().fromJson(json, StylePage::class.java)!!

                modifiedPages.add(page)
                args.add(
                    StylePageFragment.createArguments(
                        fragment.getPageId(),
                        styleId,
                        page,
                        pageSize.first,
                        pageSize.second,
                        false,
                        originalId = getStyle().originalId
                    )
                )
            }
            getStyle().pages = modifiedPages
        } else {
            getStyle().pages.forEach { page ->
                args.add(
                    StylePageFragment.createArguments(
                        nextHistoryId(),
                        styleId,
                        page,
                        pageSize.first,
                        pageSize.second,
                        false,
                        getStyle().files,
                        pageSize.first * getStyle().pages.size,
                        activity.intent.getParcelableExtra<Uri>("SELECTED_PHOTO_PATH"),
                        getStyle().originalId

                    )
                )
            }
        }

        // The photo extra is consumed by the first build, so later rebuilds never place it again.
        activity.intent.removeExtra("SELECTED_PHOTO_PATH")

        return args
    }

    /**
     * Video photos and video backgrounds count as locked and never show the edit item.
     */
    private fun isLayerLocked(layer: StyleLayer<*, *>): Boolean = when {
        layer is PhotoLayer && layer.isVideo -> true
        layer is BackgroundLayer && layer.isVideo -> true
        else -> false
    }

    /**
     * Decides the edit menu item. It shows for a filled, editable photo; for a watermark while no
     * text is being typed and the page photo is editable; for any background; and for a fill layer
     * that is not the bottom one or is a photo fill.
     */
    private fun isLayerRemovable(layer: StyleLayer<*, *>, isEmptyLayer: Boolean) = when {
        isLayerLocked(layer) -> false

        layer is PhotoLayer && !isEmptyLayer && canEditPhotoLayer(layer) -> true

        layer is WatermarkLayer && editText == null && canEditPhotoLayer(styleLayout.getPhotoLayer()) -> true

        layer is BackgroundLayer -> true

        layer is FillLayer -> layer.layerIndex != 0 || layer.isPhotoFill

        else -> false
    }

    // Undoes a layer step on the current page, or on every page that holds one of the global layers
    private fun applyHistoryItem(
        item: Pair<BaseStyleHistoryItem, BaseStyleHistoryItem>,
        globalLayers: List<Pair<StylePageFragment, StyleLayer<*, *>>>
    ) {
        // historyItem carries the uuid of the layer to undo. parentItem is handed on, and its
        // RATIO event marks a replacement that also changed the page ratio.
        val (historyItem, parentItem) = item

        if (globalLayers.isEmpty()) {

            styleLayout.touchableLayers.forEach { layer ->
                if (layer.style.uuid == historyItem.styleItem.uuid) {
                    // A REPLACE undo that brings back an empty photo (no name, no uri) is applied
                    // at once. Any other is applied 500 ms later on the main thread, after the
                    // panel is collapsed to maxHeight when a ratio change goes with it.
                    if (historyItem.event == "REPLACE") {
                        val previous = historyItem.previousItem ?: historyItem
                        val isUndoRemoval = (layer is PhotoLayer || layer is BackgroundLayer) &&
                            previous is PhotoHistoryItem &&
                            previous.cookie.name.isEmpty() && previous.cookie.uri.isEmpty()

                        if (isUndoRemoval) {
                            replaceLayer(layer, historyItem, parentItem)
                        } else {
                            fillTogglePreviewJob?.cancel()
                            if (historyItem.event == "REPLACE" && parentItem.event == "RATIO") {
                                updatePageSize(maxHeight, false)
                            }
                            activity.lifecycleScope.launch(Dispatchers.Main) {
                                delay(500L)
                                replaceLayer(layer, historyItem, parentItem)
                            }
                        }
                        return@forEach
                    }

                    // Undoing a background first selects the previous background in the panels.
                    // When the stored ratio differs from the page's measured ratio (a 1080×1350
                    // page is 0.8, so a stored 1.0 differs), the ratio is changed after 500 ms and
                    // only then is the background undone.
                    if (layer is BackgroundLayer && historyItem.previousItem != null) {
                        val backgroundHistory = historyItem.previousItem as BackgroundHistoryItem
                        backgroundIndex = backgroundHistory.cookie.simpleStyleId
                        applyBackgroundHistory(backgroundHistory)

                        if (backgroundHistory.cookie.ratio != styleLayout.measuredWidth.toFloat() / styleLayout.measuredHeight) {
                            fillTogglePreviewJob?.cancel()
                            activity.lifecycleScope.launch(Dispatchers.Main) {
                                delay(500L)
                                onRatioChange(backgroundHistory.cookie.ratio, false)
                                styleLayout.stopVideoPlayback()
                                styleLayout.updateStylePageIfNeeded(layer)
                                layer.undo(backgroundHistory)
                                styleLayout.dispatchLayerState(layer)
                                updateAfterHistoryEvent(backgroundHistory, parentItem, layer)
                            }
                            return@forEach
                        }
                    }

                    // Plain case: playback stops, the page is brought up to date, the layer takes
                    // the old state and the selection is restored from the nested item when there
                    // is one.
                    styleLayout.stopVideoPlayback()
                    styleLayout.updateStylePageIfNeeded(layer)
                    layer.undo(historyItem)
                    styleLayout.dispatchLayerState(layer)
                    updateAfterHistoryEvent(historyItem.previousItem as? BaseStyleHistoryItem ?: historyItem, parentItem, layer)
                }
            }
            return
        }

        // Global layers: the copy on every page is undone, and pages other than the current one
        // are redrawn.
        for ((pageFragment, pageLayer) in globalLayers) {
            undoCommonHistory(pageLayer, historyItem, parentItem)
            if (pageFragment.styleLayout != styleLayout) {
                pageFragment.styleLayout?.invalidate()
                pageFragment.setPostInvalidate()
            }
        }
    }

    /**
     * Undoes a layer order change. When the pair holds two different items, two layers swapped
     * places and each takes the index of its own nested item. When both are the same item, a
     * single layer moved, and the layers between its two indexes are shifted back.
     */
    private fun applyHistoryLayerOrder(item: Pair<BaseStyleHistoryItem, BaseStyleHistoryItem>) {
        val layerToUndo = styleLayout.touchableLayers.find { it.style.uuid == item.first.previousItem?.uuid }

        if (item.first != item.second) {

            val layerToRedo = styleLayout.touchableLayers.find { it.style.uuid == item.second.previousItem?.uuid }
            layerToUndo?.let { undoLayer ->
                layerToRedo?.let { redoLayer ->
                    undoLayer.setIndex((item.first.previousItem as BaseStyleHistoryItem).styleItem.layerIndex)
                    redoLayer.setIndex((item.second.previousItem as BaseStyleHistoryItem).styleItem.layerIndex)
                    styleLayout.reorderLayers()
                }
            }
        } else layerToUndo?.let { undoLayer ->
            val fromIndexRaw = item.first.styleItem.layerIndex
            val toIndexRaw = (item.first.previousItem as BaseStyleHistoryItem).styleItem.layerIndex

            // The lookups finish before any index changes, because mapNotNull builds its whole
            // list first. Undoing a move from 2 to 5: layers 2, 3 and 4 become 3, 4 and 5, and the
            // moved layer takes 2. Undoing a move from 5 to 2: layers 3 to 5 become 2 to 4.
            if (fromIndexRaw > toIndexRaw) {
                (toIndexRaw until fromIndexRaw).mapNotNull {
                    it to styleLayout.layers.find { layer ->
                        layer.style.layerIndex == it
                    }
                }.forEach { it.second?.setIndex(it.first + 1) }
                undoLayer.setIndex(toIndexRaw)
            } else {
                ((fromIndexRaw + 1)..toIndexRaw).mapNotNull {
                    it to styleLayout.layers.find { layer ->
                        layer.style.layerIndex == it
                    }
                }.forEach { it.second?.setIndex(it.first - 1) }
                undoLayer.setIndex(toIndexRaw)
            }

            styleLayout.reorderLayers()
        }

        styleLayout.updateLayerControls(styleLayout.selected)
        styleLayout.invalidate()
    }

    private var styleListener: StyleListener? = null

    private var isSaveRequested = false

    private var needToRestore = false

    private var isInited = false

    private var needsToSave = false

    private var lastLayerId: UUID? = null

    private var shouldRestoreSelection = false

    var currentPageIndex = 0

    private var lastClickTime = 0L

    private var lastPageIndex = 0

    private var needToFadeIn = false

    private val fillOptionsHeight get() = gridItemSize

    /** Renders the given layer alone into a page that is as wide as the screen. */
    private fun renderLayer(layer: StyleLayer<*, *>, callback: ExportListener) {
        // For a 0.8 page on a 1080 px wide screen the render is 1080×1350; a square page is
        // rendered as tall as it is wide.
        val ratio = styleLayout.measuredWidth.toFloat() / styleLayout.measuredHeight
        val widthPixels = activity.resources.displayMetrics.widthPixels
        val height = if (ratio == 1.0f) widthPixels else (widthPixels / ratio).toInt()
        val pages = ArrayList<AnimationLayer>()
        val items = ArrayList<StyleBase>()
        val data = layer.getCookie()
        if (data != null) {
            items.add(data)
        }
        pages.add(AnimationLayer(items))
        PosterBuilder(pages, widthPixels, height, callback, true, useFfmpeg = false).start()
    }

    /**
     * Decides the remove item. It shows for any filled layer except a background, and for a text
     * layer only when it holds text.
     */
    private fun isLayerFilled(layer: StyleLayer<*, *>?, isEmptyLayer: Boolean): Boolean {
        if (layer != null) {
            val isText = layer is StyleTextLayer
            if (!isText && !isEmptyLayer && layer !is BackgroundLayer
                || isText && (layer as StyleTextLayer<*>).style.text.length > 0
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Undo of a ratio change: the ratio and save size stored in the nested before item are
     * applied.
     */
    private fun applyRatioHistory(item: BaseStyleHistoryItem) {
        val ratio = (item.previousItem as RatioHistoryItem).ratio
        onRatioChange(ratio, false, saveParams = (item.previousItem as RatioHistoryItem).saveParams)
        styleLayout.invalidate()
    }

    /**
     * Scales every created page to size. Pages whose fragment does not exist are skipped.
     */
    private fun scalePages(size: Pair<Int, Int>, animDuration: Long = 400L) {
        if (viewPager.adapter != null) {
            getPagerAdapter()?.let { adapter ->
                val itemCount = adapter.itemCount
                for (i in 0 until itemCount) {
                    adapter.getFragmentAt(i)?.scaleToSize(size.first, size.second, animDuration)
                }
            }
        }
    }

    /**
     * The preview is shown at once, while the page layout is hidden in a launched coroutine, so
     * that change happens after the current call returns.
     */
    fun showPreviewLayout() {
        previewLayout.visibility = View.VISIBLE
        if (hasStyleLayout()) {
            activity.lifecycleScope.launch {
                styleLayout.visibility = View.GONE
            }
        }
    }

    /**
     * Undo of a remove, or redo of an add. Free and masked photos are rebuilt asynchronously
     * through addPhotoLayerWithProgress. Other layers are created from the item at once, take its
     * state, and are reselected when the item was selected and the layer is not locked.
     */
    private fun restoreLayer(item: BaseStyleHistoryItem) {
        if (item.styleItem is StyleFile) {
            if ((item.styleItem as StyleFile).type == FileType.FREE_PHOTO) {
                addPhotoLayerWithProgress(item)
                activity.invalidateOptionsMenu()
                styleLayout.invalidate()
                return
            }
            if ((item.styleItem as StyleFile).type == FileType.MASKED_PHOTO) {
                addPhotoLayerWithProgress(item)
                activity.invalidateOptionsMenu()
                styleLayout.invalidate()
                return
            }
        }
        val layer = styleLayout.createLayer(item.styleItem, fromHistoryChanging = true)
        layer?.applyHistory(item)
        if (item.isSelected && layer != null && !layer.isLocked) {
            styleLayout.setSelected(layer)
        }
        activity.invalidateOptionsMenu()
        styleLayout.invalidate()
    }

    /**
     * Save writes the custom style but keeps the editor open, since
     * createOrUpdateCustomStyle(false) ends in onCustomStyleSaved(false). Discard marks the
     * changes saved and leaves.
     */
    private fun showSaveChangesDialog() {
        SimpleDialog.newBuilder()
            .setTitle(R.string.save)
            .setMessage(R.string.alert_save_changes)
            .setPositiveTextId(R.string.save)
            .setNegativeTextId(R.string.discard)
            .build()
            .setButtonsListener(object : SimpleDialog.ButtonsListener() {
                override fun onPositive() {
                    createOrUpdateCustomStyle(false)
                }

                override fun onNegative() {
                    areChangesSaved = true
                    finishAfterTransition()
                }
            })
            .show(activity)
    }

    /**
     * Bound to the dots button of a text list: it turns the highlights on or off as one
     * before/after history step. toggleShadow handles underlines and toggleBorder the border in
     * the same way.
     */
    private fun toggleBackground(draw: Boolean) {
        val layer = styleLayout.selected as? TextListLayer ?: return
        pushHistoryItem(layer.createHistoryItem("COMMON"))
        layer.controllerView.setShowHighlights(draw)
        layer.controllerView.invalidate()
        pushSyncHistoryItem(layer.createHistoryItem("COMMON"))
    }

    /**
     * Checks for the external photo editor under either of its two package names.
     */
    private fun isPhotoStudioInstalled(): Boolean {
        return App.isAppInstalled(activity, "com.ixlevia.photostudio") ||
            App.isAppInstalled(activity, "com.ixlevia.photostudio_pro")
    }

    /**
     * Undo of a FILTER change. The stored adjustments are reapplied with forced set. For the
     * selected layer, the photo view model gets the uuid, path, simple style id and adjustments;
     * an empty file name gives an empty path.
     */
    private fun applyPhotoHistory(item: BaseStyleHistoryItem) {
        if (item is PhotoHistoryItem) {
            val layer = findLayerByUuid(item.styleItem.uuid)
            applyPhotoCookie(item.cookie, layer as? PhotoLayer)
            if (layer == styleLayout.selected) {
                val model = layerPhotoViewModel
                if (model != null) {
                    val uuid = item.styleItem.uuid
                    val path = PhotoPath.create(
                        if (item.cookie.name.isEmpty()) "" else item.cookie.path + item.cookie.name,
                        item.cookie.uri
                    )
                    model.setLayer(uuid, path, item.cookie.simpleStyleId, item.cookie.photoAdjustments)
                }
            }
        }
    }

    /**
     * Opens the shape opacity slider at a percentage, so 0.35 opens at 35. The before item pushed
     * here is either recorded by the slider's apply button or restored by its remove button in
     * onViewClick.
     */
    private fun openShapeSeekbar() {
        val layer = styleLayout.selected as? ShapeLayer ?: return
        setMenuEnabled2(false)
        pushHistoryItem(layer.createHistoryItem("COMMON"))
        activity.supportFragmentManager.beginTransaction()
            .replace(
                R.id.fragment_layout,
                SeekbarFragment.newInstance((layer.shapeComponent.opacity * 100).toInt(), true),
                "SeekbarFragment"
            )
            .addToBackStack("SeekbarFragment")
            .commitAllowingStateLoss()
        updatePageSize(optionsHeightMinCompact)
    }

    /**
     * Adds a fill layer in the last fill colour, which updateSelectedLayerOptions stores as a hex
     * string. The stored value defaults to an empty string.
     */
    private fun applyLastFillColor() {
        pendingJob?.onFabClosed()
        if (hasStyleLayout()) {
            val color = StudioLib.getRemoteConfig().getString("LAST_SELECTED_FILL_COLOR", "")
            styleLayout.addFillLayer(viewPager.currentItem, color!!)
        }
    }

    private fun toggleBorder(draw: Boolean) {
        val layer = styleLayout.selected as? TextListLayer ?: return
        pushHistoryItem(layer.createHistoryItem("COMMON"))
        layer.controllerView.setShowBorder(draw)
        layer.controllerView.invalidate()
        pushSyncHistoryItem(layer.createHistoryItem("COMMON"))
    }

    /**
     * True only when a page layout exists and a GIF or SVG sticker is selected.
     */
    private fun isStickerSelected(): Boolean {
        if (hasStyleLayout()) {
            val selected = styleLayout.selected
            return selected is StyleGifLayer || selected is SvgLayerElement
        }
        return false
    }

    /**
     * Undo of an add, or redo of a remove. The item's component is passed to selectLayer, then the
     * selection is cleared and the menu and page are redrawn.
     */
    private fun deleteLayer(item: BaseStyleHistoryItem) {
        styleLayout.selectLayer(item.styleItem)
        styleLayout.setSelected(null)
        activity.invalidateOptionsMenu()
        styleLayout.invalidate()
    }

    /**
     * Opens the shape colour or border panel. It replaces only a panel that is already open, after
     * pushing the before state.
     */
    private fun openShapeFill(valueType: ValueType) {
        val layer = styleLayout.selected as? ShapeLayer
        if (layer != null) {
            val component = layer.shapeComponent
            pendingJob?.onFabClosed()
            updatePageSize(fillOptionsHeight, withCalculate = true)
            setMenuEnabled2(false)
            if (activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) != null) {
                pushHistoryItem(layer.createHistoryItem("COMMON"))
                activity.supportFragmentManager.beginTransaction()
                    .replace(
                        R.id.fragment_layout,
                        FillFragment.newInstance(component, valueType, getStyle().colors),
                        "FillFragment"
                    )
                    .addToBackStack("FillFragment")
                    .commitAllowingStateLoss()
            }
        }
    }

    private fun toggleShadow(draw: Boolean) {
        val layer = styleLayout.selected as? TextListLayer ?: return
        pushHistoryItem(layer.createHistoryItem("COMMON"))
        layer.controllerView.setShowUnderlines(draw)
        layer.controllerView.invalidate()
        pushSyncHistoryItem(layer.createHistoryItem("COMMON"))
    }

    private val isCurrentPackPremium: Boolean
        get() = false

    /**
     * Brings layer back to a stored state. onHistoryUndoReplace, applyHistoryItem and
     * undoCommonHistory call it, either at once or 500 ms later.
     */
    private fun replaceLayer(
        layer: StyleLayer<*, *>,
        itemFirst: BaseStyleHistoryItem,
        itemSecond: BaseStyleHistoryItem
    ) {
        styleLayout.stopVideoPlayback()
        styleLayout.updateStylePageIfNeeded(layer)
        // A REPLACE paired with RATIO is applied ratio-first. The layer is restored only in the
        // callback after setRatio finishes. Otherwise the layer is restored at once, and
        // updateAfterHistoryEvent waits for the next layout pass.
        if (itemFirst.event == "REPLACE" && itemSecond.event == "RATIO") {
            val ratio = (itemSecond.previousItem as RatioHistoryItem).ratio
            val params = (itemSecond.previousItem as RatioHistoryItem).saveParams
            // The nested before item carries the photo state to apply; a REPLACE item without one
            // is applied itself.
            val historyItem = if (itemFirst.previousItem == null) {
                itemFirst
            } else {
                itemFirst.previousItem as? BaseStyleHistoryItem
            }
            onRatioChange(ratio, false, historyItem, params) {
                updateAfterHistoryEvent(itemFirst, itemSecond, layer)
            }
        } else {
            layer.applyHistory(itemFirst)
            styleLayout.dispatchLayerState(layer)
            styleLayout.post {
                updateAfterHistoryEvent(itemFirst, itemSecond, layer)
            }
        }
        if (layer is PhotoLayer) {
            // The photo state is kept in the nested item when there is one
            val photoItem = (itemFirst.previousItem ?: itemFirst) as PhotoHistoryItem
            galleryViewModel?.setSelectedPath(photoItem.cookie.path + photoItem.cookie.name, photoItem.cookie.uri)
        }
    }

    /**
     * Opens the shift menu once: the before state is pushed and kept as lastHistoryItem, the
     * selection frame is hidden and the panel resized. The listener records the after state when
     * the back stack count returns to its value at this call, which happens when the menu is
     * popped, and then removes itself.
     */
    private fun openShiftMenu() {
        val supportFragmentManager = activity.supportFragmentManager
        val backStackEntryCount = supportFragmentManager.backStackEntryCount
        if (supportFragmentManager.findFragmentByTag("ShiftMenuFragment") == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_layout, ShiftMenuFragment.newInstance(), "ShiftMenuFragment")
                .addToBackStack("ShiftMenuFragment")
                .commitAllowingStateLoss()
            styleLayout.selected?.let {
                val item = it.createHistoryItem("COMMON")
                pushHistoryItem(item)
                lastHistoryItem = item
            }
            styleLayout.refreshLayerSelection()
            styleLayout.selected?.isSelected = false
            pendingJob?.onFabClosed()
            setMenuEnabled2(false)
            updatePageSize(getShiftMenuHeight())
        }
        supportFragmentManager.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener {
            override fun onBackStackChanged() {
                if (supportFragmentManager.backStackEntryCount == backStackEntryCount) {
                    supportFragmentManager.removeOnBackStackChangedListener(this)
                    styleLayout.selected?.let { pushSyncHistoryItem(it.createHistoryItem("COMMON")) }
                }
            }
        })
    }

    private fun onObjectTypeResult(activity: AppCompatActivity, result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            val type: String? = result.data?.getStringExtra("objectTypeExtra")
            if (type == "List") {
                imageLauncher.launch(Intent(activity, TextListTypeChooserActivity::class.java))
            }
        }
    }

    /**
     * Grants the external editor read access to the uri and starts its edit action with the uri as
     * a string extra. A failed grant is only printed in the pro build. The result comes back with
     * request code 108.
     */
    internal fun openInPhotoStudio(uri: Uri) {
        try {
            activity.grantUriPermission("com.ixlevia.photostudio", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.grantUriPermission("com.ixlevia.photostudio_pro", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (e: SecurityException) {
            if (AppConstants.isProVersion) {
                e.printStackTrace()
            }
        }
        val intent = Intent("com.ixlevia.photostudio.action.EDIT_PHOTO")
        intent.type = "image/*"
        intent.putExtra("PS_EXTRA_FILE_PATH", uri.toString())
        activity.startActivityForResult(intent, 108)
    }

    fun handleStyleLoadError(pack: ContentItem<*>): Boolean {
        // Loading counts as failed when the pack's style could not be read or has no pages. A true
        // result means the failure was reported and the broken pack was uninstalled.
        if ((pack.content as? PackValidity)?.isValid == true && !getStyle().pages.isEmpty()) {
            return false
        }
        activity.showToast(R.string.cant_load_style)
        finishAfterTransition()
        StyleUninstaller.uninstallPack(pack)
        return true
    }

    private var jobHandler: ExportRequester? = null

    private var pendingJob: FabListener? = null

    var pendingJob2: DialogListener? = null

    private var validateCancelled = false

    private var dirty = false

    private var savedIndex: Int? = null

    private var skipRefreshHistoryRedoUndo: Boolean = false

    private var currentPosition2: Int = 0

    private var isStyleChanged = false

    private var isPageChanged = false

    /**
     * Undo of a REPLACE. An empty stored photo is applied at once, and a text list gets its stored
     * columns back directly. Any other replacement runs 500 ms later on the main thread, after the
     * panel is collapsed to baseHeight when a ratio change goes with it.
     */
    private fun onHistoryUndoReplace(pair: Pair<BaseStyleHistoryItem, BaseStyleHistoryItem>) {
        val firstItem = pair.first
        val layer = styleLayout.touchableLayers.firstOrNull { it.style.uuid == firstItem.styleItem.uuid } ?: return
        val secondItem = pair.second
        val previousItem = firstItem.previousItem ?: firstItem

        if ((layer is PhotoLayer || layer is BackgroundLayer) && previousItem is PhotoHistoryItem) {
            // A photo without name and path can't be restored, so the change is undone instead
            val cookie = previousItem.cookie
            if (cookie.name.isEmpty() && cookie.path.isEmpty()) {
                replaceLayer(layer, firstItem, secondItem)
                return
            }
        }

        if (layer is TextListLayer) {
            // For example, with drawDots set, four column cookies keep indexes 0 and 2 only. Each
            // cell keeps its text and its selection flag from either text cookie class; other
            // cookie types give unselected cells.
            val cookie = (firstItem.previousItem as TextListHistoryItem).cookie
            // Paired cookies keep only every other column
            val columns = cookie.columnCookies
                    .filterIndexed { index, _ ->
                        !cookie.drawDots || index % 2 == 0
                    }
                    .map { column ->
                        TextColumn(
                                column.textCookies.map { cell ->
                                    TextCell(cell.text, when (cell) {
                                        is TextCookie -> cell.isTextCellSelected
                                        is com.ixlevia.photostudio.data.TextCookie -> cell.isTextCellSelected
                                        else -> false
                                    })
                                }.toMutableList(), column.columnId)
                    }
            layer.setColumns(columns)
            return
        }

        pendingJob2?.onCancel()

        if (firstItem.event == "REPLACE" && secondItem.event == "RATIO") {
            updatePageSize(baseHeight, false)
        }

        activity.lifecycleScope.launch(Dispatchers.Main) {
            delay(500)
            replaceLayer(layer, firstItem, secondItem)
        }
    }

    /**
     * Shows the text options for layer. An open text or fonts panel, or no panel, first resizes by
     * line count. With no panel a new one is added, an open text panel is refreshed, and an open
     * fonts panel is popped with the text panel under it refreshed; any other panel is closed and
     * replaced.
     */
    private fun onTextLayerSelected(layer: StyleTextLayer<*>) {
        val manager = activity.supportFragmentManager
        val fragment = manager.findFragmentById(R.id.fragment_layout)
        setMenuEnabled2(true)

        if (fragment is TextOptionsFragment || fragment == null || fragment is FontsFragment) {
            adjustHeightForLineCount(layer.component.getLineCount(), layer.component.isArabic())
        }
        when (fragment) {
            null -> {
                activity
                        .supportFragmentManager
                        .beginTransaction().replace(R.id.fragment_layout, TextOptionsFragment.newInstance(layer.component, layer.reversed), "TextOptionsFragment")
                        .addToBackStack("TextOptionsFragment")
                        .commitAllowingStateLoss()
            }
            is TextOptionsFragment -> {
                fragment.updateUI(layer.component, layer.reversed)
            }
            is FontsFragment -> {
                manager.popBackStackImmediate(null, 0)
                // Refresh the text options screen that is now on top of the back stack
                val count = manager.backStackEntryCount
                // The entry's name is used as a fragment tag. This works because the panels here
                // are added with the same tag as their back stack name.
                if (count > 0) {
                    val entry = manager.getBackStackEntryAt(count - 1)
                    val name = entry.name
                    val last = manager.findFragmentByTag(name)
                    if (last is TextOptionsFragment) {
                        last.updateUI(layer.component, layer.reversed)
                    }
                }
            }
            else -> {
                activity.lifecycleScope.launch {
                    closeFragment()
                    adjustHeightForLineCount(layer.component.getLineCount(), layer.component.isArabic())
                    manager.beginTransaction().replace(R.id.fragment_layout, TextOptionsFragment.newInstance(layer.component, layer.reversed), "TextOptionsFragment").addToBackStack("TextOptionsFragment").commitAllowingStateLoss()
                }
            }
        }

        // With a pending font index, the fonts panel is reopened after the next back stack change
        // and the index is cleared.
        if (savedIndex != null) {
            manager.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener {
                override fun onBackStackChanged() {
                    manager.removeOnBackStackChangedListener(this)
                    openFontsFragment(savedIndex, false)
                    savedIndex = null
                }
            })
        }
    }

    /**
     * Opens the simple styles panel for a background, photo or fill layer, replacing only a panel
     * that is already open. The edit flags also need a video background category that holds at
     * least one AppPackage.
     */
    private fun showStyleOptions() {

        val layer = styleLayout.selected

        if (layer is BackgroundLayer || layer is PhotoLayer || layer is FillLayer) {
            pendingJob?.onFabClosed()

            updatePageSize(currentHeight, true, true, true)
            setMenuEnabled2(false)

            val manager = activity.supportFragmentManager

            val tag = "SimpleStylesCoreFragment"
            val fragment = manager.findFragmentById(R.id.fragment_layout)

            if (fragment != null) {

                val simpleFragment: SimpleStylesCoreFragment

                // Whether any package of the video backgrounds category is an AppPackage
                val uris = App.getSettings().getCategory("video_backgrounds")?.ids
                        ?.any { StudioLib.getPackageStore().getPack(it) is AppPackage } ?: false

                when (layer) {
                    is BackgroundLayer -> {
                        // Editing is allowed when the style has no save option, either the layer
                        // or the page is unlocked, and the video category check passed.
                        val asBg = !hasSaveOption && (!layer.isLocked || !styleLayout.isLocked) && uris
                        simpleFragment = SimpleStylesCoreFragment.newInstance(layer, getStyle().originalId, false, asBg, true, true, isSelectedInteractive())
                    }

                    is FillLayer -> {
                        val editMode = !hasSaveOption && (!layer.isLocked || !styleLayout.isLocked) && uris
                        simpleFragment = SimpleStylesCoreFragment.newInstance(layer, false, editMode)
                    }

                    is PhotoLayer -> {
                        var editMode = false
                        if (!hasSaveOption) {
                            val ruled = layer.style.isTouchable || !styleLayout.isLocked && !layer.isLocked
                            editMode = ruled && uris
                        }
                        simpleFragment = SimpleStylesCoreFragment.newInstance(layer, false, editMode, showAddCustomVideo = isSelectedInteractive(), showAdBanner = fragment !is PhotoOptionsFragment)
                    }

                    else -> throw IllegalArgumentException("Unsupported layer $layer")
                }

                pushHistoryItem(layer.createHistoryItem("COMMON"))

                manager.beginTransaction().replace(R.id.fragment_layout, simpleFragment, tag).addToBackStack(tag).commitAllowingStateLoss()
            }
        }
    }

    /**
     * Adds an empty page after the last one, sized like the first page. The new page id is one
     * more than the highest id, so ids 1, 2 and 5 give 6.
     */
    private fun addPage() {
        pendingJob?.onFabOpened()

        val styles = ArrayList<StylePage>()
        for (style in getStyle().pages) {
            styles.add(style.copy())
        }

        val layer = StyleFile("", "").apply {
            layerIndex = 1
        }

        val lastPage = styles.maxByOrNull { it.id }!!
        layer.pageIndex = lastPage.id + 1
        val historyItem = EmptyStyleItem(layer.pageIndex)

        val itemId = nextHistoryId()

        val styleSize = calculatePageSizeFor(styles[0])
        val newStylePage = StylePage(layer.pageIndex, null, mutableListOf(layer), null, null, styleSize.first, styleSize.second)

        // The before item REMOVE_PAGE and the after item ADD_PAGE share one history id. Undo
        // dispatches on the before item's event and removes the page again; redo dispatches on the
        // after item's event and restores it, using the index stored in the after item.
        pushHistoryItem(PageHistoryItem("REMOVE_PAGE", itemId, historyItem, newStylePage, styles.size))

        getStyle().pages = getStyle().pages + newStylePage

        val refreshedStyles = ArrayList<StylePage>()
        for (page in getStyle().pages) {
            refreshedStyles.add(page.copy())
        }
        viewPager.offscreenPageLimit = refreshedStyles.size

        getPagerAdapter()?.apply {
            val index = itemCount
            val pageArguments = StylePageFragment.createArguments(itemId, styleId, newStylePage, styleSize.first, styleSize.second, false, originalId = getStyle().originalId)
            insertFragmentArgs(index, pageArguments)
        }

        viewPager.setCurrentItem(refreshedStyles.size - 1, false)

        pushSyncHistoryItem(PageHistoryItem("ADD_PAGE", itemId, historyItem, newStylePage, refreshedStyles.size - 1))

        closeFragment()
        updatePageSize(0)
    }

    /**
     * Sends a background to the external editor. A texture that exists as a file is opened
     * directly; anything else is rendered first and shared through the media store.
     */
    private fun editLayer(layer: BackgroundLayer) {
        val textureId = layer.getCookie().textureId
        // Textures that exist as files are opened directly, others are exported first
        if (textureId != -1 && !TextureRepository.isRemoteId(textureId) && (!TextureRepository.isProvided(textureId) || TextureRepository.isUserTextureId(textureId) || TextureRepository.isCustomId(textureId))) {
            val textureUri = getTextureUri(textureId) ?: return
            if (!isPhotoStudioInstalled()) {
                showInstallDialog()
                return
            }

            openInPhotoStudio(textureUri)
        } else {
            if (!isPhotoStudioInstalled()) {
                showInstallDialog()
                return
            }
            pendingJob2?.onCancel()

            // The render is shared as a media uri, kept in imageUri for later deletion, and opened
            // for editing. A render error confirms the dialog listener and shows a toast on the UI
            // thread.
            renderLayer(layer, object : ExportListener {
                override fun onPhotosExported(pathList: List<PhotoPath>) {
                    pendingJob2?.onConfirm()
                    if (pathList.isNotEmpty()) {
                        val uri = ContentUriUtils.getOrInsertMediaUri(activity, pathList[0].getPath(), true)
                        uri?.also {
                            imageUri = it
                            openInPhotoStudio(it)
                        }
                    }
                }

                override fun onExportError(ex: Throwable, commandLog: String?, useFfmpeg: Boolean) {
                    Logger.d("Can't save style: $ex")
                    activity.runOnUiThread {
                        pendingJob2?.onConfirm()
                        activity.showToast("Can't edit")
                    }
                }

            })
        }
    }

    private var flagR = false

    private var flagT = false

    private var flagV = false

    private var fontsHeight: Int = 0

    private var hasOldHistoryToLoad = false

    /**
     * Loads the preview image from getShareUrl into stylePreviewView. PreviewApplier runs just
     * before the view's next draw. An empty style whose parent pack is not downloaded keeps its
     * preview transparent, and without saved state the preview layout is shown first.
     */
    private fun loadPackPreview(pack: ContentItem<*>, hasSavedState: Boolean) {
        pendingJob2?.onCancel()
        val parentStyleId = StudioLib.getRemoteConfig().getInt("NEW_STYLE_PARENT_STYLE")
        if (!hasSavedState) {
            showPreviewLayout()
        }
        val imageUrl = getShareUrl()
        stylePreviewView.loadImageWithCallback(
            imageUrl,
            R.drawable.ic_placeholder_editor,
            !customWatermarkStyle,
            PosterPackManager.isBizStyleId(pack.packId),
            if (customWatermarkStyle) activity.resources.displayMetrics.widthPixels
            else -1,
        ) { resource ->
            if (isEmptyStyle && !PackDownloadFacade.getInstance().isPackDownloaded(parentStyleId)) {
                stylePreviewView.setAlpha(0.0f)
            }
            val view = stylePreviewView
            OneShotPreDrawListener.add(
                view,
                PreviewApplier(view, this, resource, parentStyleId, pack, hasSavedState),
            )
            stylePreviewView.invalidate()
        }
    }

    /**
     * Posts the resize-and-restore step so it runs after the current frame.
     */
    private fun postHistoryItemWithResize(
        item: BaseStyleHistoryItem,
        secondItem: BaseStyleHistoryItem?,
        layer: StyleLayer<*, *>?,
    ) {
        post { applyHistoryItemWithResize(item, secondItem, layer) }
    }

    private fun applyHistoryItemWithResize(
        item: BaseStyleHistoryItem,
        secondItem: BaseStyleHistoryItem?,
        layer: StyleLayer<*, *>?,
    ) {
        updatePageSize(currentHeight, withCalculate = true)
        updateAfterHistoryEvent(item.previousItem as? BaseStyleHistoryItem ?: item, secondItem ?: return, layer ?: return)
    }

    private fun applyRelatedHistoryItem(
        item: BaseStyleHistoryItem,
        secondItem: BaseStyleHistoryItem?,
        layer: StyleLayer<*, *>?,
    ) {
        updateAfterHistoryEvent(item.previousItem as? BaseStyleHistoryItem ?: item, secondItem ?: return, layer ?: return)
    }

    private fun addPhotoLayerWithProgress(item: BaseStyleHistoryItem) {
        pendingJob2?.onCancel()
        activity.lifecycleScope.launch {
            addPhotoLayerWithProgress(item, this@StyleController)
        }
    }

    private fun showBackgroundColorFill() {
        val selectedLayer: StyleLayer<*, *>? = styleLayout.selected
        if (selectedLayer is StyleTextLayer) {
            val selectedComponent = selectedLayer.textComponent
            pushHistoryItem(selectedLayer.createHistoryItem("COMMON"))
            pendingJob?.onFabCloseChanged()
            updatePageSize(gridItemSize, withCalculate = true)
            setMenuEnabled2(false)

            if (activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) == null) return
            activity.supportFragmentManager.beginTransaction()
                .replace(
                    R.id.fragment_layout,
                    FillFragment.newInstance(selectedComponent, ValueType.BACKGROUND_COLOR),
                    "FillFragment",
                )
                .addToBackStack("FillFragment")
                .commitAllowingStateLoss()
        }
    }

    /**
     * Waits for a page layout when none is selected yet, then adds the shape through the
     * suspending helper.
     */
    private fun addShape(type: ShapeType = ShapeType.RECTANGLE) {
        activity.lifecycleScope.launch {
            pendingJob?.onFabDismissed()
            if (!hasStyleLayout()) {
                viewPager.awaitPageSelected()
            }
            activity.lifecycleScope.launch { addShape(this@StyleController, type) }
        }
    }

    /**
     * Sends a photo layer to the external editor; a photo without uri is shared through the app's
     * FileProvider. Photos taken from a simple style are copied on the IO dispatcher instead of
     * being opened directly.
     */
    private fun editLayerBaseSimpleStylePhoto(layer: SizedLayer<*, *>) {
        val photo = layer.style as StyleFile
        val photoUri: Uri? = if (photo.uri.isEmpty()) {
            PSFileProvider.getUriForFile(
                activity,
                "com.ixlevia.posters.provider",
                File(photo.path + photo.name),
            )
        } else Uri.parse(photo.uri)
        if (photoUri == null) {
            return
        }
        if (!isPhotoStudioInstalled()) {
            showInstallDialog()
            return
        }
        if (photo.simpleStyleId != 0) {
            pendingJob2?.onCancel()
            // The photo is prepared on a background thread before it is edited
            activity.lifecycleScope.launch {
                withContext(Dispatchers.IO) {
                    copyLayerPhoto(photoUri, layer)
                }
            }
            return
        }
        openInPhotoStudio(photoUri)
    }

    fun updatePhotoLayer() {
        val photoLayer = styleLayout.getPhotoLayer()
        styleLayout.selectLayer(photoLayer, false, true)
    }

    /**
     * Text list counterpart of onTextLayerSelected, sized by whether the list has two columns.
     * navigationHeight is noted for updateLayoutHeight.
     */
    private fun showTextListOptions(layer: TextListLayer) {
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        setMenuEnabled2(true)
        if (fragment == null || fragment is TextListOptionsFragment || fragment is FontsFragment) {
            adjustHeightForFonts(layer.controllerView.isTwoColumns())
        }
        navigationHeight = fragmentLayout.layoutParams.height
        if (fragment == null) {
            activity.supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_layout, TextListOptionsFragment.newInstance(layer.controllerView), "TextListOptionsFragment")
                .addToBackStack("TextListOptionsFragment")
                .commitAllowingStateLoss()
        } else if (fragment is TextListOptionsFragment) {
            fragment.updateUI(layer.controllerView)
        } else if (fragment is FontsFragment) {
            activity.supportFragmentManager.popBackStackImmediate(null, 0)
            val count = activity.supportFragmentManager.backStackEntryCount
            if (count > 0) {
                val fragmentEntry = activity.supportFragmentManager.getBackStackEntryAt(count - 1)
                val f = activity.supportFragmentManager.findFragmentByTag(fragmentEntry.name)
                if (f is TextListOptionsFragment) {
                    f.updateUI(layer.controllerView)
                }
            }
        } else {
            closeFragment()
            adjustHeightForFonts(layer.controllerView.isTwoColumns())
            activity.supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_layout, TextListOptionsFragment.newInstance(layer.controllerView), "TextListOptionsFragment")
                .addToBackStack("TextListOptionsFragment")
                .commitAllowingStateLoss()
        }

        if (fontsPage != null) {
            activity.supportFragmentManager.addOnBackStackChangedListener(
                object : FragmentManager.OnBackStackChangedListener {
                    override fun onBackStackChanged() {
                        activity.supportFragmentManager.removeOnBackStackChangedListener(this)
                        openFontsFragment(fontsPage, false)
                        fontsPage = null
                    }
                },
            )
        }
    }

    /**
     * Opens the text border colour panel. The before state is pushed only when a panel is already
     * open to replace.
     */
    private fun showTextBorderFill() {
        val selectedLayer: StyleLayer<*, *>? = styleLayout.selected
        if (selectedLayer is StyleTextLayer) {
            val selectedComponent = selectedLayer.textComponent
            pendingJob?.onFabCloseChanged()
            updatePageSize(gridItemSize, withCalculate = true)
            setMenuEnabled2(false)

            if (activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) == null) return
            pushHistoryItem(selectedLayer.createHistoryItem("COMMON"))

            activity.supportFragmentManager.beginTransaction()
                .replace(
                    R.id.fragment_layout,
                    FillFragment.newInstance(selectedComponent, ValueType.TEXT_BORDER, getStyle().colors),
                    "FillFragment",
                )
                .addToBackStack("FillFragment")
                .commitAllowingStateLoss()
        }
    }

    /**
     * Ids for new pages and page history items.
     */
    private fun nextHistoryId() = idCounter.getAndIncrement()

    /**
     * Opens the text colour panel for valueType. A call without arguments resolves to the
     * parameterless showFillOptions for fill layers, so text callers pass the type explicitly.
     */
    private fun showFillOptions(valueType: ValueType = ValueType.FILL) {
        val selectedLayer: StyleLayer<*, *>? = styleLayout.selected
        if (selectedLayer is StyleTextLayer) {
            val selectedComponent = selectedLayer.textComponent
            pendingJob?.onFabCloseChanged()
            updatePageSize(gridItemSize, withCalculate = true)
            setMenuEnabled2(false)

            if (activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) == null) return
            pushHistoryItem(selectedLayer.createHistoryItem("COMMON"))

            activity.supportFragmentManager.beginTransaction()
                .replace(
                    R.id.fragment_layout, FillFragment.newInstance(
                        selectedComponent,
                        valueType,
                        getStyle().colors,
                    ), "FillFragment",
                )
                .addToBackStack("FillFragment")
                .commitAllowingStateLoss()
        }
    }

    /**
     * A result flagged updateSelectedLayer changes an existing list. Any other OK result adds a
     * new list from the columns and type in the extras, with DEFAULT when the type is missing.
     */
    private fun onTextListActivityResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            val intent = result.data
            if (intent != null && intent.getBooleanExtra("updateSelectedLayer", false)) {
                updateTextListFromResult(result.data!!)
                return
            }
            val text = result.data?.getSerializableExtra("textListExtra") as? ArrayList<TextColumn>
            val type = result.data?.getSerializableExtra("textListTypeExtra") as? TextListType
            addTextListObject(text?.toList(), type ?: TextListType.DEFAULT)
        }
    }

    /**
     * A video background brings its page up to date first. The panel is swapped only when a
     * different panel is shown.
     */
    private fun showBackgroundOptions(layer: BackgroundLayer) {
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)

        if (layer.isVideo) {
            styleLayout.updateStylePageIfNeeded(layer)
        }

        if (fragment !is BackgroundOptionsFragment) {
            closeFragment()

            activity.supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_layout, BackgroundOptionsFragment(), "BackgroundOptionsFragment")
                .addToBackStack("BackgroundOptionsFragment")
                .commitAllowingStateLoss()

            updatePageSize(baseHeight)
        }
    }

    /**
     * Sets the options panel height and animates the pages around it. height goes to currentHeight
     * unless it equals currentPosition. With withCalculate, calculateStylePageOffset may grow the
     * panel to fill the space below the page.
     */
    internal fun updatePageSize(
        height: Int = baseOffset2,
        animate: Boolean = true,
        updatePageSize: Boolean = true,
        withCalculate: Boolean = false,
        animationEndListener: (() -> Unit)? = null,
    ) {
        isLayoutReady = withCalculate
        if (height != currentPosition) {
            currentHeight = height
        }
        // update start point
        currentPosition2 = fragmentLayout.height

        if (updatePageSize) {
            // The one-shot listener resets the page layout's state after the next layout of the
            // panel. Passing updatePageSize = false skips that reset.
            fragmentLayout.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View?,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int,
                ) {
                    fragmentLayout.removeOnLayoutChangeListener(this)
                    if (hasStyleLayout()) styleLayout.onStateReset()
                }
            })
        }
        // The new height takes effect at the next layout pass, so the delayed transition begun
        // below still captures the old bounds as its start.
        fragmentLayout.layoutParams.height =
            if (withCalculate) calculateStylePageOffset(height) else height
        pendingJob?.onFabOpened()

        // Before the pager has an adapter, a style config and pages, only the height is set,
        // without a transition or a pin update.
        if (viewPager.adapter == null || defaultStyleConfig == null) return
        if (viewPager.adapter == null || defaultStyleConfig == null || getStyle().pages.isEmpty()) return

        if (animate) {
            // Each call with a listener adds one more TransitionEndCallback to the shared
            // transition set.
            if (animationEndListener != null) {
                transitionSet.addListener(TransitionEndCallback(animationEndListener))
            }

            TransitionManager.beginDelayedTransition(rootLayout, transitionSet)
        }

        // The FAB is pinned only for panels taller than baseOffset2 that are not the text, text
        // list or other styles panel.
        pendingJob?.onFabPinChanged(
            fragmentLayout.layoutParams.height > baseOffset2 &&
                styleLayout.selected !is StyleTextLayer &&
                styleLayout.selected !is TextListLayer &&
                fragmentLayout.layoutParams.height != currentLayerIndex,
        )
    }

    /**
     * Links the recorded item to the pending before item, so undo can reach the state to restore
     * through previousItem.
     */
    private fun recordHistoryItem(item: BaseHistoryItem) {
        item.previousItem = lastHistoryItem
        historyManager.addItem(item)
    }

    /**
     * Records the layer's state unless it equals the pending before item, so repeated progress
     * events with no change add nothing.
     */
    private fun recordLayerHistory(
        layer: StyleLayer<*, *>,
        eventType: String = "COMMON",
        distinctUntilChanged: Boolean = true
    ) {
        val item = layer.createHistoryItem(eventType)
        if (distinctUntilChanged && item == lastHistoryItem) return
        recordHistoryItem(item)
    }

    /**
     * A width or height of 0 means the drawable's own size. The preview view is fitted into the
     * pager's drawing rect at the drawable's ratio; a 1000×500 drawable gives a ratio of 2.0.
     */
    fun applyDrawableSize(drawable: Drawable, width: Int = 0, height: Int = 0) {
        val effectiveWidth = if (width == 0) drawable.intrinsicWidth else width
        val effectiveHeight = if (height == 0) drawable.intrinsicHeight else height
        val rect = Rect()
        viewPager.getDrawingRect(rect)
        val size = calculatePageSize(effectiveWidth.toFloat() / effectiveHeight, rect.width(), rect.height())
        stylePreviewView.layoutParams.let {
            it.width = size.first
            it.height = size.second
        }
    }

    private fun getShiftMenuHeight(): Int = activity.resources.getDimensionPixelSize(R.dimen.shift_menu_default_height)

    private fun getPageSizeOnScreen(): Pair<Int, Int> {
        return calculatePageSize(styleLayout.stylePageWidth.toFloat() / styleLayout.stylePageHeight, viewPager.width, viewPager.height)
    }

    /**
     * Turns the layout change animations of the panel container and the root layout on or off.
     * Turning them on keeps any LayoutTransition already set.
     */
    private fun setLayoutAnimated(animated: Boolean) {
        if (animated) {
            if (fragmentLayout.layoutTransition == null) {
                fragmentLayout.layoutTransition = LayoutTransition()
            }
            if (rootLayout.layoutTransition == null) {
                rootLayout.layoutTransition = LayoutTransition()
            }
        } else {
            fragmentLayout.layoutTransition = null
            rootLayout.layoutTransition = null
        }
    }

    /**
     * Sets the undo, redo and resize item flags together, then rebuilds the menu.
     */
    private fun setMenuEnabled2(isVisible: Boolean) {
        isEditing = isVisible
        isTouchEnabled = isVisible
        isHistoryEnabled = isVisible
        activity.invalidateOptionsMenu()
    }

    /**
     * The first set value wins, in this order: colour, texture, simple style, gradient. A cookie
     * with colour -1 and texture 12 selects texture 12; with every field at its default, nothing
     * is selected.
     */
    private fun applyBackgroundHistory(historyItem: BackgroundHistoryItem) {
        val state = historyItem.cookie
        when {
            state.color != -1 -> {
                backgroundApplier.selectColor(state.color)
            }
            state.textureId != -1 -> {
                backgroundApplier.selectTexture(state.textureId)
            }
            state.simpleStyleId != 0 -> {
                backgroundApplier.selectSimpleStyle(state.simpleStyleId)
            }
            state.gradientId != -1 -> {
                backgroundApplier.selectGradient(state.gradientId)
            }
        }
    }

    private var isLayoutReady2 = false

    /**
     * Opens the sticker picker on the last used tab, with request code 106. The last sticker id
     * and the tab come from remote config, with defaults -1 and 700.
     */
    private fun launchStickerPicker(stickersPackId: Int?) {
        val lastStickerId = StudioLib.getRemoteConfig().getInt("LAST_STICKER_ID", -1)
        val lastPackId = StickersStore.getInstance().getPackIdForSticker(lastStickerId)
        val tab = StudioLib.getRemoteConfig().getInt("LAST_STICKERS_TAB", 700)

        val intent = Intent(activity, StickersSwipeyTabsActivity::class.java).apply {
            putExtra("command", 41)
            putExtra("SHOW_MY_STICKERS", false)
            putExtra("SHOW_TAGS", false)
            putExtra("tab", tab)
            putExtra("KEY_LAST_STICKER_ID", lastStickerId)
        }

        // A requested pack wins; otherwise reopen the pack of the last used sticker
        intent.putExtra("packId", stickersPackId ?: if (lastPackId > 0) lastPackId else -1)
        activity.startActivityForResult(intent, 106)
    }

    /**
     * Bound to the bottom bar's cross button: it empties the text being typed.
     */
    private fun clearTextField() {
        val layer = styleLayout.selected
        if (layer is StyleTextLayer || layer is WatermarkLayer) {
            editText?.setText("")
        }
    }

    /**
     * Builds the working style as a deep copy of the default pack's style, so edits leave the
     * pack's own object unchanged. SAVE_PARAMS from the intent overrides the first page's size and
     * the save size.
     */
    private fun loadStyle(activity: AppCompatActivity): Style {
        val style = (defaultStyleConfig!!.content as Style).deepCopy()

        val photobookCategory = App.getSettings().getCategory("photobook")

        val isPhotobookStyle = photobookCategory != null && photobookCategory.hasId(defaultStyleConfig!!.id)

        // Styles that carry files, and photobook styles, get the save option and a rebuilt menu.
        if (!style.files.isNullOrEmpty() || isPhotobookStyle) {
            hasSaveOption = true
            activity.invalidateOptionsMenu()
        } else {
            hasSaveOption = false
        }
        // read parcelable from intent
        val params = activity.intent.getParcelableExtra<SaveParams>("SAVE_PARAMS")

        if (params != null) {
            style.pages[0].width = params.width
            style.pages[0].height = params.height
            style.saveParams = SaveParams(params.width, params.height, params.dimensionId)
        }

        alignEnabled = App.getSettings().findStyle(styleId) != null

        return style
    }

    private val bottomBar: BottomBar
        get() = bottomBarLazy.value!!

    /**
     * Hiding uses GONE, so the bar takes no space.
     */
    private var bottomBarVisible: Boolean
        get() = bottomBar.visibility == View.VISIBLE
        set(value) {
            bottomBar.visibility = if (value) View.VISIBLE else View.GONE
        }

    private fun notifyShowHelp(showHelp: Boolean) {
        activity.let {
            if (it is StylePageLayout.HelpListener) {
                it.showHelpIfNeeded(showHelp)
            }
        }
    }

    /**
     * With a single page the navigation is left as updateNavigationVisibility set it.
     */
    private fun setNavigationVisible(isVisible: Boolean) {
        val count = getPagerAdapter()?.itemCount ?: 0
        if (count > 1) {
            navigationPageLayout.visibility = if (!isVisible) View.GONE else View.VISIBLE
        }
    }

    private fun refreshPageNavigation() {
        updateNavigationVisibility()
    }

    private fun getPreviousPageView(activity: AppCompatActivity) = activity.findViewById<View>(R.id.previous_page)

    private fun setMenuItemEnabled(item: MenuItem, enabled: Boolean) {
        item.icon?.alpha = if(enabled) 255 else 100
        item.isEnabled = enabled
    }

    private fun findLayerByUuid(uuid: UUID?): StyleLayer<*, *>? {
        // Returns null without a uuid or when no page layout is set yet. Otherwise returns the
        // first layer whose component has that uuid.
        if (uuid == null || !hasStyleLayout()) return null

        styleLayout.layers.forEach { layer ->
            if (layer.style.uuid == uuid) {
                return layer
            }
        }

        return null
    }

    /**
     * On back to the gallery, only text and text list layers show simple styles.
     */
    private fun isLayerEditable(layer: StyleLayer<*, *>): Boolean {
        return layer is StyleTextLayer || layer is TextListLayer
    }

    /**
     * Opens the watermark colour panel. The before state is pushed only when a panel is open to
     * replace.
     */
    private fun openWatermarkFill() {
        with(styleLayout.selected as? WatermarkLayer) {
            this?.let {
                val textRenderer = it.textLayer
                pendingJob?.onFabCloseChanged()
                updatePageSize(gridItemSize)
                setMenuEnabled2(false)

                if (activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) != null) {
                    pushHistoryItem(it.createHistoryItem("COMMON"))
                    activity.supportFragmentManager.beginTransaction()
                            .replace(R.id.fragment_layout, FillFragment.newInstance(textRenderer), "FillFragment")
                            .addToBackStack("FillFragment")
                            .commitAllowingStateLoss()
                }
            }
        }
    }

    private fun openTextListChooser() {
        pendingJob?.onFabOpened()
        imageLauncher.launch(Intent(activity, TextListTypeChooserActivity::class.java))
    }

    /**
     * Opens the watermark panel once, at baseOffset plus the configuration component size.
     */
    private fun openWatermarkOptions(watermarkLayer: WatermarkLayer) {
        val f = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        if (f !is WatermarkOptionsFragment) {
            closeFragment()

            activity.supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_layout, WatermarkOptionsFragment.newInstance(watermarkLayer), "WatermarkOptionsFragment")
                    .addToBackStack("WatermarkOptionsFragment")
                    .commitAllowingStateLoss()

            updatePageSize(baseOffset + activity.resources.getDimensionPixelSize(R.dimen.configuration_component_size))
        }
    }

    /**
     * Turns the text shadow on before its panel opens, so the shadow being edited is visible.
     */
    private fun openShadowFragment() {
        with(styleLayout.selected as? StyleTextLayer) {
            this?.let {
                val textRenderer = it.textComponent
                (textRenderer as? TextEditorComponent)?.isShadowEnabled = true
                (it.textComponent as? TextEditorComponent)?.setShadowActive(true)
                it.textComponent.invalidate()

                pendingJob?.onFabCloseChanged()
                val sizeOnScreen = getPageSizeOnScreen()

                val dimen = activity.resources.getDimensionPixelSize(R.dimen.view_pager_margin)
                val actionBarHeight = activity.resources.getDimensionPixelSize(R.dimen.action_bar_height)
                val iconSize = activity.resources.getDimensionPixelSize(R.dimen.bottom_bar_icon_size)

                // Use the space below the page when it is large enough, otherwise the minimum panel height
                val offset = if (fragmentLayout.bottom - baseOffset2 - iconSize > sizeOnScreen.second + actionBarHeight + dimen) {
                    fragmentLayout.bottom - sizeOnScreen.second - actionBarHeight - dimen
                } else {
                    iconSize + baseOffset2
                }
                updatePageSize(offset)
                setMenuEnabled2(false)

                if (activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) != null) {
                    pushHistoryItem(it.createHistoryItem("COMMON"))
                    activity.supportFragmentManager.beginTransaction()
                            .replace(R.id.fragment_layout, FillFragment.newInstance(textRenderer, ValueType.SHADOW, getStyle().colors), "FillFragment")
                            .addToBackStack("FillFragment")
                            .commitAllowingStateLoss()
                }
            }
        }
    }

    private var flagCustomStyle = false

    /**
     * Bound to the text list border button: it opens the colour panel in TEXT_BORDER mode.
     */
    private fun openFillForText() {
        with(styleLayout.selected as? TextListLayer) {
            this?.let {
                val textRenderer = it.controllerView
                pendingJob?.onFabCloseChanged()
                updatePageSize(gridItemSize)
                setMenuEnabled2(false)

                if (activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) != null) {
                    pushHistoryItem(it.createHistoryItem("COMMON"))
                    activity.supportFragmentManager.beginTransaction()
                            .replace(R.id.fragment_layout, FillFragment.newInstance(textRenderer, ValueType.TEXT_BORDER, getStyle().colors), "FillFragment")
                            .addToBackStack("FillFragment")
                            .commitAllowingStateLoss()
                }
            }
        }
    }

    /**
     * Opens the text list colour panel for valueType, FILL by default.
     */
    private fun openTextListFill(valueType: ValueType = ValueType.FILL) {
        with(styleLayout.selected as? TextListLayer) {
            this?.let {
                val textRenderer = it.controllerView
                pendingJob?.onFabCloseChanged()
                updatePageSize(gridItemSize)
                setMenuEnabled2(false)

                if (activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) != null) {
                    pushHistoryItem(it.createHistoryItem("COMMON"))
                    activity.supportFragmentManager.beginTransaction()
                            .replace(R.id.fragment_layout, FillFragment.newInstance(textRenderer, valueType, getStyle().colors), "FillFragment")
                            .addToBackStack("FillFragment")
                            .commitAllowingStateLoss()
                }
            }
        }
    }

    private fun addTextListObject(textLists: List<TextColumn>?, type: TextListType) {
        activity.lifecycleScope.launch {
            addTextListObject(textLists, this@StyleController, type)
        }
    }

    /**
     * Leaves the editor. Pending poster fonts are removed on the IO dispatcher first, RESULT_OK is
     * set when isLocked, and a style marked for removal on exit is uninstalled. The toolbar fades
     * for 200 ms while the activity finishes with its return transition.
     */
    private fun finishAfterTransition() {
        activity.lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                removePendingPosterFonts()
            }
            if (isLocked) {
                activity.setResult(Activity.RESULT_OK)
            }
            val styleToRemove = StudioLib.getRemoteConfig().getInt("CUSTOM_STYLE_TO_REMOVE_ON_EXIT_EDITOR", -1)
            if (styleToRemove == styleId) {
                pendingJob2?.onConfirm()
                StyleUninstaller.startAsync(listOf(styleId))
                pendingJob2?.onCancel()
            }
            activity.findViewById<Toolbar>(R.id.toolbar)?.animate()?.alpha(0f)?.setDuration(200)
            ActivityCompat.finishAfterTransition(activity)
        }
    }

    private var isLayoutReady3 = false

    private var areSavedSettingsApplied: Boolean = false

    private var isRatioChanged: Boolean = false

    private var packPosition: Int = 0

    private var sizeUpdateRequired: Boolean = false

    private var isPhotoRequired: Boolean = false

    /**
     * Next-page arrow; primaryView is the previous-page arrow.
     */
    private val secondaryView: View
        get() = fillLayerLazy.value!!

    private val primaryView: View
        get() = lazyHolder.value

    // Picks up the callbacks that the hosting activity implements
    private fun bindActivityListeners() {
        // Each callback is bound only when the activity implements it. The page arrows then use
        // the activity as their click listener.
        if (activity is ExportRequester) {
            jobHandler = activity as ExportRequester
        }
        if (activity is DialogListener) {
            pendingJob2 = activity as DialogListener
        }
        if (activity is View.OnClickListener) {
            secondaryView.setOnClickListener(activity as View.OnClickListener)
            primaryView.setOnClickListener(activity as View.OnClickListener)
        }
        if (activity is FabListener) {
            pendingJob = activity as FabListener
        }
        if (activity is ToggleVisibilityListener) {
            photoListener = activity as ToggleVisibilityListener
        }
        if (activity is KeySelectListener) {
            helpOverlay = activity as KeySelectListener
        }
    }

    /**
     * Cycles the text alignment NORMAL → CENTER → OPPOSITE → NORMAL as one history step, then
     * refreshes the text panel.
     */
    private fun applyTextAlignment() {
        val layer = styleLayout.selected as? StyleTextLayer ?: return
        pushHistoryItem(layer.createHistoryItem("COMMON"))
        layer.component.setAlignment(
            when (layer.component.alignment) {
                Layout.Alignment.ALIGN_NORMAL -> Layout.Alignment.ALIGN_CENTER
                Layout.Alignment.ALIGN_CENTER -> Layout.Alignment.ALIGN_OPPOSITE
                else -> Layout.Alignment.ALIGN_NORMAL
            },
            true
        )
        pushSyncHistoryItem(layer.createHistoryItem("COMMON"))
        prepareTextEditing()
    }

    /**
     * Fresh start: the flags and the pack id come from the intent, and a custom watermark always
     * shows save.
     */
    private fun readIntentExtras() {
        val intent = activity.intent
        isEmptyStyle = intent.getBooleanExtra("IS_EMPTY_STYLE", false)
        customWatermarkStyle = intent.hasExtra("SELECTED_PHOTO_PATH")
        alwaysShowSave = intent.getBooleanExtra("ALWAYS_SHOW_SAVE", false) || customWatermarkStyle
        styleId = intent.getIntExtra("PACK_ID", 0)
    }

    /**
     * Same alignment cycle for a text list, as one history step.
     */
    private fun toggleLayerAlignment() {
        val layer = styleLayout.selected as? TextListLayer ?: return
        pushHistoryItem(layer.createHistoryItem("COMMON"))
        val controllerViewInner = layer.controllerView
        controllerViewInner.setAlignment(when (controllerViewInner.getAlignment()) {
            Layout.Alignment.ALIGN_NORMAL -> Layout.Alignment.ALIGN_CENTER
            Layout.Alignment.ALIGN_CENTER -> Layout.Alignment.ALIGN_OPPOSITE
            else -> Layout.Alignment.ALIGN_NORMAL
        })
        pushSyncHistoryItem(layer.createHistoryItem("COMMON"))
        refreshMenu()
    }

    /**
     * URL of the preview image. It is the photo passed by intent; otherwise the folder path of the
     * parent pack, for an empty style whose parent is downloaded, or of the style config. The
     * language part is empty unless the registry has that language for the pack.
     */
    private fun getShareUrl(): String {
        if (activity.intent.hasExtra("SELECTED_PHOTO_PATH")) {
            val uri: Uri? = activity.intent.getParcelableExtra("SELECTED_PHOTO_PATH")
            return uri.toString()
        }

        var packToShareId = StudioLib.getRemoteConfig().getInt("NEW_STYLE_PARENT_STYLE")
        val language = LocaleHelper.resolveLocale().language
        val resolvedPack = if (!isEmptyStyle || !PackDownloadFacade.getInstance().isPackDownloaded(packToShareId)) {
            styleConfig!!
        } else {
            StudioLib.getPacksStore().getPack(packToShareId)
        }
        packToShareId = resolvedPack.packId
        val effectiveLanguage = if (App.categoryRegistry.isAvailable(packToShareId, language)) language else ""
        return StudioLib.getApiClient().getFolderPath(resolvedPack, effectiveLanguage)
    }

    /**
     * Runs after a save. Categories are reloaded for an empty style, the background's usage time
     * is stored and the preview image reloaded. When called from a leaving path, the applied packs
     * are uninstalled, typing ends and the editor closes.
     */
    private fun onCustomStyleSaved(fromSaveDialog: Boolean) {
        areChangesSaved = true
        if (isEmptyStyle) {
            activity.lifecycleScope.launch(Dispatchers.IO) {
                App.getSettings().loadCategories()
            }
        }

        if (backgroundIndex != -1) {
            App.profileStore.setUsageTime(backgroundIndex, System.currentTimeMillis())
        }

        val language = LocaleHelper.resolveLocale().language
        val effectiveLanguage = if (App.categoryRegistry.isAvailable(styleConfig!!.packId, language)) language else ""
        stylePreviewView.loadImageWithCallback((StudioLib.getApiClient().getFolderPath(styleConfig!!, effectiveLanguage)), R.drawable.ic_placeholder_editor, true, PosterPackManager.isBizStyleId(styleConfig!!.packId)) {
            stylePreviewView.setImageDrawable(it)
        }

        if (fromSaveDialog) {
            uninstallPendingPacks()
            sizeDialogShown = false
            pendingJob2?.onConfirm()

            if (!customWatermarkStyle) {
                showPreviewLayout()
            }

            finishTextEditing()
            finishAfterTransition()
        }
    }

    /**
     * Centres the selected layer with its type's method as one history step. Watermarks,
     * backgrounds, and photos without a photo delegate stay put.
     */
    private fun centerSelectedLayer() {
        val selected = styleLayout.selected
        if (selected == null || selected is WatermarkLayer || selected is BackgroundLayer) return

        if (selected is PhotoLayer && !selected.usesPhotoDelegate()) return

        pushHistoryItem(selected.createHistoryItem("COMMON"))
        when (selected) {
            is StyleTextLayer -> selected.component.alignCenter()
            is SvgLayerElement -> selected.svgView.resetTranslation()
            is PhotoLayer -> selected.resetPhotoTransform()
            is StyleGifLayer -> selected.gifComponent.reset()
            is TextListLayer -> selected.controllerView.reset()
            is ShapeLayer -> selected.shapeComponent.reset()
        }
        pushSyncHistoryItem(selected.createHistoryItem("COMMON"))
    }

    /**
     * Redo of a step on a global layer copy. It mirrors undoCommonHistory, but applies the after
     * item itself, and the empty photo check looks at the pair's second item.
     */
    private fun redoCommonHistory(layer: StyleLayer<*, *>, item: BaseStyleHistoryItem, secondItem: BaseStyleHistoryItem) {
        if (item.event == "REPLACE") {
            if (layer is PhotoLayer || layer is BackgroundLayer) {
                if (secondItem is PhotoHistoryItem && secondItem.cookie.name.isEmpty() && secondItem.cookie.path.isEmpty()) {
                    applyReplaceHistory(layer, item, secondItem)
                    return
                }
            }

            pendingJob2?.onCancel()
            if (item.event == "REPLACE" && secondItem.event == "RATIO") {
                updatePageSize(currentPosition, false)
            }

            activity.lifecycleScope.launch(Dispatchers.Main) {
                delay(500)
                applyReplaceHistory(layer, item, secondItem)
            }
        } else {
            if (layer is BackgroundLayer) {
                val backgroundItem = item as BackgroundHistoryItem
                backgroundIndex = backgroundItem.cookie.simpleStyleId
                applyBackgroundHistory(backgroundItem)
                if (backgroundItem.cookie.ratio != styleLayout.measuredWidth / styleLayout.measuredHeight.toFloat()) {
                    pendingJob2?.onCancel()
                    activity.lifecycleScope.launch(Dispatchers.Main) {
                        delay(500)
                        onRatioChange(backgroundItem.cookie.ratio, false)
                        layer.undo(backgroundItem)
                        updateAfterHistoryEvent(backgroundItem, secondItem, layer)
                    }

                    return
                }
            }

            layer.undo(item)
            updateAfterHistoryEvent(item, secondItem, layer)
        }
    }

    /**
     * Whether the gallery may offer videos for layer. Only StyleFile layers qualify, and only
     * without the save option and when they are not free photos. Then an unlocked photo qualifies
     * when it is a masked video or the page has no video layers, and a fill layer when it is
     * locked or the page has no video layers.
     */
    private fun canReplaceLayerImage(layer: StyleLayer<*, *>?): Boolean {
        if (layer == null) {
            return false
        }
        if (layer.style is StyleFile) {
            if (hasSaveOption) {
                return false
            } else if ((layer.style as? StyleFile)?.type == FileType.FREE_PHOTO) {
                return false
            }
        } else {
            return false
        }

        val type = (layer.style as StyleFile).type
        val fillLayer = layer as?  FillLayer

        val isLockedBlur = fillLayer != null && (fillLayer.isLocked || !styleLayout.hasVideoLayers())

        return ((type == FileType.MASKED_VIDEO || !styleLayout.hasVideoLayers()) && layer is PhotoLayer && !layer.isLocked) || isLockedBlur
    }

    private fun isShiftMenuShown(): Boolean {
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        return fragment?.tag == "ShiftMenuFragment"
    }

    /**
     * Returns early for a missing value or layer, or when adjustments are set, unchanged, the
     * layer has a mask and the call is not forced. Otherwise the copy is stored; with no
     * adjustments the layer is reset, else the thumbnail is reprocessed in a coroutine.
     */
    private fun onPhotoAdjustmentsChanged(
        photoAdjustments: PhotoAdjustments?,
        layer: PhotoLayer?,
        forced: Boolean
    ) {
        if (photoAdjustments == null || layer == null || photoAdjustments.hasAnyAdjustment() && !isAdjustmentsChanged(layer, photoAdjustments) && layer.hasMask() && !forced) {
            return
        }

        layer.style.photoAdjustments = photoAdjustments.copy()
        if (!photoAdjustments.hasAnyAdjustment()) {
            layer.resetAdjustments()
            styleLayout.postInvalidate()
            return
        }

        val photoBmp = layer.thumbnail ?: return
        val isBlurSeries = FilterManager.isSeriesSBlock(photoAdjustments.filterId)
        val layerWidth = layer.layerWidth
        // Flags a blur-series filter on a layer whose width is not a multiple of 180: a width of
        // 1080 is not flagged, 1000 is.
        val isSpecial = isBlurSeries && layerWidth % 180 != 0
        activity.lifecycleScope.launch {
            onPhotoAdjustmentsChanged(photoBmp, photoAdjustments, isSpecial, layer)
        }
    }

    /**
     * Opens the background colour or texture panel, pushing the before state only when a panel is
     * open to replace.
     */
    private fun openBackgroundFill(valueType: ValueType) {
        val layer = styleLayout.selected
        if (layer is BackgroundLayer) {
            val component = layer.backgroundComponent
            pendingJob?.onFabCloseChanged(false)
            updatePageSize(gridItemSize, true, true, true)
            setMenuEnabled2(false)

            if (activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) != null) {
                pushHistoryItem(layer.createHistoryItem("COMMON"))
                activity.supportFragmentManager
                    .beginTransaction()
                    .replace(
                        R.id.fragment_layout,
                        FillFragment.newInstance(component, valueType, getStyle().originalId),
                        "FillFragment"
                    )
                    .addToBackStack("FillFragment")
                    .commitAllowingStateLoss()
            }
        }
    }

    private var closeSubmitFragment: Boolean = false

    private var isPageChanging: Boolean = false

    var isSaving: Boolean = false

    private var isFirstLayout: Boolean = false

    /**
     * Undo of a step on a global layer copy. An empty photo replacement applies at once and other
     * replacements after 500 ms. A background whose stored ratio differs from the page changes
     * ratio first.
     */
    private fun undoCommonHistory(
        layer: StyleLayer<*, *>,
        item: BaseStyleHistoryItem,
        secondItem: BaseStyleHistoryItem
    ) {
        if (item.event == "REPLACE") {
            val innerItem: BaseHistoryItem = item.previousItem ?: item
            // An empty photo can be restored without waiting for the layout
            if ((layer is PhotoLayer || layer is BackgroundLayer) && innerItem is PhotoHistoryItem) {
                if (innerItem.cookie.name.isEmpty() && innerItem.cookie.path.isEmpty()) {
                    replaceLayer(layer, item, secondItem)
                    return
                }
            }
            pendingJob2?.onCancel()
            if (item.event == "REPLACE" && secondItem.event == "RATIO") {
                updatePageSize(maxHeight, false)
            }
            activity.lifecycleScope.launch(Dispatchers.Main) {
                delay(500L)
                replaceLayer(layer, item, secondItem)
            }
            return
        }
        if (layer is BackgroundLayer && item.previousItem != null) {
            val backgroundItem = item.previousItem as BackgroundHistoryItem
            backgroundIndex = backgroundItem.cookie.simpleStyleId
            applyBackgroundHistory(backgroundItem)
            if (backgroundItem.cookie.ratio != styleLayout.measuredWidth.toFloat() / styleLayout.measuredHeight) {
                pendingJob2?.onCancel()
                // The page ratio has to change before the background is restored
                activity.lifecycleScope.launch(Dispatchers.Main) {
                    delay(500L)
                    val ratio = backgroundItem.cookie.ratio
                    onRatioChange(ratio, false)
                    layer.undo(backgroundItem)
                    updateAfterHistoryEvent(backgroundItem, secondItem, layer)
                }
                return
            }
        }
        layer.undo(item)
        val innerItem = item.previousItem
        val styleItem = innerItem as? BaseStyleHistoryItem
        updateAfterHistoryEvent(styleItem ?: item, secondItem, layer)
    }

    /**
     * Opens the gradient panel under the back stack name FillFragment, replacing only an open
     * panel.
     */
    private fun openBackgroundGradient() {
        val backgroundLayer = styleLayout.selected as? BackgroundLayer

        if (backgroundLayer != null) {
            backgroundLayer.backgroundComponent
            val pendingJob = this.pendingJob
            if (pendingJob != null) {
                pendingJob.onFabOpened()
            }
            updatePageSize(gridItemSize, true, true, true)
            setMenuEnabled2(false)
            if (activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) != null) {
                pushHistoryItem(backgroundLayer.createHistoryItem("COMMON"))
                activity.supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_layout, BackgroundGradientFragment.newInstance(backgroundLayer))
                    .addToBackStack("FillFragment")
                    .commitAllowingStateLoss()
            }
        }

        return
    }

    /**
     * Uninstalls the packs applied during editing and empties the set.
     */
    private fun uninstallPendingPacks() {
        if (appliedStyleIds.isNotEmpty()) {
            StyleUninstaller.uninstallPacks(appliedStyleIds)
            appliedStyleIds.clear()
        }
    }

    /**
     * Moves to the previous or next page with a 400 ms fake drag over nearly the pager's width. It
     * is posted so the width is measured, and nothing runs when beginFakeDrag fails.
     */
    private fun animatePagerTransition(backward: Boolean) {
        post {
            var previousValue = 0
            val isRtl = TextUtilsCompat.getLayoutDirectionFromLocale(
                Locale.getDefault()
            ) == 1
            fadeAnimator.setIntValues(0, viewPager.width - 10)
            fadeAnimator.removeAllUpdateListeners()
            fadeAnimator.addUpdateListener(ValueAnimator.AnimatorUpdateListener { animator ->
                val intValue = animator.animatedValue as Int

                // Each frame drags by the step since the last frame. Values 0, 30, 70 give steps
                // of 30 and 40, negated when going forward (a positive drag leads to the previous
                // page).
                val delta: Int =
                    if (!backward) previousValue - intValue else intValue - previousValue
                previousValue = intValue
                // Right-to-left locales invert the drag direction.
                if (isRtl) {
                    viewPager.fakeDragBy(-delta.toFloat())
                } else {
                    viewPager.fakeDragBy(delta.toFloat())
                }
            })
            if (viewPager.beginFakeDrag()) {
                fadeAnimator.start()
            }
        }
    }

    /**
     * Page size that fits the pager at the current page ratio; globalLayoutListener scales the
     * pages to it.
     */
    private fun computeMargins(): Pair<Int, Int> {

        val ratio: Float =
            styleLayout.stylePageWidth.toFloat() / styleLayout.stylePageHeight
        return calculatePageSize(
            ratio,
            viewPager.width,
            viewPager.height
        )
    }

    /**
     * Leaves the editor without saving. An isBizStyleId pack is cleaned, and for an empty style
     * its unused textures are removed. Other packs, and an unsaved empty style's pack, are
     * uninstalled together with the packs applied during editing.
     */
    private fun onPackChanged(pack: ContentItem<*>?) {
        if (!customWatermarkStyle) {
            showPreviewLayout()
        }
        if (pack != null) {
            if (PosterPackManager.isBizStyleId(pack.packId)) {
                PackageCleaner.cleanPackage(pack as AppPackage)
                if (isEmptyStyle) {
                    applyStyleLayers(pack)
                }
            }
            if (!PosterPackManager.isBizStyleId(pack.packId) || !areChangesSaved && isEmptyStyle) {
                StyleUninstaller.uninstallPack(pack)
            }
        }
        uninstallPendingPacks()
        val fabListener = this.pendingJob
        if (fabListener != null) {
            fabListener.onFabCloseChanged(false)
        }
        finishTextEditing()
        // The editor is left with the preview shown, which the return transition carries back.
        finishAfterTransition()
    }

    private fun applyPhotoCookie(photoCookie: PhotoCookie, layer: PhotoLayer?) {
        onPhotoAdjustmentsChanged(photoCookie.photoAdjustments, layer, true)
    }

    /**
     * A texture with a file name gives that name as a uri. Otherwise a stored path inside the
     * app's files folder, or a usable texture, goes through the app FileProvider, and other paths
     * through the media store. Returns null when neither exists.
     */
    private fun getTextureUri(textureId: Int): Uri? {
        var uri: Uri? = null
        val repository = TextureRepository.getInstance()
        val t = repository.getTexture(textureId)
        if (t.fileName != null && t.fileName.isNotEmpty()) {
            uri = Uri.parse(t.fileName)
        } else {
            val texturePath = repository.getTexturePath(t.id)
            if (texturePath != null && texturePath.isNotEmpty()) {
                uri = if (repository.isTextureUsable(t.id) || texturePath.startsWith(
                        activity.filesDir.absolutePath,
                        false
                    )
                ) {
                    PSFileProvider.getUriForFile(
                        activity, "com.ixlevia.posters.provider", File(
                            texturePath
                        )
                    )
                } else {
                    ContentUriUtils.getOrInsertMediaUri(activity, texturePath, true)
                }
            }
        }

        return uri
    }

    /**
     * Removes unused remote textures on a background thread.
     */
    private fun applyStyleLayers(pack: ContentItem<*>) {
        val pages = (pack.content as Style).pages
        if (pages.isEmpty()) return
        thread(start = true) { removeUnusedTextures(pages) }

        return
    }

    /**
     * Opens the sticker colour, shadow, border or glow panel for valueType, replacing only an open
     * panel.
     */
    private fun openElementFill(valueType: ValueType) {
        val svgLayerElement: SvgLayerElement? = styleLayout.selected as? SvgLayerElement
        if (svgLayerElement != null) {
            val svgView = svgLayerElement.svgView
            val pendingJob = this.pendingJob
            if (pendingJob != null) {
                pendingJob.onFabOpened()
            }
            updatePageSize(gridItemSize, animate = true)
            setMenuEnabled2(false)
            if (activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) != null) {
                pushHistoryItem(svgLayerElement.createHistoryItem("COMMON"))
                activity.supportFragmentManager.beginTransaction()
                    .replace(
                        R.id.fragment_layout,
                        FillFragment.newInstance(svgView, valueType, getStyle().colors),
                        "FillFragment"
                    )
                    .addToBackStack("FillFragment")
                    .commitAllowingStateLoss()
            }
        }
        return
    }

    /**
     * Restores the selection after a history step. An empty photo deselects, a set layer is
     * selected, and an unset global layer goes through selectLayer. The rest of the update is
     * posted after the current frame.
     */
    private fun updateAfterHistoryEvent(
        item: BaseStyleHistoryItem,
        itemToRestore: BaseStyleHistoryItem,
        layer: StyleLayer<*, *>
    ) {
        if (item.isSelected) {
            if ((layer is PhotoLayer) && layer.isEmpty) {
                styleLayout.  setSelected(null)
            } else if (!layer.isUnset) {
                styleLayout.  setSelected(layer)
            } else {
                styleLayout.  selectLayer(layer, true, true)
            }
        }
        post { updateAfterHistoryEvent(layer, this, item, itemToRestore) }
    }

    /**
     * Shows the drawable and restarts the activity with the same extras.
     */
    private fun reloadWithResource(drawable: Drawable) {
        stylePreviewView.setImageDrawable(drawable)
        Toast.makeText(activity, "Reloading", Toast.LENGTH_SHORT).show()
        val intent = Intent(activity, activity.javaClass)
        val extras = activity.intent.extras
        if (extras != null) {
            intent.putExtras(extras)
        }
        activity.startActivity(intent)

        activity.finish()
    }

    private var animateOnLayerControlled = false

    private var isRestored = false

    private var hasPendingChanges = false

    /**
     * Shows the photo options for layer, first ending any apply-to-others mode. Nothing happens
     * when the panel already shows this layer. Otherwise both view models get the layer's path,
     * adjustments and video flags, and the panel is replaced in a coroutine.
     */
    private fun onPhotoLayerSelected(layer: PhotoLayer) {
        if (layer.isApplyToOthersMode) {
            styleLayout.cancelApplyToOthers(layer)
        }
        // The options of this very photo are already shown
        if (activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) is PhotoOptionsFragment) {
            val model = layerPhotoViewModel
            val currentLayer = findLayerByUuid(model?.layerUuid)
            if (currentLayer != null) {
                val item = currentLayer.style
                if (item != null && item.uuid == layer.style.uuid) {
                    return
                }
            }
        }
        val file = layer.style
        val model = layerPhotoViewModel
        if (model != null) {
            val uuid = file.uuid
            val path = PhotoPath.create(if (file.name.length == 0) "" else file.path + file.name, file.uri)
            model.setLayer(uuid, path, file.simpleStyleId, file.photoAdjustments)
            model.showSegmentationButton = model.isUsableStyleFile(file)
            model.isVideoLayer = file.isVideo()
        }
        val galleryModel = galleryViewModel
        if (galleryModel != null) {
            galleryModel.setShowVideo(canReplaceLayerImage(layer))
            galleryModel.showSimpleStyles = true
            if (layer.style.uri.length == 0) {
                galleryModel.setSelectedPath(layer.style.path + layer.style.name)
            } else {
                galleryModel.setSelectedPath(null, layer.style.uri)
            }
        }
        activity.lifecycleScope.launch {
            closeFragment()
            activity.supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_layout, PhotoOptionsFragment.newInstance(layer), "PhotoOptionsFragment")
                .addToBackStack("PhotoOptionsFragment")
                .commitAllowingStateLoss()
        }
    }

    // Replaces missing fonts of text layers and drops custom fonts that no layer uses
    private fun releaseUnusedFonts() {
        // A text whose font is missing gets the last chosen font, or a random default. A font
        // still in use is removed from customFonts, so whatever remains is removed from the
        // catalog. customFonts must be filled by rebuildTouchableTextIds first.
        val fontCatalog = StudioLib.getFontCatalog()
        for (layer in styleLayout.touchableLayers) {
            if (layer is StyleTextLayer) {
                val fontId = layer.component.fontId
                if (fontCatalog.getFontById(fontId) == null) {
                    var defaultFontId = StyleText.getLastSelectedFontId()
                    if (defaultFontId == -1) {
                        defaultFontId = StudioLib.getFontCatalog().getCategoryIdByName(StyleText.DEFAULT_FONT_NAMES.random(Random))
                    }
                    val font = fontCatalog.getFontById(defaultFontId)
                    layer.component.setTypefaceStyle(font.typeface, font.id)
                    continue
                }
                customFonts.remove(fontId)
            }
        }
        for (fontId in customFonts.keys) {
            fontCatalog.removeFont(fontId)
        }
    }

    /**
     * Opens the gallery to pick a fill layer's texture photo. When the entry below the top is
     * FillOptionsFragment, the sticker panel entry is popped and the gallery added again;
     * otherwise an open gallery is reused.
     */
    private fun openTextureGallery(layer: FillLayer) {
        if (!layer.isLocked) {
            val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
            var backStackEntryCount = activity.supportFragmentManager.backStackEntryCount
            var previousName = ""
            if (backStackEntryCount > 1) {
                val supportFragmentManager = activity.supportFragmentManager
                // For example, with entries [FillOptionsFragment, StickerOptionsFragment] the
                // count 2 gives index 0, which names FillOptionsFragment.
                backStackEntryCount -= 2
                val name = supportFragmentManager.getBackStackEntryAt(backStackEntryCount).name
                if (name != null) {
                    previousName = name
                }
            }
            val isFromFillOptions = previousName == "FillOptionsFragment"
            val path = TextureRepository.getInstance().getTexturePhotoPath(layer.style.textureId)
            val model = galleryViewModel
            if (model != null) {
                model.setShowVideo(false)
                model.showSimpleStyles = false
                model.setSelectedPath(path?.path, path?.uri)
            }
            layerPhotoViewModel?.showSegmentationButton = false
            if (isFromFillOptions) {
                activity.supportFragmentManager.popBackStack("StickerOptionsFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
            if (fragment !is GalleryFragment || isFromFillOptions) {
                activity.supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_layout, GalleryFragment.newInstance(true), "GalleryFragment")
                    .addToBackStack("GalleryFragment")
                    .commitAllowingStateLoss()
            }
            updatePageSize(baseOffset2)
            pendingJob?.onFabCloseChanged(false)
        }
    }

    private fun updateAlphaOptions(layer: FillLayer) {
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        if (fragment is AlphaOptionsFragment) {
            fragment.updateUI(layer.fillAlpha)
            styleLayout.invalidate()
        }
    }

    // Keeps only the current custom background textures of the pages, clears the folder otherwise
    private fun removeUnusedTextures(pages: List<StylePage>) {
        // The remote texture files kept are those a page background names as folder/id.jpg; every
        // other file there is removed, compared by absolute path. A missing folder lists as null,
        // and then nothing is removed.
        val currentTextures = HashSet<String>()
        for (page in pages) {
            if (page.background != null) {
                if (page.background!!.textureId != -1) {
                    if (TextureRepository.isRemoteId(page.background!!.textureId)) {
                        val currentTexture = TextureRepository.getPixabayDirectory(StudioLib.getContext()) + "/" +
                            TextureRepository.fromRemoteTextureId(page.background!!.textureId) + ".jpg"
                        currentTextures.add(currentTexture)
                    }
                }
            }
        }
        if (currentTextures.isEmpty()) {
            // No page has a custom background texture, so the whole custom textures folder is
            // emptied.
            FileIOTools.removeFolderContent(TextureRepository.getPixabayDirectory(StudioLib.getContext()))
            return
        }
        val files = File(TextureRepository.getPixabayDirectory(StudioLib.getContext())).listFiles()
        if (files != null) {
            val filesToRemove = ArrayList<File>()
            for (file in files) {
                if (file.absolutePath !in currentTextures) {
                    filesToRemove.add(file)
                }
            }
            for (file in filesToRemove) {
                FileIOTools.removeFile(StudioLib.getContext(), file.absolutePath)
            }
        }
    }

    /**
     * Removes layer, or the selected one when it is null. The before state is pushed unless
     * recordToHistory is false or the layer is being edited. The selection is then cleared through
     * selectLayer, which ignores calls that come within the tap timeout.
     */
    fun removeLayer(layer: StyleLayer<*, *>? = null, recordToHistory: Boolean = true) {
        pendingJob?.onFabOpened()
        if (layer != null && recordToHistory && !layer.isEditing) {
            pushHistoryItem(layer.createHistoryItem("COMMON"))
        }
        val isPhotoLayer = layer is PhotoLayer
        if (layer is PhotoLayer && !layer.isEmpty) {
            // A photo layer is emptied instead of removed, in every page if it is global
            styleLayout.setEmptyPhotoLayer(layer)
            styleLayout.updateStylePage()
            if (layer.isUnset) {
                val adapter = getPagerAdapter()
                if (adapter != null) {
                    val itemCount = adapter.itemCount
                    for (i in 0 until itemCount) {
                        val fragment = adapter.getFragmentAt(i)
                        if (fragment != null) {
                            val pageLayout = fragment.styleLayout
                            if (pageLayout != null) {
                                for (globalLayer in pageLayout.globalLayers) {
                                    if (layer.style.uuid == globalLayer.style.uuid && globalLayer != layer) {
                                        pageLayout.setEmptyPhotoLayer(globalLayer as PhotoLayer)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // A text layer's colour picker preview is hidden and the bottom bar shown again.
            if (layer is StyleTextLayer) {
                val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
                if (fragment is FillFragment) {
                    if (fragment.isColorPickerPreviewVisible()) {
                        fragment.hideColorPickerPreview(false)
                    }
                }
                bottomBarVisible = true
            }
            // Backgrounds and a null layer go through removeSelectedLayer instead.
            if (layer != null && layer !is BackgroundLayer) {
                styleLayout.removeLayer(layer)
            } else {
                styleLayout.removeSelectedLayer(recordToHistory)
            }
        }
        selectLayer(null)
        if (isPhotoLayer) {
            layerPhotoViewModel?.updatePhotoPath(PhotoPath.create("", ""))
        }
    }

    /**
     * Opens the photo fill panel at the height that keeps the page visible above it, computed from
     * the root layout's bottom and baseOffset. The bottom bar is hidden.
     */
    private fun openShadowOptions() {
        val layer = styleLayout.selected as? PhotoLayer
        if (layer != null) {
            styleLayout.invalidate()
            pendingJob?.onFabCloseChanged(false)
            val pageSize = getPageSizeOnScreen()
            val pagerMargin = activity.resources.getDimensionPixelSize(R.dimen.view_pager_margin)
            val actionBarHeight = activity.resources.getDimensionPixelSize(R.dimen.action_bar_height)
            val iconSize = activity.resources.getDimensionPixelSize(R.dimen.bottom_bar_icon_size)
            updatePageSize(
                if (rootLayout.bottom - baseOffset - iconSize > pageSize.second + actionBarHeight + pagerMargin)
                    rootLayout.bottom - pageSize.second - actionBarHeight - pagerMargin
                else
                    iconSize + baseOffset
            )
            bottomBarVisible = false
            if (activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) != null) {
                pushHistoryItem(layer.createHistoryItem("COMMON"))
                activity.supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_layout, FillFragment.newInstance(layer), "FillFragment")
                    .addToBackStack("FillFragment")
                    .commitAllowingStateLoss()
            }
        }
    }

    /**
     * Counts layers over all pages: pages with 1 and 2 layers give 3, which enables the resize
     * item.
     */
    private fun updateMultipleLayersState(isRecreated: Boolean, isNotCustomStyle: Boolean) {
        val adapter: StylePagerAdapter? = getPagerAdapter()
        var layerCount = 0
        if (adapter != null) {
            val itemCount = adapter.itemCount
            for (i in 0 until itemCount) {
                val fragment = adapter.getFragmentAt(i)
                if (fragment != null) {
                    layerCount += fragment.styleLayout!!.layers.size
                }
            }
        }
        isHistoryEnabled = layerCount > 1
        activity.invalidateOptionsMenu()
    }

    private fun noOpHook() {
    }

    /**
     * These items exist for the pro build only.
     */
    private fun updateDebugMenuItems(menu: Menu) {
        if (AppConstants.isProVersion) {
            menu.findItem(R.id.menu_action_position_settings)?.setVisible(hasStyleLayout() && styleLayout.selected != null)
            menu.findItem(R.id.menu_action_export)?.setVisible(true)
            menu.findItem(R.id.menu_action_export_to_server)?.setVisible(true)
        }
    }

    private fun isAdjustmentsChanged(layer: PhotoLayer, photoAdjustments: PhotoAdjustments): Boolean {
        return layer.style.photoAdjustments != photoAdjustments
    }

    /**
     * Creates the pager with every page sized like the first. With several pages the add-GIF
     * action is hidden and the next page help may show.
     */
    fun setupPages(hasSavedState: Boolean = false) {
        setupPager(buildPageBundles(hasSavedState, calculatePageSizeFor(getStyle().pages[0])))
        if (getStyle().pages.size > 1) {
            pendingJob?.hideItem(R.id.add_gif)
            if (StudioLib.getSettings().getBoolean("HELP_STYLE_NEXT_PAGE", "false")) {
                helpOverlay?.onKeySelected("HELP_STYLE_NEXT_PAGE")
            }
        }
    }

    /**
     * Opens the fonts panel for a text or text list layer at the default height, showing the help
     * when the resize ends. isFontForSecondColumn picks the list column whose font is preselected.
     * The panel replaces only an open one.
     */
    private fun openFontsFragment(selectedId: Int?, isFontForSecondColumn: Boolean) {
        val selected = styleLayout.selected
        if (selected is StyleTextLayer || selected is TextListLayer) {
            val fontId = (selected as? StyleTextLayer)?.component?.fontId
                ?: (selected as? TextListLayer)?.controllerView?.getColumnValue(isFontForSecondColumn)
                ?: -1
            val text = (selected as? StyleTextLayer)?.component?.text
                ?: (selected as? TextListLayer)?.controllerView?.getTemplateText()
                ?: ""
            pendingJob?.onFabCloseChanged(false)
            updatePageSize(animationEndListener = { showFontsHelp(this) })
            bottomBarVisible = false
            if (activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) != null) {
                pushHistoryItem(selected.createHistoryItem("COMMON"))
                activity.supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_layout, FontsFragment.newInstance(0, fontId, text, selectedId, isFontForSecondColumn), "FontsFragment")
                    .addToBackStack("FontsFragment")
                    .commitAllowingStateLoss()
            }
        }
    }

    private fun hasAdjustments(photoAdjustments: PhotoAdjustments): Boolean {
        // Any non-zero colour slider counts as an adjustment, and all zeros mean none.
        return photoAdjustments.hasColorAdjustments()
    }

    private var isRestoredState = false

    private var galleryPanelHeight = 0

    private var hasOtherChanges = false

    private var hasExtraChanges = false

    private val hasUnsavedChanges: Boolean
        get() = (isDirty || hasFontChanges || customWatermarkStyle || backgroundChanged || hasOtherChanges || hasExtraChanges) && hasStyleLayout()

    /**
     * Pops the whole panel back stack (no name, inclusive). This is skipped once the state is
     * saved, because popping then would throw. A visible colour picker preview is hidden and the
     * menu is enabled again.
     */
    fun closeFragment(animate: Boolean = true) {
        setLayoutAnimated(animate)

        val fm = activity.supportFragmentManager
        val fragment = fm.findFragmentById(R.id.fragment_layout)
        if (fragment != null && !fm.isStateSaved) {
            fm.popBackStackImmediate(
                null,
                FragmentManager.POP_BACK_STACK_INCLUSIVE
            )
        }

        if (fragment is FillFragment && fragment.isColorPickerPreviewVisible()) {
            fragment.hideColorPickerPreview(false)
        }
        setMenuEnabled2(true)
    }

    /**
     * Restores what saveState wrote. pageIndex takes the saved custom style id, and the applied
     * pack ids are added back.
     */
    private fun restoreState(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            readIntentExtras()
            return
        }

        isRestoredState = true
        isEmptyStyle = savedInstanceState.getBoolean("IS_EMPTY_STYLE")
        customWatermarkStyle = savedInstanceState.getBoolean("IS_CUSTOM_WATERMARK_STYLE")
        alwaysShowSave = savedInstanceState.getBoolean("ALWAYS_SHOW_SAVE") || customWatermarkStyle
        styleId = savedInstanceState.getInt("PACK_ID")
        isInitialized = savedInstanceState.getBoolean("IS_SAVE_DIALOG_SHOWN")
        areChangesSaved = savedInstanceState.getBoolean("ARE_CHANGES_SAVED")
        pageIndex = savedInstanceState.getInt("SAVED_STYLE_ID")

        val list = savedInstanceState.getSerializable("SIMPLE_STYLES_LIST") as Collection<Int>
        appliedStyleIds.addAll(list)
    }

    /**
     * Sets the edit, remove, layer order and copy items for the selected layer. The order items
     * are hidden for empty photos and for a watermark being typed into.
     */
    private fun updateLayerMenu(menu: Menu) {
        val layer = styleLayout.selected
        val emptyContent = layer is PhotoLayer && layer.isEmpty
        val isRemovableLayer: Boolean = layer != null && isLayerRemovable(layer, emptyContent)
        menu.findItem(R.id.menu_action_edit)?.isVisible = isRemovableLayer

        val isRemovable = isLayerFilled(layer, emptyContent)
        menu.findItem(R.id.menu_action_remove)?.isVisible = isRemovable

        val isMovable = layer != null &&
                (layer !is WatermarkLayer || editText == null) &&
                (layer !is PhotoLayer || !layer.isEmpty) &&
                !emptyContent
        menu.findItem(R.id.menu_action_layer_down)?.apply {
            isEnabled = canMoveLayerDown
            isVisible = !emptyContent && isMovable
        }

        menu.findItem(R.id.menu_action_layer_up)?.apply {
            isEnabled = canMoveLayerUp
            isVisible = !emptyContent && isMovable
        }

        menu.findItem(R.id.menu_action_layer_copy)?.isVisible = isLayerInteractive(layer)
    }

    /**
     * The mask item appears only for headline styles, and its title follows headlineMaskVisible.
     */
    private fun updateMaskMenuItem(menu: Menu) {
        if (!animationsEnabled) {
            return
        }

        menu.findItem(R.id.menu_action_headline_mask)?.isVisible = true
        menu.findItem(R.id.menu_action_headline_mask)
            ?.setTitle(if (headlineMaskVisible) R.string.app_menu_hide_mask else R.string.app_menu_show_mask)
    }

    /**
     * Gives the panel the height left below the page when the page fits above offset. With 2000 as
     * the first screen value, offset 700, page 1000 and app bar 150, both checks pass and it
     * returns 850; otherwise it returns offset.
     */
    private fun calculateStylePageOffset(offset: Int): Int {
        val size = activity.getScreenSize()
        val h1 = size.first
        val pageSize = getPageSizeOnScreen()

        val layoutW = styleLayout.stylePageWidth
        val layoutH = styleLayout.stylePageHeight
        val appbarHeight = activity.findViewById<View>(R.id.appbar).height
        val h2 = if (rootLayout.width >= layoutW && rootLayout.width > pageSize.first) layoutH else pageSize.first
        return if (h1 - offset > (pageSize.first + appbarHeight) && h1 - offset > (h2 + appbarHeight))
            h1 - h2 - appbarHeight
        else
            offset
    }

    /**
     * Opens the gallery for the selected layer, which must be a PhotoLayer. A layer with a uri and
     * a layerIndex of at least 1073741823 closes the panels instead.
     */
    private fun openGalleryForLayer() {
        val layer = styleLayout.selected as PhotoLayer
        if (layer.style.uri.isNotEmpty() && layer.style.layerIndex >= 1073741823) {
            closeFragment()
            updatePageSize(0)
            pendingJob?.onFabClosed()
            return
        }

        val style = layer.style
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        val type = style.type

        val model = galleryViewModel
        if (model != null) {
            model.setShowVideo(canReplaceLayerImage(layer))
            model.showSimpleStyles = true
            if (style.uri.isEmpty()) {
                model.setSelectedPath("${style.path}${style.name}")
            } else {
                model.setSelectedPath(null, style.uri)
            }
        }

        if (fragment !is GalleryFragment) {
            activity.supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_layout, GalleryFragment(), "GalleryFragment")
                .addToBackStack("GalleryFragment")
                .commitAllowingStateLoss()
        }

        // A masked video layer has its video turned on while the gallery is open.
        if (type == FileType.MASKED_VIDEO) {
            styleLayout.setLayerVideoEnabled(true, layer)
        }

        updatePageSize(galleryPanelHeight, animate = true)
    }

    /**
     * Whether a photo may be replaced or edited. No layer, or a layer not listed in the current
     * page's files, is allowed. Masked videos are not, and neither is a file such as
     * "cover#1_image", unless the layer has a uri or a simple style.
     */
    private fun canEditPhotoLayer(layer: PhotoLayer?): Boolean {
        if (layer == null) {
            return true
        }
        val files = getStyle().pages[viewPager.currentItem].files
        val file = files.firstOrNull { it.uuid == layer.style.uuid } ?: return true
        return layer.style.type != FileType.MASKED_VIDEO &&
                (!file.name.contains("#") ||
                        !file.name.endsWith("_image") ||
                        layer.style.uri.isNotEmpty() ||
                        layer.style.simpleStyleId != 0)
    }

    /**
     * Shows the sticker panel under the tag StickerOptionsFragment; openTextureGallery and
     * openGalleryForLayer pop that entry by this name.
     */
    private fun showLayerOptions(layer: SvgLayerElement) {
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        if (fragment !is ElementOptionsFragment) {
            closeFragment()
            activity.supportFragmentManager.beginTransaction()
                .replace(
                    R.id.fragment_layout,
                    ElementOptionsFragment.newInstance(layer.svgView),
                    "StickerOptionsFragment"
                )
                .addToBackStack("StickerOptionsFragment")
                .commitAllowingStateLoss()
            updatePageSize(baseOffset)
        } else {
            fragment.updateUI(layer.svgView)
        }
    }

    /**
     * Replaces the selected layer's media on the IO dispatcher, bracketed by the dialog listener's
     * onCancel and onConfirm. A null uri skips the replacement.
     */
    private fun replaceLayerWithMedia(
        uri: Uri?,
        id: String?,
        layerIndex: Int,
        frameAnimation: Boolean,
        frameAnimationRandom: Boolean,
        loopCount: Int,
        oldStyle: StyleBase?
    ) {
        activity.lifecycleScope.launch {
            pendingJob2?.onCancel()
            withContext(Dispatchers.IO) {
                replaceLayerWithMediaAsync(uri ?: return@withContext, id, layerIndex, frameAnimation, frameAnimationRandom, loopCount, oldStyle)
            }
            pendingJob2?.onConfirm()
        }
    }

    /**
     * Shows the GIF duration panel once, with the duration in whole units; when it is already
     * shown, only the value is updated.
     */
    private fun showGifDuration() {
        val layer = styleLayout.selected
        if (layer == null || layer !is StyleGifLayer) {
            return
        }
        val selected = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        if (selected !is GifDurationFragment) {
            closeFragment()
            activity.supportFragmentManager.beginTransaction()
                .replace(
                    R.id.fragment_layout,
                    GifDurationFragment.newInstance(layer.gifComponent.duration.toInt()),
                    "AnimationDurationFragment"
                )
                .addToBackStack("AnimationDurationFragment")
                .commitAllowingStateLoss()

            pendingJob?.onFabDismissed()
        } else {
            selected.updateDurationValue(layer.gifComponent.duration.toInt())
        }
        val h = activity.resources.getDimensionPixelSize(R.dimen.animation_fragment_height)
        updatePageSize(h)
    }

    private var isPreviewReady = false

    /**
     * Closes the keyboard and records the text edit once it is closed. Returns true when a close
     * was started. With recordToHistory false the layer stays selected.
     */
    private fun hideSoftKeyboard(
        layer: StyleLayer<*, *>?,
        recordToHistory: Boolean = true,
        onDone: () -> Unit = {},
    ): Boolean {
        val isEmpty = editText != null
        val callback = object : SoftKeyboardWatcher.KeyboardListener {
            override fun onSoftKeyboardOpened(height: Int) {

            }

            override fun onSoftKeyboardClosed() {
                eventManager.removeListener(this)
                if (layer == null) return
                if (layer !is StyleTextLayer && layer !is WatermarkLayer) return
                val textComponent = when (layer) {
                    is StyleTextLayer -> {
                        (layer.component).also { (it as? PosterTextLayer)?.cacheText() }
                    }

                    else -> {
                        (layer as WatermarkLayer).textLayer
                    }
                }

                // A modified, non-empty text is recorded as a REMOVE/ADD pair, so undo removes the
                // newly written layer; a modified empty text records nothing.
                if (textComponent.isModified) {
                    hasFontChanges = false
                    if (textComponent.text.isNotEmpty()) {
                        val item = layer.createHistoryItem("REMOVE")
                        item.isSelected = true
                        pushHistoryItem(item)
                        val item2 =
                            layer.createHistoryItem("ADD")
                        item2.isSelected = true
                        pushSyncHistoryItem(item2)
                        notifyShowHelp(true)
                    } else {
                        lastHistoryItem = null
                        refreshSelected(false)
                    }
                } else if (textComponent.text.isEmpty()) {
                    // An unmodified empty text turns the pending text item into an ADD/REMOVE
                    // pair, then selects and reorders the layer.
                    if (lastHistoryItem is TextHistoryItem) {
                        val item = TextHistoryItem(
                            "ADD",
                            lastHistoryItem!!.styleItem,
                            true,
                            (lastHistoryItem as TextHistoryItem).cookie
                        )
                        pushHistoryItem(item)
                        val item2 = TextHistoryItem(
                            "REMOVE",
                            lastHistoryItem!!.styleItem,
                            true,
                            (lastHistoryItem as TextHistoryItem).cookie
                        )
                        pushSyncHistoryItem(item2)
                        styleLayout.selectLayer(layer.style)
                        styleLayout.reorderLayers()
                        styleLayout.invalidate()
                    }
                } else {
                    if (layer is StyleTextLayer) {
                        layer.reversed = false
                    }
                    // Otherwise a COMMON after item is recorded only when the text differs from
                    // the pending text or watermark item.
                    var text = (lastHistoryItem as? TextHistoryItem)?.cookie?.text
                    if (text == null) {
                        text = (lastHistoryItem as? WatermarkHistoryItem)?.cookie?.text
                    }
                    var newText = (layer as? StyleTextLayer)?.getCookie()?.text
                    if (newText == null) {
                        newText = (layer as? WatermarkLayer)?.getCookie()?.text
                    }
                    when {
                        text != null && text != newText -> {
                            val item =
                                layer.createHistoryItem("COMMON")
                            item.isSelected = true
                            pushSyncHistoryItem(item)
                        }

                        else -> {
                            lastHistoryItem = null
                        }
                    }
                }
                eventManager.removeListener(textComponent)
                if (isEmpty) {
                    if ((layer is StyleTextLayer && !layer.reversed ||
                                layer is WatermarkLayer) && recordToHistory
                    ) {
                        selectLayer(null)
                    }
                }
                setNavigationVisible(true)
                onDone()
            }
        }
        // With no panel on the back stack, the FAB is closed.
        if (activity.supportFragmentManager.backStackEntryCount == 0) {
            pendingJob?.onFabClosed()
        }
        // The soft input mode goes back to ADJUST_NOTHING. The close listener is added before
        // hiding so the close is heard, and the bottom bar is hidden.
        if (editText != null) {
            activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
            val inputMethodManager =
                activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            if (inputMethodManager != null) {
                eventManager.addListener(callback)
                editText!!.setTextIsSelectable(false)
                inputMethodManager.hideSoftInputFromWindow(editText!!.windowToken, 0)
                editText = null
                bottomBar.visibility = View.GONE
                setMenuEnabled2(true)
                return true
            }
        } else {
            val currentFocus = activity.currentFocus
            if (currentFocus is CustomEditText) {
                currentFocus.setTextIsSelectable(false)
                eventManager.addListener(callback)
                val inputMethodManager =
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                inputMethodManager?.hideSoftInputFromWindow(currentFocus.windowToken, 0)
                onDone()
                return true
            }
        }
        onDone()
        return false
    }

    /**
     * Saves at most every 30 s while auto save is on. With the last save 25 s ago nothing happens;
     * after 31 s the custom style is written.
     */
    private fun autoSaveIfNeeded() {
        if (StudioLib.getSettings().getBoolean("AUTO_SAVE_PROJECT")) {
            val currentTimeMillis = System.currentTimeMillis()
            // Save at most once per 30 seconds
            if (currentTimeMillis - lastAutoSaveTime > 30000L) {
                lastAutoSaveTime = currentTimeMillis
                isSaving = true
                createOrUpdateCustomStyle(false, false)
            }
        }
    }

    /**
     * Opens the GIF panel once, at the default panel height.
     */
    private fun showGifFragment() {
        val fragment =
            activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        if (fragment !is GifCoreFragment) {
            closeFragment()
            activity.supportFragmentManager.beginTransaction()
                .replace(
                    R.id.fragment_layout,
                    GifCoreFragment(),
                    "GifCoreFragment"
                )
                .addToBackStack("GifCoreFragment").commitAllowingStateLoss()
            pendingJob?.onFabDismissed()
        }
        updatePageSize()
    }

    /**
     * Hides page navigation with fewer than two pages or in aligning mode. Otherwise only the
     * arrows with a page in their direction show, and the indicator fades out over 3 s.
     */
    private fun updateNavigationVisibility() {
        val adapter = viewPager.adapter ?: return
        val count = adapter.itemCount
        val hasMainAligningLayer =
            hasStyleLayout() && styleLayout.mainAligningLayer != -1
        navigationPageLayout.visibility =
            if (count <= 1 || hasMainAligningLayer) View.GONE else View.VISIBLE
        if (navigationPageLayout.visibility == View.VISIBLE) {
            secondaryView.visibility =
                if (viewPager.currentItem < adapter.itemCount - 1) View.VISIBLE else View.GONE
            primaryView.visibility = if (viewPager.currentItem > 0) View.VISIBLE else View.GONE
            pageIndicator.alpha = 1f
            pageIndicator.animate().alpha(0f).setDuration(3000)
        }
    }

    /**
     * One line or Arabic text gets the small height, more lines the large one; 0 lines keep the
     * current height.
     */
    private fun adjustHeightForLineCount(lineCount: Int, hasArabic: Boolean) {
        when {
            lineCount == 1 || hasArabic -> updatePageSize(oneLineHeight, false, true)
            lineCount > 1 -> updatePageSize(textOptionsHeightMax, false, true)
        }
        navigationHeight = fragmentLayout.layoutParams.height
    }

    /**
     * Two-column lists get the larger panel.
     */
    private fun adjustHeightForFonts(hasSeveralFonts: Boolean) {
        if (hasSeveralFonts) {
            updatePageSize(baseHeight, false, true)
        } else {
            updatePageSize(textOptionsHeightMax, false, true)
        }
        navigationHeight = fragmentLayout.layoutParams.height
    }

    /**
     * Closes the keyboard without clearing the selection.
     */
    private fun hideSoftKeyboardKeepingSelection(layer: StyleLayer<*, *>?, onDone: () -> Unit) {
        hideSoftKeyboard(layer, false, onDone)
    }

    private fun releaseGridPainter() {
        GridPainter.hideGrid()
    }

    /**
     * Opens the editor for a fill layer. A colour fill gets the colour panel; a single-shape fill,
     * or a style in the colours category, gets the fill options; anything else gets the gallery.
     */
    private fun openLayerEditor(layer: FillLayer) {
        val fragment =
            activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        if (layer.isLocked) {
            styleLayout.dispatchLayerState(layer)
        }

        val isRecommendEnable =
            App.getSettings().getCategory("colors")?.hasId(getStyle().originalId) == true
        if (layer.isColorFill) {
            pendingJob?.onFabCloseChanged()
            closeFragment()
            updatePageSize(gridItemSize)
            setMenuEnabled2(false)
            if (lastHistoryItem == null) {
                pushHistoryItem(layer.createHistoryItem("COMMON"))
            }
            activity.supportFragmentManager.beginTransaction()
                .replace(
                    R.id.fragment_layout,
                    FillFragment.newInstance(
                        layer,
                        getStyle().colors
                    ),
                    "FillFragment"
                )
                .addToBackStack("FillFragment").commitAllowingStateLoss()
        } else {
            if (layer.hasSingleShape() || isRecommendEnable) {
                if (fragment !is FillOptionsFragment) {
                    closeFragment()
                    updatePageSize(maxHeight)
                    // Video is offered only for the bottom layer of a single-page style whose pack
                    // is neither a video nor a photobook pack.
                    val enableVideo = styleLayout.layers.indexOf(layer) == 0 &&
                            getStyle().pages.size < 2 &&
                            !PackAvailability.isVideoOrPhotobookPack(defaultStyleConfig?.packId
                                ?: 0)
                    activity.supportFragmentManager.beginTransaction()
                        .replace(
                            R.id.fragment_layout,
                            FillOptionsFragment.create(enableVideo, isSelectedInteractive()),
                            "FillOptionsFragment"
                        )
                        .addToBackStack("FillOptionsFragment")
                        .commitAllowingStateLoss()
                }
            } else {
                openGalleryForLayer(layer)
            }
        }
    }

    /**
     * Records an after item when the bottom bar is hidden and no palette is open. Otherwise the
     * keyboard is closed first, and the item is recorded only when no close was started.
     */
    private fun recordCommonItemIfNeeded(fragment: Fragment?, layer: StyleLayer<*, *>?) {
        if ((bottomBar.visibility != View.VISIBLE && (fragment !is FillFragment || !fragment.isPaletteVisible()) ||
                    !hideSoftKeyboard(layer, false))
            && layer != null
        ) {
            pushSyncHistoryItem(
                layer
                    .createHistoryItem("COMMON"),
            )
        }
    }

    /**
     * The dialog is built on the UI thread. Its positive button finishes every activity of the
     * task.
     */
    private fun showInstallDialog() {
        activity.runOnUiThread {
            buildInstallDialog()
        }
    }

    private fun buildInstallDialog() {
        AlertDialog.Builder(activity)
            .setTitle(R.string.app_name)
            .setMessage(R.string.install_ps_studio)
            .setPositiveButton(R.string.install) { dialog, which -> confirmExit(dialog, which) }
            .setNegativeButton(R.string.cancel) { dialog, which -> cancelDialog(dialog, which) }
            .create().show()
    }

    /**
     * Removing first keeps the one-shot listener from being registered twice.
     */
    private fun updateGlobalLayoutListener() {
        viewPager.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
        viewPager.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
    }

    /**
     * Tracks the other styles panel and tells the FAB listener.
     */
    private fun setSelectedState(isSelected: Boolean) {
        isRestoring = isSelected
        pendingJob?.onFabSelectedChanged(isSelected)
    }

    private var pageChanged = false

    private var textChanged = false

    var savingInProgress = false

    private var lastSelectTime: Long = 0

    /**
     * Runs the picture replacement on Dispatchers.Main, then resumes on the caller's context to
     * refresh the open panel, so the panel reads the layer state after the replacement.
     */
    private suspend fun replaceOrAddPictureOnUriAvailable(data: Uri, requestCode: Int, segmentationApplied: Boolean) {
        withContext(Dispatchers.Main) {
            replaceOrAddPictureOnUriAvailable(requestCode, data, segmentationApplied)
        }
        // Refreshes the open panel. The gallery shows videos only when the page has none and the
        // selected photo is not a video. A fill or background panel selects the new texture. A
        // simple styles photo list gets the picture as a custom texture and a recent photo.
        val fd = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        when {
            fd is GalleryFragment -> {
                val selected = styleLayout.selected
                val showVideo = !(styleLayout.hasVideoLayers() || selected !is PhotoLayer || selected.isVideo)
                galleryViewModel?.let {
                    it.setShowVideo(showVideo)
                    it.setSelectedPath(null, data.toString(), true)
                }
                val styleFile = selected?.style as? StyleFile
                layerPhotoViewModel?.let {
                    it.isVideoLayer = styleFile?.isVideo() ?: false
                    it.showSegmentationButton = it.isUsableStyleFile(styleFile = styleFile)
                }
            }

            fd is FillFragment || fd is BackgroundOptionsFragment -> {
                val selected = styleLayout.selected
                (selected as? BackgroundLayer)?.let {
                    if (fd is FillFragment) {
                        backgroundApplier.selectTexture(textureId = it.backgroundComponent.textureId)
                        fd.onCustomTextureAdded(it.backgroundComponent.textureId)
                        it.backgroundComponent.invalidate()
                    }
                    lastHistoryItem = null
                    removeTempBg()
                }
            }

            fd is SimpleStylesCoreFragment -> {
                if (fd.currentFragment is PhotosWithSimpleStylesFragment) {
                    val filePath = ContentUriUtils.resolveFilePath(activity, data, false) ?: ""
                    TextureRepository.getInstance().addCustomTexture(filePath, data.toString())
                    val currentFragment = fd.currentFragment as PhotosWithSimpleStylesFragment
                    val fileName = data.toString().substringAfterLast("/")
                    currentFragment.addCustomPhoto(RecentPhotoEntity(filePath, fileName, System.currentTimeMillis()))
                }
            }
        }
        activity.invalidateOptionsMenu()
    }

    private fun cancelDialog(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }

    private fun confirmExit(dialog: DialogInterface, which: Int) {
        activity.finishAffinity()
    }

    private fun onPageAddedHook() {}

    private fun showGifOptions() {
        val fd = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        if (fd !is GifCoreFragment) {
            closeFragment()
            activity.supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_layout, GifCoreFragment(), "GifOptionsFragment")
                .addToBackStack("GifOptionsFragment")
                .commitAllowingStateLoss()
            updatePageSize(baseOffset)
        }
    }

    /**
     * Opens the colour panel for a fill layer, replacing only an open panel.
     */
    private fun showFillOptions() {
        val selected = styleLayout.selected
        if (selected !is FillLayer) return
        pendingJob?.onFabOpened()
        updatePageSize(gridItemSize)
        setMenuEnabled2(false)
        if (activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) != null) {
            pushHistoryItem(selected.createHistoryItem("COMMON"))
            activity.supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_layout, FillFragment.newInstance(selected), "FillFragment")
                .addToBackStack("FillFragment")
                .commitAllowingStateLoss()
        }
    }

    /**
     * Gives every other copy of a global layer the same picture; copies share the component uuid
     * but differ in layer uuid.
     */
    private fun propagatePhotoToGlobalLayers(currentLayer: StyleLayer<*, *>, uri: Uri, path: String?, styleId: Int) {
        val adapter = getPagerAdapter() ?: return
        for (i in 0 until adapter.itemCount) {
            val fr = adapter.getFragmentAt(i) ?: continue
            val layout = fr.styleLayout ?: continue
            for (l in layout.globalLayers) {
                if (currentLayer.style.uuid == l.style.uuid && currentLayer.uuid != l.uuid) {
                    layout.replaceLayerFill(l, uri, path, styleId, false, false, false, -1, false)
                }
            }
        }
    }

    /**
     * Public counterpart for a plain data uri, with no path and simple style id 0.
     */
    fun propagateDataToGlobalLayers(currentLayer: StyleLayer<*, *>, data: Uri, updateSize: Boolean) {
        val adapter = getPagerAdapter() ?: return
        for (i in 0 until adapter.itemCount) {
            val fr = adapter.getFragmentAt(i) ?: continue
            val layout = fr.styleLayout ?: continue
            for (l in layout.globalLayers) {
                if (currentLayer.style.uuid == l.style.uuid && currentLayer.uuid != l.uuid) {
                    layout.replaceLayerFill(l, data, null, 0, updateSize, false, false, -1, false)
                }
            }
        }
    }

    /**
     * Posts the selected layer's rounded bounds and font size. Math.rint rounds halves to even, so
     * 10.5 gives 10 and 11.5 gives 12; a missing font size gives 0.
     */
    private fun postTextLayerParams() {
        val selected = styleLayout.selected ?: return
        val jsonObject = selected.toJson(false, true) as JsonObject
        val objX1 = Math.rint(jsonObject["x1"].asDouble).toFloat()
        val objY1 = Math.rint(jsonObject["y1"].asDouble).toFloat()
        val objX2 = Math.rint(jsonObject["x2"].asDouble).toFloat()
        val objY2 = Math.rint(jsonObject["y2"].asDouble).toFloat()
        val params = Math.rint(jsonObject["font_size"]?.asDouble ?: 0.0).toFloat()
        EventBus.getDefault().post(LayerSettingsEvent(objX1, objY1, objX2, objY2, params))
    }

    /**
     * Runs for each attached fragment: a fonts panel saves the selected text's state and stops its
     * editing. onFontsFragmentEnabled turns editing back on when the panel is destroyed.
     */
    private fun onFontsFragmentDisabled(fragment: Fragment) {
        if (fragment is FontsFragment) {
            val selected = styleLayout.selected
            if (selected is StyleTextLayer<*>) {
                selected.component.saveState()
                selected.component.isEditable = false
            }
        }
    }

    private fun onFontsFragmentEnabled(manager: FragmentManager, fragment: Fragment) {
        if (fragment is FontsFragment && hasStyleLayout()) {
            val selected = styleLayout.selected
            if (selected is StyleTextLayer<*>) {
                selected.component.isEditable = true
            }
        }
    }

    private fun onTextLayerSelected(selected: StyleLayer<*, *>) {
        pendingJob?.onFabCloseChanged(false)
        onTextLayerSelected(selected as StyleTextLayer<*>)
    }

    /**
     * Toggles the text list's case as one history step.
     */
    private fun applyCommonTextEdit() {
        val selected = styleLayout.selected
        if (selected !is TextListLayer) return
        pushHistoryItem(selected.createHistoryItem("COMMON"))
        selected.controllerView.toggleCase()
        pushSyncHistoryItem(selected.createHistoryItem("COMMON"))
        refreshMenu()
    }

    /**
     * Closes the keyboard, then shows the text panel for the layer.
     */
    private fun applyTextLayerChange(selected: StyleLayer<*, *>) {
        hideSoftKeyboard(selected) { onTextLayerSelected(selected) }
    }

    /**
     * Undo of removeCurrentPage and redo of addPage: the stored page is reinserted at its index,
     * at the current page size.
     */
    private fun restorePage(pageItem: PageHistoryItem) {
        val adapter = getPagerAdapter()
        if (adapter != null) {
            val page = pageItem.page
            getStyle().pages = getStyle().pages.toMutableList().apply { add(pageItem.index, page) }
            adapter.insertFragmentArgs(
                pageItem.index,
                StylePageFragment.createArguments(
                    pageItem.id,
                    styleId,
                    page,
                    styleLayout.stylePageWidth,
                    styleLayout.stylePageHeight,
                    false,
                    originalId = getStyle().originalId
                )
            )
            viewPager.setCurrentItem(pageItem.index, false)
            viewPager.offscreenPageLimit = adapter.itemCount
        }
        updateNavigationVisibility()
        onPageAddedHook()
    }

    /**
     * Collects the fonts used by text and text list layers; releaseUnusedFonts relies on it.
     */
    private fun rebuildTouchableTextIds() {
        customFonts.clear()
        val catalog = StudioLib.getFontCatalog()
        for (layer in styleLayout.touchableLayers) {
            val id: Int? = when (layer) {
                is StyleTextLayer<*> -> layer.component?.fontId
                is TextListLayer -> layer.controllerView.getColumnValue()
                else -> null
            }
            if (id != null) {
                customFonts[id] = catalog.getFontById(id)
            }
        }
    }

    /**
     * Applies the default case state to a non-empty text as one MAKE_TEXT_BIG history step.
     */
    private fun makeTextBig() {
        val selected = styleLayout.selected
        if (selected !is StyleTextLayer<*>) return
        if (selected.component.text.isEmpty()) return
        val rollback = selected.createHistoryItem("MAKE_TEXT_BIG")
        pushHistoryItem(rollback as TextHistoryItem)
        selected.component.getDefaultCaseState()
        pushSyncHistoryItem(selected.createHistoryItem("MAKE_TEXT_BIG"))
        prepareTextEditing()
    }

    /**
     * Opens the list editor with the columns, type and layer uuid. updateTextListFromResult finds
     * the layer by that uuid when the selection has changed.
     */
    private fun openTextListEditor(listLayer: TextListLayer) {
        fileLauncher.launch(
            Intent(activity, TextListEditActivity::class.java).apply {
                putExtra("textListArgs", listLayer.getTextColumns())
                putExtra("textListTypeArgs", listLayer.controllerView.listType)
                putExtra("textListUUIDExtra", listLayer.uuid)
            }
        )
    }

    /**
     * Opens the bottom bar text editor for a text or watermark layer. The panel collapses to 0
     * without animation, the before state is pushed, and the window resizes for the keyboard. The
     * keyboard is requested once the field is laid out.
     */
    private fun showLayerEditor(layer: StyleLayer<*, *>) {
        val isTextLayer = layer is StyleTextLayer<*>
        val isWatermark = layer is WatermarkLayer
        val hideAlignButton = !(isTextLayer || isWatermark)
        if (hideAlignButton) return
        runWithAnimation(false)
        // The page state reset after layout runs only for a text layer that is not reversed.
        updatePageSize(0, false, isTextLayer && !(layer as StyleTextLayer<*>).reversed)
        pendingJob?.onFabOpened()
        setNavigationVisible(false)
        pushHistoryItem(layer.createHistoryItem("COMMON"))
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        bottomBar.visibility = View.VISIBLE
        bottomBar.removeAllViews()
        bottomBar.addCrossButton()
        if (layer is StyleTextLayer<*>) {
            eventManager.addListener(layer.component)
            editText = bottomBar.addEditText(layer.component.text, layer.component.textWatcher, 5)
        } else if (layer is WatermarkLayer) {
            eventManager.addListener(layer.textLayer)
            setMenuEnabled2(false)
            editText = bottomBar.addEditText(layer.getText(), layer.textWatcher, 1)
            editText!!.inputType = InputType.TYPE_CLASS_TEXT
            editText!!.setOnEditorActionListener(this)
        }
        bottomBar.addImageButton(R.id.bottom_bar_forward_button, R.drawable.ic_forward)
        val edit = editText ?: return
        edit.setTextIsSelectable(true)
        if (edit.isLaidOut && !edit.isLayoutRequested) {
            val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            if (manager != null) {
                post {
                    edit.requestFocus()
                    manager.showSoftInput(edit, 0)
                }
            }
        } else {
            edit.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    v.removeOnLayoutChangeListener(this)
                    val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                    if (manager != null) {
                        post {
                            edit.requestFocus()
                            manager.showSoftInput(edit, 0)
                        }
                    }
                }
            })
        }
        activity.invalidateOptionsMenu()
    }

    /**
     * The FAB shows only when aligning is enabled, nothing is selected and there is nothing to
     * undo.
     */
    private fun refreshHistoryState(selected: StyleLayer<*, *>?) {
        pendingJob?.apply {
            onFabShowChanged(alignEnabled && selected == null && !historyManager.canUndo())
        }
    }

    private var requestViewRecreation = false

    private var selectedIndex = 0

    private var isFlagSet = false

    /**
     * Replaces a text list's columns from the editor result as one REPLACE step, using the
     * selected list or the one with the returned uuid.
     */
    private fun updateTextListFromResult(intent: Intent) {
        activity.lifecycleScope.launch {
            if (!hasStyleLayout()) {
                viewPager.awaitPageSelected()
            }

            val textListLayer = styleLayout?.selected as? TextListLayer
                ?: (intent.getSerializableExtra("textListUUIDExtra") as? UUID)?.let { uuid ->
                    styleLayout?.layers?.firstOrNull { it.uuid == uuid } as? TextListLayer
                }

            if (textListLayer == null) return@launch

            @Suppress("UNCHECKED_CAST")
            val textList = (intent.getSerializableExtra("textListExtra") as? ArrayList<TextColumn>)?.toMutableList()
            if (textList != null) {
                pushHistoryItem(textListLayer.createHistoryItem("REPLACE"))
                textListLayer.setColumns(textList)
                pushSyncHistoryItem(textListLayer.createHistoryItem("REPLACE"))
            }
        }
    }

    private fun updateFavouriteMenuItem(menuItem: MenuItem) {
        val context = App.getContext()
        if (App.requireFavoritesStore().getFlag(styleId)) {
            menuItem.setTitle(R.string.remove_from_favourite)
        } else {
            menuItem.setTitle(R.string.add_to_favourite)
        }
    }

    /**
     * Redo of a layer order change, the counterpart of applyHistoryLayerOrder, using each item's
     * own index.
     */
    private fun applyStyleHistoryChange(changedPair: Pair<BaseStyleHistoryItem, BaseStyleHistoryItem>) {
        val firstStyleLayer = styleLayout?.touchableLayers?.firstOrNull { it.style.uuid == changedPair.first.styleItem.uuid }
        if (changedPair.first != changedPair.second) {
            // each of the two layers takes the index stored in its history item
            val secondStyleLayer = styleLayout?.touchableLayers?.firstOrNull { it.style.uuid == changedPair.second.styleItem.uuid }
            if (firstStyleLayer != null && secondStyleLayer != null) {
                firstStyleLayer.setIndex(changedPair.first.styleItem.layerIndex)
                secondStyleLayer.setIndex(changedPair.second.styleItem.layerIndex)
                styleLayout?.reorderLayers()
            }
        } else if (firstStyleLayer != null) {
            // a single layer moved: shift the layers between its old and new index;
            // all layers are looked up before any index is changed
            val updatedIndex = changedPair.first.styleItem.layerIndex
            val currentIndex = (changedPair.first.previousItem as BaseStyleHistoryItem).styleItem.layerIndex
            // For example, a move from 2 to 5 turns layers 3 to 5 into 2 to 4, and the moved layer
            // takes 5. A move from 5 to 2 turns layers 2 to 4 into 3 to 5.
            if (updatedIndex > currentIndex) {
                (currentIndex + 1..updatedIndex)
                    .map { i -> i to styleLayout?.layers?.firstOrNull { it.style.layerIndex == i } }
                    .forEach { (i, layer) -> layer?.setIndex(i - 1) }
            } else {
                (updatedIndex until currentIndex)
                    .map { i -> i to styleLayout?.layers?.firstOrNull { it.style.layerIndex == i } }
                    .forEach { (i, layer) -> layer?.setIndex(i + 1) }
            }
            firstStyleLayer.setIndex(updatedIndex)
            styleLayout?.reorderLayers()
        }

        styleLayout?.setSelected(styleLayout?.selected)
        styleLayout?.invalidate()
    }

    /**
     * Opens the gallery for layer's picture. A sticker panel right below the top is popped, and an
     * open gallery is kept unless that happened. Other panels except the fill options are closed,
     * and the panel is resized once the keyboard is closed.
     */
    private fun openGalleryForLayer(layer: StyleLayer<*, *>) {
        val item = (layer as? FillLayer)?.style
        val url = (item as? StyleFile)?.uri ?: ""
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        galleryViewModel?.let { model ->
            model.setShowVideo(canReplaceLayerImage(layer))
            model.showSimpleStyles = true
            model.setSelectedPath(null, url, true)
        }
        layerPhotoViewModel?.apply {
            isVideoLayer = (styleLayout?.selected?.style as? StyleFile)?.isVideo() == true
        }
        val lastFragmentTag = if (activity.supportFragmentManager.backStackEntryCount > 1) {
            activity.supportFragmentManager.getBackStackEntryAt(activity.supportFragmentManager.backStackEntryCount - 2).name.orEmpty()
        } else {
            ""
        }

        val isStickerOptionsFragment = lastFragmentTag == "StickerOptionsFragment"
        if (isStickerOptionsFragment) {
            activity.supportFragmentManager.popBackStack(
                "StickerOptionsFragment",
                FragmentManager.POP_BACK_STACK_INCLUSIVE
            )
        }
        if (fragment is GalleryFragment && !isStickerOptionsFragment) return
        if (fragment !is FillOptionsFragment) closeFragment()
        activity.supportFragmentManager.commit(allowStateLoss = true) {
            replace(R.id.fragment_layout, GalleryFragment(), "GalleryFragment")
            addToBackStack("GalleryFragment")
        }
        runAfterKeyboardClosed { reapplyCurrentIndex(this@StyleController) }
    }

    /**
     * Aligning needs a freely placed layer to be selected and at least two transformable layers on
     * the page.
     */
    private fun canAlignLayer(layer: StyleLayer<*, *>?): Boolean =
        layer != null &&
                layer !is WatermarkLayer &&
                layer !is BackgroundLayer &&
                layer !is FillLayer &&
                (layer !is PhotoLayer || layer.usesPhotoDelegate()) &&
                styleLayout.transformableLayers.size >= 2

    /**
     * Redo of a layer step on the current page, or on every copy of a global layer.
     */
    private fun redoLayerHistory(
        pair: Pair<BaseStyleHistoryItem, BaseStyleHistoryItem>,
        globalLayers: List<Pair<StylePageFragment, StyleLayer<*, *>>>
    ) {
        val item = pair.first
        if (globalLayers.isEmpty()) {
            for (layer in styleLayout.touchableLayers) {
                if (layer.style.uuid != item.styleItem.uuid) {
                    continue
                }
                // Empty photo replacements apply at once; other replacements go through
                // redoCommonHistory 500 ms later.
                if (item.event == "REPLACE") {
                    val secondItem = pair.second
                    if ((layer is PhotoLayer || layer is BackgroundLayer) && secondItem is PhotoHistoryItem) {
                        if (secondItem.cookie.name.isEmpty() && secondItem.cookie.uri.isEmpty()) {
                            applyReplaceHistory(layer, item, secondItem)
                            continue
                        }
                    }
                    pendingJob2?.onCancel()
                    if (item.event == "REPLACE" && secondItem.event == "RATIO") {
                        updatePageSize(currentPosition, false)
                    }
                    activity.lifecycleScope.launch(Dispatchers.Main) {
                        delay(500L)
                        redoCommonHistory(layer, item, secondItem)
                    }
                    continue
                }
                if (layer is BackgroundLayer) {
                    val historyItem = item as BackgroundHistoryItem
                    backgroundIndex = historyItem.cookie.simpleStyleId
                    applyBackgroundHistory(historyItem)
                    if (historyItem.cookie.ratio != styleLayout.measuredWidth.toFloat() / styleLayout.measuredHeight) {
                        pendingJob2?.onCancel()
                        activity.lifecycleScope.launch(Dispatchers.Main) {
                            delay(500L)
                            onRatioChange(historyItem.cookie.ratio, false)
                            layer.applyHistory(historyItem)
                            updateAfterHistoryEvent(historyItem, pair.second, layer)
                        }
                        continue
                    }
                }
                layer.applyHistory(item)
                updateAfterHistoryEvent(item, pair.second, layer)
            }
            return
        }
        for ((fragment, layer) in globalLayers) {
            redoCommonHistory(layer, item, pair.second)
            if (fragment.styleLayout != styleLayout) {
                fragment.styleLayout?.invalidate()
                fragment.setPostInvalidate()
            }
        }
    }

    /**
     * Syncs the photo and gallery view models with layer: path, adjustments, segmentation and
     * video flags. A layer without a StyleFile clears the gallery selection.
     */
    private fun updateLayerModels(layer: StyleLayer<*, *>?, resetPhotoAdjustments: Boolean) {
        layerPhotoViewModel?.let { photoViewModel ->
            if (layer is PhotoLayer) {
                val photoStyle = layer.style
                photoViewModel.setLayer(
                    photoStyle.uuid,
                    PhotoPath.create(
                        if (photoStyle.name.isEmpty()) "" else photoStyle.path + photoStyle.name,
                        photoStyle.uri
                    ),
                    layer.layerIndex,
                    photoStyle.photoAdjustments
                )
                if (resetPhotoAdjustments) {
                    photoViewModel.resetAll()
                }
                photoViewModel.showSegmentationButton = photoViewModel.isUsableStyleFile(photoStyle)
            }
            photoViewModel.isVideoLayer = (layer?.style as? StyleFile)?.isVideo() == true
        }
        galleryViewModel?.let { galleryViewModel ->
            galleryViewModel.setShowVideo(canReplaceLayerImage(layer))
            val style = layer?.style
            if (layer != null && style is StyleFile) {
                if (style.uri.isEmpty()) {
                    galleryViewModel.setSelectedPath(style.path + style.name)
                } else {
                    galleryViewModel.setSelectedPath(null, style.uri, true)
                }
            } else {
                galleryViewModel.resetSelectedPath()
            }
        }
    }

    fun updateWatermarkOptions(layer: WatermarkLayer) {
        val fragmentLayout = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        if (fragmentLayout is WatermarkOptionsFragment) {
            val watermarkOptionsFragment = fragmentLayout as WatermarkOptionsFragment
            watermarkOptionsFragment.updateUI(layer.progress)
            styleLayout.invalidate()
        }
    }

    /**
     * True when any page has animation layers; refreshOptionsMenu uses it for the animation item.
     */
    private fun hasAligningPages(): Boolean {
        val fragmentManager = activity.supportFragmentManager
        val fragments = fragmentManager.fragments
        val filteredFragments = fragments.filterIsInstance<StylePageFragment>()

        for (fragment in filteredFragments) {
            val layout = fragment.styleLayout
            if (layout != null && layout.hasAnimationLayers()) {
                return true
            }
        }
        return false
    }

    /**
     * Redo of a REPLACE: the after item is applied. With a RATIO pair, the ratio and save size
     * come from the ratio item itself, not from its nested item as in replaceLayer.
     */
    private fun applyReplaceHistory(
        layer: StyleLayer<*, *>,
        itemFirst: BaseStyleHistoryItem,
        itemSecond: BaseStyleHistoryItem
    ) {
        styleLayout.stopVideoPlayback()
        styleLayout.updateStylePageIfNeeded(layer)
        if (itemFirst.event == "REPLACE" && itemSecond.event == "RATIO") {
            val item = itemSecond as RatioHistoryItem
            onRatioChange(item.ratio, false, itemFirst, item.saveParams) {
                updateAfterHistoryEvent(itemFirst, itemSecond, layer)
            }
        } else {
            layer.applyHistory(itemFirst)
            styleLayout.dispatchLayerState(layer)
            styleLayout.post {
                updateAfterHistoryEvent(itemFirst, itemSecond, layer)
            }
        }
        if (layer is PhotoLayer) {
            val item = itemFirst as PhotoHistoryItem
            galleryViewModel?.setSelectedPath(item.cookie.path + item.cookie.name, item.cookie.uri)
        }
    }

    private fun restoreRatioHistory(item0: BaseStyleHistoryItem) {
        val item: RatioHistoryItem = item0 as RatioHistoryItem
        onRatioChange(
            item.ratio,
            false,
            null,
            item.saveParams
        )
        styleLayout.invalidate()
    }

    val loading: LiveData<Boolean>
        get() = loadingState

    /**
     * Redo of a REPLACE. Empty photos and text lists are applied at once; other replacements after
     * 500 ms.
     */
    private fun applyRedoHistory(change: Pair<BaseStyleHistoryItem, BaseStyleHistoryItem>) {
        val item = change.first
        val layer = styleLayout.touchableLayers
            .firstOrNull { it.style.uuid == item.styleItem.uuid } ?: return
        val to = change.second
        when {
            (layer is PhotoLayer || layer is BackgroundLayer) &&
            (to is PhotoHistoryItem &&
                    to.cookie.name.isEmpty() &&
                    to.cookie.path.isEmpty()) -> {
                applyReplaceHistory(layer, item, to)
            }

            layer is TextListLayer -> {
                val to = to as TextListHistoryItem
                val cookie = to.cookie
                val columns = cookie.columnCookies.filterIndexed { index, _ -> !cookie.drawDots || index % 2 == 0 }
                    .map { col ->
                        val textCookies = col.textCookies.map {
                            val selected = (it as? TextCookie)?.isTextCellSelected
                                ?: (it as? com.ixlevia.photostudio.data.TextCookie)?.isTextCellSelected
                                ?: false
                            TextCell(it.text, selected)
                        }.toMutableList()
                        TextColumn(textCookies, col.columnId)
                    }
                layer.setColumns(columns)
            }

            else -> {
                pendingJob2?.onCancel()
                if (item.event == "REPLACE" && to.event == "RATIO") {
                    updatePageSize(currentPosition, false)
                }
                activity.lifecycleScope.launch(Dispatchers.Main) {
                    delay(500)
                    applyReplaceHistory(layer, item, to)
                }
            }
        }
    }

    /**
     * Shows the shape panel, or refreshes it when it is already shown.
     */
    private fun showShapeOptions() {
        val shapeLayer = styleLayout.selected as? ShapeLayer ?: return
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        setMenuEnabled2(true)
        if (fragment is ShapeOptionsFragment) {
            fragment.updateUI(shapeLayer.shapeComponent)
        } else {
            closeFragment()
            activity.supportFragmentManager.beginTransaction()
                .replace(
                    R.id.fragment_layout,
                    ShapeOptionsFragment.newInstance(shapeLayer.shapeComponent),
                    "ShapeOptionsFragment"
                )
                .addToBackStack("ShapeOptionsFragment").commitAllowingStateLoss()
            updatePageSize(baseOffset)
        }
    }

    /**
     * Opens the other styles panel, seeded with the sku of the first visible category that
     * contains the style, or "" when none. It uses commit(), so it must run before the state is
     * saved. When the resize ends, the selection is cleared.
     */
    private fun showOtherStyles() {
        pendingJob?.onFabCloseChanged(false)
        if (activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) !is OtherStylesFragment) {
            closeFragment()
            activity.supportFragmentManager.beginTransaction()
                .replace(
                    R.id.fragment_layout,
                    OtherStylesFragment.createInstance(
                        App.getSettings().getVisibleCategories(false).firstOrNull { it.hasId(styleId) }?.sku ?: "",
                        styleId
                    ),
                    "OtherStylesFragment"
                )
                .addToBackStack("OtherStylesFragment").commit()
            updatePageSize(currentLayerIndex, animationEndListener = this::clearSelectionAndMenu)
        }
    }

    /**
     * True when any page has video layers.
     */
    fun hasActiveStylePage(): Boolean {
        return activity.supportFragmentManager.fragments.any { fragment ->
            (fragment as? StylePageFragment)?.styleLayout?.hasVideoLayers() == true
        }
    }

    /**
     * Returns isAnimating, which onStylePageLaidOut sets on the first page layout.
     */
    fun getStyleReady(): Boolean = isAnimating

    /**
     * Copies the given layer, or the selected one when none is given. The copy is shifted by half
     * of the layer's smaller side in the direction where it still fits on the page.
     */
    suspend fun copyLayer(lr: StyleLayer<*, *>?, newUuid: UUID?, index: Int?): StyleLayer<*, *>? {
        val layer = lr ?: styleLayout.selected ?: return null
        val bounds = layer.rawBounds
        // For a 200×100 layer the step is 50. On a 1000 px wide page, bounds 800–980 overflow on
        // the right while 750 stays inside, so dx is −50.
        val dx = minOf(bounds.width() / 2f, bounds.height() / 2f).let { d ->
            when {
                bounds.right + d > styleLayout.width && bounds.left - d > 0 -> -d
                bounds.left + d < styleLayout.width -> d
                else -> 0f
            }
        }
        val dy = minOf(bounds.width() / 2f, bounds.height() / 2f).let { d ->
            when {
                bounds.bottom + d > styleLayout.height && bounds.top - d > 0 -> -d
                bounds.top + d < styleLayout.height -> d
                else -> 0f
            }
        }
        // Pending filter changes of the source are applied before it is copied.
        applyFilterToLayer(layer)
        activity.runOnUiThread {
            styleLayout.invalidate()
        }
        return withContext(Dispatchers.Main) {
            styleLayout.duplicateLayer(layer, dx, dy, newUuid, index)
        }
    }

    fun onShowMoreFonts() {
        activity.lifecycleScope.launch {
            if (!hasStyleLayout()) {
                viewPager.awaitPageSelected()
            }
            resetUiState()
        }
    }

    fun showPhotoPreview(uri: Uri, requestCode: Int) {
        PhotoPreviewDialog.newInstance(uri, requestCode)
            .show(activity.supportFragmentManager, PhotoPreviewDialog::class.java.simpleName)
    }

    fun hasTextEditor(): Boolean {
        return editText != null
    }

    /**
     * Exports every page. Without save params, the size comes from the quality settings and is
     * rounded down to even numbers. With a resolution of 1080, a landscape video or any photo
     * takes 1080 as width; a 9:16 video gets width 607 → 606 and height 1080. With no layout yet,
     * it retries once after 1 s.
     */
    fun save(
        callback: ExportListener,
        retry: Boolean,
        useFfmpeg: Boolean = false,
        photoBook: Boolean = false,
        statsFlag: Boolean
    ) {
        if (hasStyleLayout()) {
            sizeDialogShown = true
            savingInProgress = true
            val ratio = styleLayout.stylePageWidth.toFloat() / styleLayout.stylePageHeight
            val items = getPageCookies(true).toMutableList()
            val hasGif = items.any { item -> item.styles.any { it is GifCookie } }
            val hasVideo = items.any { it.isVideo }
            val hasUserVideo = items.any { it.hasUserVideo() }
            val width: Int
            val height: Int
            if (getStyle().saveParams != null) {
                width = getStyle().saveParams!!.width
                height = getStyle().saveParams!!.height
            } else {
                // A square page always uses the first video quality.
                val videoQuality =
                    if (ratio == 1f) {
                        0
                    } else {
                        StudioLib.getSettings().getInt("VIDEO_QUALITY_V2")
                    }
                val size = if (hasGif || hasVideo || photoBook) {
                    VideoQuality.values()[videoQuality].resolution
                } else {
                    PhotoQuality.values()[StudioLib.getSettings().getInt("PHOTO_QUALITY_V2")].shortSide
                }
                if (ratio > 1f || !hasGif && !hasVideo && !photoBook) {
                    height = (size / ratio).toInt() / 2 * 2
                    width = size
                } else {
                    width = (size * ratio).toInt() / 2 * 2
                    height = size
                }
            }
            // The reported type: photobook first, then user video, video, GIF, and image.
            val type = when {
                photoBook -> "photo_book_video"
                hasUserVideo -> "user_video"
                hasVideo -> "video"
                hasGif -> "image_with_gif"
                else -> "image"
            }
            Statistics.logSaveEvent(
                width, height,
                styleId,
                getStyle().originalId,
                ratio,
                activity.intent.getStringExtra("GRID_FORMAT"),
                items,
                type,
                null,
                Statistics.getFirstChoiceParam(activity.intent),
                currentStyleName,
                autoSave,
                statsFlag
            )

            val config = StudioLib.getPacksConfig().getConfig(true) as AppRemoteConfig
            Statistics.logFirstSave(config.typeOfPopulars, config.categoriesConfiguration)

            val gridFormat = activity.intent.getStringExtra("GRID_FORMAT")
            val isFreeFormat = gridFormat.isNullOrEmpty()
            val generateVideo = !isFreeFormat
            // With a grid format, the page order is reversed and a video is generated.
            if (!isFreeFormat) {
                items.reverse()
            }

            if ((hasVideo || hasGif || photoBook) && hasStyleLayout()) {
                styleLayout.stopVideoPlayback()
                styleLayout.updateStylePage()
            }

            if (photoBook) {
                activity.lifecycleScope.launch {
                    savePhotoBook(items, width, height, this@StyleController, callback, useFfmpeg)
                }
            } else {
                PosterBuilder(
                    items,
                    width,
                    height,
                    callback,
                    false,
                    generateVideo,
                    useFfmpeg,
                    statsFlag
                ).start()
            }
            // The changes count as saved as soon as the export starts.
            areChangesSaved = true
        } else if (retry) {
            postDelayed(1000) { save(callback, false, statsFlag = statsFlag) }
        }
    }

    private var adjustPanning = false

    private var areFontsLoaded = false

    private var isTextEditRestored = false

    private var pauseAnimation = false

    private var isRecreated = false

    // endregion

    fun showPositionSettings() {
        // kotlin.math.round rounds halves to even, so 2.5 gives 2.
        styleLayout.selected?.let { selectedLayer ->
            val json = selectedLayer.toJson(false, true) as JsonObject
            val x1 = round(json["x1"].asFloat)
            val y1 = round(json["y1"].asFloat)
            val x2 = round(json["x2"].asFloat)
            val y2 = round(json["y2"].asFloat)
            val fontSize = round(json["font_size"]?.asFloat ?: 0f)

            LayerDebugSettingsFragment.newInstance(x1, y1, x2, y2, fontSize).show(activity.supportFragmentManager, "PositionSettingsFragment")
        }
    }

    /**
     * Saves the current state as a custom style.
     *
     * If the style was not saved yet (pageIndex == -1), the selected custom style is updated
     * or a new custom style is created, and pageIndex is set to its ID.
     * Otherwise the style with pageIndex is updated.
     */
    fun createOrUpdateCustomStyle(skipPush: Boolean, needReplace: Boolean = true) {
        // Returns when nothing has changed. The change flags are cleared before the posted save
        // runs.
        if (!isDirty && !hasFontChanges && !customWatermarkStyle && !backgroundChanged && !hasPendingChanges && !hasUnsavedChanges) {
            return
        }

        isDirty = false
        backgroundChanged = false
        hasPendingChanges = false
        hasOtherChanges = false

        if (skipPush) {
            pendingJob2?.onCancel()
        }

        post {
            // Unused custom fonts are dropped before the style is written.
            releaseUnusedFonts()
            if (pageIndex == -1) {
                pageIndex = if (PosterPackManager.isBizStyleId(styleId)) {
                    // User selected an existing custom style from list - update it
                    updateCustomStyle(styleId, needReplace)
                } else {
                    // User selected an internal style - create copy
                    createCustomStyle(skipPush, needReplace)
                }
            } else {
                updateCustomStyle(pageIndex, needReplace)
            }

            activity.showToast(R.string.project_saved)
            onCustomStyleSaved(skipPush)
        }
    }

    /**
     * Records a slider change unless it equals the pending item, then clears the pending item, so
     * a later pushSyncHistoryItem records nothing.
     */
    override fun onViewProgress(viewId: Int, progress: Int) {
        styleLayout.selected?.let { layer ->
            recordLayerHistory(layer, "COMMON")
            lastHistoryItem = null
        }
    }

    /**
     * Stores a pair for restoreStyleHistory.
     */
    fun setPendingHistoryPair(pair: Pair<BaseStyleHistoryItem, BaseStyleHistoryItem>) {
        this.pendingHistoryPair = pair
    }

    /**
     * Records the selected layer's after state, then edits it externally: a watermark reselects
     * the photo layer, a photo edits its file, a background its texture.
     */
    fun updateSelectedLayerUi() {
        val selected = styleLayout.selected
        selected?.let { pushSyncHistoryItem(it.createHistoryItem("COMMON")) }

        when {
            selected is WatermarkLayer -> updatePhotoLayer()
            selected is SizedLayer<*, *> -> selected.style?.let {
                when (it) {
                    is StyleFile -> editLayerBaseSimpleStylePhoto(selected)
                    is StyleBackground -> editLayer(selected as BackgroundLayer)
                }
            }
        }
    }

    /**
     * Updates the animation item's visibility.
     */
    fun refreshOptionsMenu() {
        isAnimationRefreshNeeded = hasAligningPages()
        activity.invalidateOptionsMenu()
    }

    fun refreshStyleIfActive() {
        if (hasStyleLayout()) {
            resetLayout()
        }
    }

    fun toggleFooterVisibility() {
        previewLayout.visibility = if (previewLayout.isVisible) View.GONE else View.VISIBLE
    }

    fun showFontPack(fontPackId: Int) {
        (activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) as? FontsFragment)?.displayFontPack(fontPackId)
    }

    /**
     * Returns the save option flag set by loadStyle.
     */
    fun isStyleLoaded(): Boolean = hasSaveOption

    fun redrawSelectedLayer() {
        if (hasStyleLayout()) {
            styleLayout.updateStylePage()
            styleLayout.invalidate()
        }
    }

    /**
     * Links pair's items to the stored pair's items and adds it; with no stored pair nothing is
     * added.
     */
    fun restoreStyleHistory(pair: Pair<BaseStyleHistoryItem, BaseStyleHistoryItem>) {
        pendingHistoryPair?.let {
            pair.first.apply { previousItem = it.first }
            pair.second.apply { previousItem = it.second }

            historyManager.addPair(pair)
        }
        pendingHistoryPair = null
    }

    /**
     * Applies list of style pages for viewing
     *
     *  @param stylePages style pages to apply
     */
    fun selectedNewSizeOfStyle(stylePages: List<StylePage>, saveParams: SaveParams?, addToHistory: Boolean) {
        pendingJob2?.onCancel()

        if (addToHistory) {
            // The before item holds the snapshot pages from showNewSizeDialog.
            pushHistoryItem(StylePagesHistoryItem("CHANGE_STYLE", style!!.pages, style!!.saveParams))
        }

        getStyle().pages = stylePages
        getStyle().saveParams = saveParams

        val stylePage = getStyle().pages.first()

        val styleRatio = stylePage.width / stylePage.height.toFloat()
        val deviceScreenHeight = activity.resources.displayMetrics.heightPixels - ResourceUtils.getStatusBarHeight(activity) - toolbar.height
        // Pages are fitted into the pager width and the screen height minus the status bar and
        // toolbar.
        val maxStylePageSize = calculatePageSize(styleRatio, viewPager.width, deviceScreenHeight)

        setupPager(buildPageBundles(false, maxStylePageSize))

        style = null
        // The after item is recorded 500 ms later.
        postDelayed(500) {
            if (addToHistory) {
                pushSyncHistoryItem(StylePagesHistoryItem("CHANGE_STYLE", stylePages, saveParams))
            }
        }
    }

    /**
     * Reacts only when the first page reports its layout. The first time, after 150 ms, it
     * confirms the dialog, sets up navigation and panel, hides the preview and restores the
     * selection; later layouts only confirm after 500 ms.
     */
    fun onStylePageLaidOut(pageId: Int) {
        (viewPager.adapter as StylePageFragmentAdapter).getFragmentAt(0)?.styleLayout?.stylePage?.id
            ?.takeIf { it == pageId }
            ?.let {
                updateGlobalLayoutListener()
            } ?: return

        if (isAnimating) {
            postDelayed(500) {
                pendingJob2?.onConfirm()
            }
        } else {
            // First layout of the page
            isAnimating = true
            post {
                delay(150)

                pendingJob2?.onConfirm()

                refreshPageNavigation()
                updatePageSize()

                previewLayout.visibility = View.GONE
                bottomBar.isVisible = true
                if (hasStyleLayout()) {
                    val layer = styleLayout.selected
                    styleLayout.setSelected(layer)
                    if (layer is WatermarkLayer) {
                        selectLayer(layer)
                    } else if (editText == null) {
                        pendingJob?.onFabClosed()
                        pendingJob?.onFabShowChanged(alignEnabled && !historyManager.canUndo())
                    }
                }
            }
        }
    }

    /**
     * Adds a GIF to the current page, waiting for a page first.
     */
    fun addGif(path: String) {
        pendingJob?.onFabOpened()
        post {
            if (!hasStyleLayout()) {
                viewPager.awaitPageSelected()
            }
            styleLayout.addGifLayer(path, viewPager.currentItem)
        }
    }

    /**
     * Starts editing a text or watermark. Pending transactions run first, so the shown panel is
     * known.
     */
    fun editSelectedLayer() {
        val layer = styleLayout.selected

        if (layer is StyleTextLayer<*> && layer.component.isEditable || layer is WatermarkLayer) {
            activity.supportFragmentManager.executePendingTransactions()
            if (layer is StyleTextLayer<*>) {
                layer.apply { reversed = true }.let { onTextLayerSelected(it) }
            } else {
                showLayerEditor(layer)
            }
        }
    }

    fun setCustomStyleMode(enabled: Boolean) {
        this.autoSave = enabled
    }

    /**
     * Refreshes the text panel and its height.
     */
    fun refreshTextLayout() {
        val layer = styleLayout.selected as? StyleTextLayer<*> ?: return
        prepareTextEditing()
        adjustHeightForLineCount(layer.component.lineCount, layer.component.isArabic)
    }

    fun addClip(clip: Clip) {
        getStyle().clip = clip
    }

    /**
     * Snapshots the current style for the new size dialog.
     */
    fun showNewSizeDialog(saveParams: SaveParams) {
        val copy = buildStyle(getStyle(), activity.supportFragmentManager.fragments, true, true)
        this.style = copy.deepCopy()
        StyleNewSizeDialogFragment.newInstance(saveParams, copy).show(activity.supportFragmentManager, StyleDimensionsDialogFragment.tag)
    }

    fun showSelectedLayerDialog() {
        val layer = styleLayout.selected
        if (layer is TextListLayer) {
            activity.supportFragmentManager.executePendingTransactions()
            openTextListEditor(layer)
        }
    }

    /**
     * Toggles the style's favourite flag and the item's title.
     */
    fun toggleFavorite(menuItem: MenuItem) {
        App.requireFavoritesStore().apply {
            if (getFlag(styleId)) {
                removeFlag(styleId)
                activity.showToast(R.string.style_removed_from_favorites)
                menuItem.setTitle(R.string.add_to_favourite)
            } else {
                setFlag(styleId, true)
                activity.showToast(R.string.style_added_to_favorites)
                menuItem.setTitle(R.string.remove_from_favourite)
            }
        }
    }

    override fun getStyle(): Style = styleStore.value

    private var lastPanelHeight = 0

    fun refreshOnUiThread(textSize: Float) {
        activity.runOnUiThread {
            refreshTextLayout()
        }
    }

    /** Привязывает ViewModel фото‑слоёв. */
    fun setLayerPhotoViewModel(viewModel: LayerPhotoViewModel?) {
        layerPhotoViewModel = viewModel
    }

    fun setGalleryViewModel(viewModel: GalleryViewModel?) {
        galleryViewModel = viewModel
    }

    /**
     * Refreshes the text list panel; the layer's unset flag picks the height.
     */
    fun updateFontsForSelected() {
        val layer = styleLayout.selected
        if (layer is TextListLayer) {
            refreshMenu()
            adjustHeightForFonts(layer.isUnset)
        }
    }

    /** Пересчитывает высоту слоя; если размер не задан и высота не больше высоты панели, обновляет слушатель лейаута. */
    fun setSizeAndCalculate(size: Int?, withMaxCalculate: Boolean) {
        // Without a size, and with the requested height fitting the panel, only the scaling
        // listener is armed again.
        if (size == null && currentHeight <= fragmentLayout.height) {
            updateGlobalLayoutListener()
            return
        }
        updatePageSize(size ?: lastPanelHeight, withCalculate = withMaxCalculate)
    }

    private var launchedJob: Job? = null

    /**
     * Keeps only the latest add job; addSticker and addText cancel the previous one.
     */
    private fun launchJob(block: suspend CoroutineScope.() -> Unit) {
        launchedJob = activity.lifecycleScope.launch(block = block)
    }

    fun addSticker(stickerId: Int) {
        launchedJob?.cancel()
        launchJob {
            if (!hasStyleLayout()) {
                viewPager.awaitPageSelected()
            }
            styleLayout.addSticker(stickerId, viewPager.currentItem, null, true, true, false)
        }
    }

    /**
     * Adds a text layer to the current page and opens its editor, optionally with a fonts page.
     * The colour passed in currentPageIndex is the dominant colour of a video background, or the
     * background's main colour when there is history or the style is a custom or simple style.
     */
    fun addText(withFontsPage: Int?) {
        fontsPage = withFontsPage
        launchedJob?.cancel()
        launchJob {
            if (!hasStyleLayout()) {
                viewPager.awaitPageSelected()
            }
            val backgroundLayer =
                styleLayout.layers.filterIsInstance<BackgroundLayer>()
                    .firstOrNull { it.isVideo }
            if (backgroundLayer != null) {
                backgroundLayer.getPreviewBitmap()?.let {
                    currentPageIndex = DominantColorExtractor.getDominantColor(it)
                }
            } else if (historyManager.canUndo() ||
                PosterPackManager.isBizStyleId(styleId) ||
                App.getSettings().getCategory("simple_style")?.hasId(styleId) == true
            ) {
                currentPageIndex = retrieveEmptyStyleBgMainColor()
            }
            val layer = styleLayout.addTextLayer(viewPager.currentItem, currentPageIndex, true)!!
            layerId = layer.style.uuid
            layer.reversed = true
            // Its options click their keyboard button 400 ms after opening, within this click's 500 ms.
            lastUpdateTime = 0L
            applyTextLayerChange(layer)
        }
    }

    /**
     * Fills the pages with pictures after closing panels and waiting 500 ms.
     */
    fun fillWithPictures(pictures: List<Uri>) {
        var filledCount = 0
        launchJob {
            resetUiState()
            closeFragment()
            pendingJob2?.onCancel()
            delay(500L)
            // The fill runs on Dispatchers.Main. The dialog is dismissed and the menu
            // invalidated only after it returns.
            withContext(Dispatchers.Main) {
                filledCount = Ref.IntRef().also { it.element = filledCount; fillPagesWithPictures(pictures, it) }.element
            }
            pendingJob2?.onConfirm()
            activity.invalidateOptionsMenu()
        }
    }

    fun resetSelection() {
        styleLayout.clearSelection()
    }

    /** Пересчитывает высоту страниц под текущий размер фрагмента. */
    fun updateLayoutHeight() {
        // Resizes the panel once the top layout is laid out, keeping the pager height. The other
        // styles height is kept; other heights are capped at gridItemSize, so 900 with a grid of
        // 750 gives 750. The text editor restores navigationHeight.
        if (currentHeight != maxHeight && isLayoutReady) {
            val layout = activity.findViewById<RelativeLayout>(R.id.top_ad_layout)
            if (layout != null) {
                if (layout.isLaidOut && !layout.isLayoutRequested) {
                    val savedHeight =
                        if (fragmentLayout.layoutParams.height == currentLayerIndex) currentLayerIndex else {
                            if (fragmentLayout.layoutParams.height >= gridItemSize) gridItemSize else fragmentLayout.layoutParams.height
                        }
                    val savedPagerHeight = viewPager.layoutParams.height
                    updatePageSize(
                        if (hasTextEditor()) navigationHeight else savedHeight,
                        false,
                        withCalculate = fragmentLayout.layoutParams.height != currentLayerIndex && !hasTextEditor()
                    )
                    viewPager.layoutParams.height = savedPagerHeight
                } else {
                    layout.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            v: View,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int
                        ) {
                            v.removeOnLayoutChangeListener(this)
                            val savedHeight =
                                if (fragmentLayout.layoutParams.height == currentLayerIndex) currentLayerIndex else {
                                    if (fragmentLayout.layoutParams.height >= gridItemSize) gridItemSize else fragmentLayout.layoutParams.height
                                }
                            val savedPagerHeight = viewPager.layoutParams.height
                            updatePageSize(
                                if (hasTextEditor()) navigationHeight else savedHeight,
                                false,
                                withCalculate = fragmentLayout.layoutParams.height != currentLayerIndex && !hasTextEditor()
                            )
                            viewPager.layoutParams.height = savedPagerHeight
                        }
                    })
                }
            }
        } else {
            updateGlobalLayoutListener()
        }
    }

    /**
     * Enables or disables the layer-down item.
     */
    fun setMenuEnabled(isEnabled: Boolean) {
        this.canMoveLayerDown = isEnabled
        activity.invalidateOptionsMenu()
    }

    /**
     * Forwards the texture scale to an open fill panel.
     */
    fun setTextureScale(textureScale: Float) {
        val fragment =
            activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        if (fragment is FillFragment) {
            fragment.onTextureScaleChanged(textureScale)
        }
    }

    /**
     * Undo. A step not bound to a page (page -1) affects every copy of a global layer, collected
     * here; other steps switch to their page first. The step is dispatched on the event of
     * pair.second's previousItem, the before item.
     */
    override fun onUndo(pair: Pair<BaseStyleHistoryItem, BaseStyleHistoryItem>) {
        var historyItem: BaseHistoryItem = pair.second
        val styleItem = pair.second.styleItem
        val page = styleItem.pageIndex
        val uuids = mutableListOf<Pair<StylePageFragment, StyleLayer<*, *>>>()
        if (page == -1) {
            getPagerAdapter()?.let { adapter ->
                val pageCount = adapter.itemCount
                repeat(pageCount) { index ->
                    val fragmentAtPage =
                        adapter.getFragmentAt(index) ?: return@repeat
                    fragmentAtPage.styleLayout?.let { styleLayout ->
                        styleLayout.globalLayers.forEach { layer ->
                            if (styleItem.uuid == layer.style.uuid) {
                                uuids.add(Pair(fragmentAtPage, layer))
                            }
                        }
                    }
                }
            }
        }
        if (page != -1 && page != viewPager.currentItem) {
            viewPager.setCurrentItem(page, false)
        }
        when (historyItem.previousItem?.event) {
            "CHANGE_STYLE" -> {
                val previous = historyItem.previousItem as StylePagesHistoryItem
                selectedNewSizeOfStyle(previous.stylePages, previous.saveParams, false)
            }
            "CHANGE_LAYER" -> {
                applyHistoryLayerOrder(pair)
            }
            "ADD" -> {
                restoreLayer(pair.second)
            }
            "REMOVE" -> {
                deleteLayer(pair.second)
            }
            "RATIO" -> {
                applyRatioHistory(pair.second)
            }
            "REPLACE" -> {
                onHistoryUndoReplace(pair)
            }
            "FILTER" -> {
                if (historyItem.previousItem != null) {
                    historyItem = historyItem.previousItem as BaseHistoryItem
                }
                applyPhotoHistory(historyItem as BaseStyleHistoryItem)
            }
            "ADD_PAGE" -> {
                restorePage(pair.second as PageHistoryItem)
            }
            "REMOVE_PAGE" -> {
                removePage(pair.second as PageHistoryItem)
            }
            else -> {
                applyHistoryItem(pair, uuids)
            }
        }
        // Every undo marks the style changed and may auto save.
        isDirty = true
        autoSaveIfNeeded()
    }

    /**
     * Redo, dispatched on the after item's own event; global steps are collected as in onUndo.
     */
    override fun onRedo(pair: Pair<BaseStyleHistoryItem, BaseStyleHistoryItem>) {
        val historyItem = pair.second
        val pageIndex = historyItem.styleItem.pageIndex
        val layersToUpdate = mutableListOf<Pair<StylePageFragment, StyleLayer<*, *>>>()

        // Items not bound to a page refer to global layers shared by all pages
        if (pageIndex == -1) {
            val pagerAdapter = getPagerAdapter()
            if (pagerAdapter != null) {
                for (i in 0 until pagerAdapter.itemCount) {
                    val fragment = pagerAdapter.getFragmentAt(i) ?: continue
                    fragment.styleLayout?.globalLayers?.forEach { layer ->
                        if (historyItem.styleItem.uuid == layer.style.uuid) {
                            layersToUpdate += fragment to layer
                        }
                    }
                }
            }
        }

        if (pageIndex != -1 && pageIndex != viewPager.currentItem) {
            viewPager.setCurrentItem(pageIndex, false)
        }

        when (historyItem.event) {
            "CHANGE_LAYER" -> applyStyleHistoryChange(pair)
            "ADD" -> restoreLayer(historyItem)
            "REMOVE" -> deleteLayer(historyItem)
            "FILTER" -> applyPhotoHistory(historyItem)
            "RATIO" -> restoreRatioHistory(historyItem)
            "ADD_PAGE" -> restorePage(historyItem as PageHistoryItem)
            "REMOVE_PAGE" -> removePage(historyItem as PageHistoryItem)
            "CHANGE_STYLE" -> {
                val current = historyItem as StylePagesHistoryItem
                selectedNewSizeOfStyle(
                    current.stylePages,
                    current.saveParams,
                    false
                )
            }
            "REPLACE" -> applyRedoHistory(pair)
            else -> redoLayerHistory(pair, layersToUpdate)
        }

        isDirty = true
        autoSaveIfNeeded()
    }

    // Event bridging helpers

    fun forwardActivityResult(intent: Intent) {
        // Delivers intent to the open panel with request code 2001 and result -1, which equals
        // Activity.RESULT_OK.
        val layout = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        layout?.onActivityResult(2001, -1, intent)
    }

    /**
     * Pushes a before item for the selected photo.
     */
    fun sendLayerEvent(event: String) {
        val photoLayer = styleLayout.selected as? PhotoLayer ?: return
        val item = photoLayer.createHistoryItem(event)
        pushHistoryItem(item)
    }

    private var firstRun = false

    private var withEdittext = false

    private var finalProgress2 = 0

    private var isExpanded = false

    private var styleCookies: Map<Int, StyleBase>? = null

    /**
     * Applies a picked int value to the selected layer; its meaning follows valueType per layer
     * type: colour, texture id, gradient id, style id or glow radius. Video playback stops first.
     */
    fun applyValue(value: Int, valueType: ValueType, cookie: StyleBase?, addToHistory: Boolean) {
        if (!hasStyleLayout()) return
        val layout = styleLayout
        layout.stopVideoPlayback()
        val layer = layout.selected
        layout.updateStylePageIfNeeded(layer)
        when (layer) {
            is StyleTextLayer -> {
                when (valueType) {
                    ValueType.BACKGROUND_COLOR -> layer.component.setBackgroundColor(value, true)
                    ValueType.TEXT_BORDER -> {
                        layer.component.setBorderColor(value)
                        layer.component.invalidate()
                    }
                    ValueType.SHADOW -> {
                        layer.component.setShadowColor(value, false)
                        layer.component.invalidate()
                    }
                    else -> layer.component.setFillColor(value, true)
                }
            }
            is SvgLayerElement -> {
                when (valueType) {
                    ValueType.SHADOW -> {
                        layer.svgView.setShadowColor(value)
                        layer.svgView.invalidate()
                    }
                    ValueType.ELEMENT_FILL -> {
                        layer.svgView.resetTexture()
                        layer.svgView.setColor(value)
                    }
                    ValueType.GLOW -> layer.svgView.applyCookies(layer.getCookie().also { it.glowColor = value })
                    ValueType.BORDER -> {
                        layer.svgView.setBorderColor(value)
                    }
                    ValueType.TEXTURE -> layer.svgView.setTexture(value, layer.getCookie())
                    else -> {}
                }
            }
            is WatermarkLayer -> {
                layer.textLayer.setFillColor(value, true)
                layer.reset()
            }
            is FillLayer -> if (valueType === ValueType.STYLE) {
                applyStyle(value, cookie, addToHistory)
            } else {
                layer.setColor(value)
                layout.invalidate()
            }
            is PhotoLayer -> {
                when (valueType) {
                    ValueType.SHADOW -> {
                        layer.setGlowRadius(value)
                        layout.invalidate()
                    }
                    ValueType.TEXTURE -> {
                        val newTextureId = TextureRepository.resolveTextureId(value)
                        val textureItem =
                            TextureRepository.getInstance().getTexture(newTextureId)
                        // A photo texture is shared through the app FileProvider and replaces the
                        // layer's media.
                        val uri = androidx.core.content.FileProvider.getUriForFile(
                            activity,
                            "com.ixlevia.posters.provider",
                            File(textureItem.path)
                        )!!
                        replaceLayerWithMedia(uri, textureItem.path, 0, false, false, newTextureId, cookie)
                    }
                    ValueType.STYLE -> applyStyle(value, cookie)
                    else -> {}
                }
            }
            is BackgroundLayer -> {
                // Any background change resets pageIndex to -1, so the next save creates a new
                // custom style.
                pageIndex = -1
                when (valueType) {
                    ValueType.TEXTURE, ValueType.CUSTOM_BACKGROUND -> {
                        backgroundApplier.selectTexture(value)

                        // For a style that is not custom, the original id of both styles becomes
                        // 1.
                        if (!CustomStyleBuilder.isCustomId(styleId)) {
                            (defaultStyleConfig!!.content as Style).originalId = 1
                            getStyle().originalId = 1
                        }
                        pendingJob2?.onCancel()
                        // Apply the texture off the main thread after a short delay, then refresh the screen
                        activity.lifecycleScope.launch {
                            delay(500)
                            // The texture is applied on the IO dispatcher after 500 ms, then the
                            // page and menu are redrawn.
                            withContext(Dispatchers.IO) {
                                onValueChanged(value, layer)
                            }
                            styleLayout.invalidate()
                            activity.invalidateOptionsMenu()
                            pendingJob2?.onConfirm()
                        }
                    }
                    ValueType.STYLE -> applyStyle(value, cookie)
                    ValueType.ORIGINAL_ID -> {
                        saveCurrentStyleId(value)
                    }
                    ValueType.GRADIENT -> {
                        if (!CustomStyleBuilder.isCustomId(styleId)) {
                            (defaultStyleConfig!!.content as Style).originalId = 1
                            getStyle().originalId = 1
                        }
                        val background = layer.style
                        background.textureId = -1
                        background.path = ""
                        background.videoStart = 0L
                        background.videoEnd = 0L
                        background.gradientId = value
                        layer.backgroundComponent.setGradient(value)
                    }
                    else -> {
                        if (!CustomStyleBuilder.isCustomId(styleId)) {
                            (defaultStyleConfig!!.content as Style).originalId = 1
                            getStyle().originalId = 1
                        }
                        val background = layer.style
                        background.color = value
                        background.gradientId = -1
                        background.textureId = -1
                        background.path = ""
                        background.videoStart = 0L
                        background.videoEnd = 0L
                        layer.backgroundComponent.setFillColor(value)
                    }
                }
            }
            is TextListLayer -> when (valueType) {
                ValueType.TEXT_BORDER -> {
                    layer.controllerView.setOutlineColor(value)
                }
                else -> {
                    layer.controllerView.setTextColor(value)
                }
            }
            is ShapeLayer -> when (valueType) {
                ValueType.BORDER -> {
                    layer.shapeComponent.setBorderColor(value)
                }
                else -> {
                    layer.shapeComponent.setFillColor(value)
                }
            }
            else -> {}
        }
    }

    /**
     * Any history change marks the style unsaved and may auto save.
     */
    override fun onHistoryChanged() {
        areChangesSaved = false
        isDirty = true
        autoSaveIfNeeded()
    }

    val toolbarHeight: Int
        get() {
            return bottomBar.height
        }

    /**
     * Applies an alpha value to the selected layer; the part it changes depends on valueType.
     */
    fun applyAlpha(alpha: Int, valueType: ValueType) {
        if (!hasStyleLayout()) return

        when (val layer = styleLayout.selected) {
            is StyleTextLayer -> {
                when (valueType) {
                    ValueType.BACKGROUND_COLOR -> layer.component.setBackgroundAlpha(alpha, true)
                    ValueType.SHADOW -> {
                        layer.component.setShadowAlpha(alpha, false)
                        layer.component.invalidate()
                    }
                    else -> layer.component.setOpacity(alpha)
                }
            }
            is SvgLayerElement -> {
                when (valueType) {
                    ValueType.SHADOW -> {
                        layer.svgView.setShadowAlpha(alpha)
                        layer.svgView.invalidate()
                    }
                    ValueType.ELEMENT_FILL -> layer.svgView.applyCookies(layer.getCookie().also { it.alpha = alpha })
                    ValueType.GLOW -> layer.svgView.applyCookies(layer.getCookie().also { it.glowAlpha = alpha })
                    else -> {}
                }
            }
            is WatermarkLayer -> {
                layer.textLayer.setOpacity(alpha)
                layer.reset()
            }
            is FillLayer -> {
                layer.setColorAlpha(alpha)
                styleLayout.invalidate()
            }
            is BackgroundLayer -> {
                layer.backgroundComponent.setAlpha(alpha)
            }
            is PhotoLayer -> {
                layer.setGlowColor(alpha)
                styleLayout.invalidate()
            }
            is TextListLayer -> {
                layer.controllerView.setTextAlpha(alpha)
            }
            is ShapeLayer -> when (valueType) {
                ValueType.BORDER -> {
                    layer.shapeComponent.setBorderAlpha(alpha)
                }
                else -> {
                    layer.shapeComponent.setFillAlpha(alpha)
                }
            }
            else -> {}
        }

    }

    /**
     * Records the selected photo's after state for event and refreshes its panel.
     */
    fun applyTextEvent(event: String) {
        val layer = styleLayout.selected as? PhotoLayer ?: return
        pushSyncHistoryItem(layer.createHistoryItem(event))
        updateSelectedLayerOptions()
    }

    /**
     * A new background file replaces the background's media, while the same path only refreshes
     * the page. Photos and fill layers take a file path or a uri.
     */
    fun applyStringValue(value: String, valueType: ValueType, cookie: StyleBase?) {
        val layer = styleLayout.selected
        if (layer is BackgroundLayer) {
            if (valueType == ValueType.BACKGROUND_PATH && value != layer.backgroundComponent.path) {
                val uri = Uri.fromFile(File(value))
                replaceLayerWithMedia(uri, value, layer.layerIndex, false, false, 0, cookie)
                return
            }
            if (styleLayout.selected == layer) {
                styleLayout.updateStylePageIfNeeded(layer)
            }
        } else if (layer is PhotoLayer || layer is FillLayer) {
            if (valueType == ValueType.BACKGROUND_PATH) {
                val uri = Uri.fromFile(File(value))
                replaceLayerWithMedia(uri, value, 0, false, false, 0, cookie)
            } else if (valueType == ValueType.URI) {
                val uri = Uri.parse(value)
                replaceLayerWithMedia(uri, null, 0, false, false, 0, cookie)
            }
        }
    }

    private var isTriplePane = false

    private var isThresholdQueryActive = false

    private var isOptionsMenuEnabled = false

    private var isStyleDirty = false

    private var isStylePreviewEnabled = false

    private var pendingPageIndex = 0

    /**
     * Handles back. Returns false when it consumed back inside the editor: a photo or palette
     * sub-screen, the fonts panel, the open keyboard or a selection. Otherwise it confirms the
     * dialog listener and returns true.
     */
    fun onBackPressed(): Boolean {
        val fragmentManager = activity.supportFragmentManager
        val shiftFragment = fragmentManager.findFragmentById(R.id.fragment_layout)
        if (shiftFragment is ShiftMenuFragment) saveSelectedLayer()

        if (styleId > 0) {
            if (PackDownloadFacade.getInstance().isPackDownloaded(styleId)) {
                val defaultPack = defaultStyleConfig!!
                PackDownloadFacade.getInstance().download(defaultPack)
                StyleUninstaller.uninstallPack(defaultStyleConfig)
                finishTextEditing()
            } else {
                val fm = activity.supportFragmentManager
                if (hasStyleLayout()) {
                    val fragment = fm.findFragmentById(R.id.fragment_layout)
                    if (fragment is PhotoOptionsFragment && fragment.onBackPressed()) {
                        (styleLayout.selected as? PhotoLayer)?.previewing = false
                        return false
                    }
                    if (fragment is FillFragment && fragment.isPaletteVisible()) {
                        fragment.onBackPressed()
                        return false
                    }

                    // Leaving aligning mode drops the dirty marks and resets the UI.
                    if (fragment is LayersAligningFragment) {
                        if (styleLayout.mainAligningLayer != -1) {
                            for (layer in styleLayout.touchableLayers)
                                layer.isDirty = false
                            styleLayout.mainAligningLayer = -1
                        }
                        resetUiState()
                    } else if (fragment is OtherStylesFragment) {
                        pendingJob?.onFabClosed()
                        photoListener?.onVisibilityToggled(false)
                        setSelectedState(false)
                    }

                    // The selected layer's panel height is set back and its after state recorded.
                    val layer = styleLayout.selected
                    if (layer != null) {
                        when (layer) {
                            is StyleTextLayer -> {
                                adjustHeightForLineCount(layer.textComponent.lineCount, layer.textComponent.isArabic)
                                layer.textComponent.isEditable = false
                            }

                            is TextListLayer -> adjustHeightForFonts(layer.controllerView.isTwoColumns())
                            else -> {
                                val isStickerCut = layer is PhotoLayer && layer.usesPhotoDelegate()
                                        || layer is StyleGifLayer
                                when {
                                    layer is WatermarkLayer -> {
                                        updatePageSize(
                                            height = baseHeight + activity.resources
                                                .getDimensionPixelSize(R.dimen.configuration_component_size)
                                        )
                                    }

                                    layer is FillLayer && fragment is GalleryFragment -> {
                                        updatePageSize(height = baseHeight)
                                    }

                                    else -> {
                                        if (layer is SvgLayerElement) {
                                            layer.setKeepSize(false)
                                            layer.svgView.invalidate()
                                        } else if (layer is PhotoLayer) {
                                            layer.previewing = false
                                        }
                                        updatePageSize(
                                            height = if (isStickerCut) 0 else this.baseOffset
                                        )
                                    }
                                }
                            }
                        }
                        pushSyncHistoryItem(layer.createHistoryItem("COMMON"))
                    }
                    // Back from the fonts panel pops only it, so the text panel under it keeps its
                    // layer and the height set above.
                    if (fragment is FontsFragment && fm.popBackStackImmediate()) return false
                }

                if (editText != null) {
                    isSaveRequested = true
                    hideSoftKeyboard(styleLayout.selected)
                    return false
                } else {
                    // Below the top entry: returning to fill options or watermark options
                    // reselects such a layer, and returning to the gallery syncs its models.
                    val backStackCount = fm.backStackEntryCount
                    if (backStackCount > 1) {
                        val backStackName = fm.getBackStackEntryAt(backStackCount - 2).name
                        when {
                            backStackName == FILL_OPTION_TAG && styleLayout.selected !is FillLayer -> {
                                styleLayout.setSelected(styleLayout.touchableLayers.firstOrNull { it is FillLayer && !it.isColorFill })
                            }

                            backStackName == WATERMARK_OPTION_TAG && styleLayout.selected !is WatermarkLayer -> {
                                styleLayout.setSelected(styleLayout.touchableLayers.firstOrNull { it is WatermarkLayer })
                            }

                            backStackName == GALLERY_TAG -> {
                                styleLayout.selected?.let {
                                    if (it.style is StyleFile) {
                                        val uri = (it.style as StyleFile).uri
                                        galleryViewModel?.run {
                                            showSimpleStyles = isLayerEditable(it)
                                            setSelectedPath("", uri, true)
                                        }
                                        layerPhotoViewModel?.run {
                                            isVideoLayer = (it.style as StyleFile).isVideo()
                                        }
                                    }
                                }
                            }
                        }
                        if (backStackName != PHOTO_SCREEN_TAG) {
                            pendingJob?.onFabClosed()
                            isSaveRequested = true
                        }
                    } else if (backStackCount == 1) {
                        isSaveRequested = true
                        resetSelection()
                        selectLayer(null)
                        pendingJob?.onFabClosed()
                    } else if (backStackCount == 0) {
                        // With no panel, a selection is cleared first; otherwise unsaved changes
                        // are saved or offered to save, or the preview is refreshed before
                        // leaving.
                        isSaveRequested = true
                        if (hasStyleLayout() && styleLayout.selected != null) {
                            styleLayout.clearSelection()
                            activity.invalidateOptionsMenu()
                            return false
                        } else {
                            if (hasUnsavedChanges) {
                                if (StudioLib.getSettings().getBoolean("AUTO_SAVE_PROJECT")) {
                                    isInitialized = true
                                    createOrUpdateCustomStyle(true)
                                } else {
                                    showSaveChangesDialog()
                                }
                            } else if (stylePreviewPending || isEmptyStyle) post {
                                val i = if (pageIndex != -1) pageIndex else styleId
                                updateStylePreview(i)
                                onPackChanged(defaultStyleConfig)
                            }
                            else onPackChanged(defaultStyleConfig)
                        }
                    }
                }
            }
        }

        pendingJob2?.onConfirm()
        return true
    }

    fun updateLayers() {
        styleLayout.updateStylePage()
    }

    /**
     * Text and text lists convert the percent to alpha; stickers and shapes take it as is.
     */
    fun onAlphaChanged(value: Int) {
        if (hasStyleLayout()) {
            when (val layer = styleLayout.selected) {
                is SvgLayerElement -> {
                    val color = layer.getCookie().newColor
                    // A layer without a color is drawn black
                    val fillColor = if (color == 0) Color.BLACK else color
                    layer.svgView.applyCookies(layer.getCookie().also { it.newColor = fillColor; it.alpha = value })
                    styleLayout.invalidate()
                }

                is StyleTextLayer -> {
                    layer.textComponent.setOpacity(ColorUtils.percentToAlpha(value))
                    styleLayout.invalidate()
                }

                is TextListLayer -> {
                    layer.controllerView.setTextAlpha(ColorUtils.percentToAlpha(value))
                    styleLayout.invalidate()
                }

                is ShapeLayer -> {
                    layer.shapeComponent.setShapeAlpha(value)
                    styleLayout.invalidate()
                }
            }
        }
    }

    fun setOptionsMenuEnabled(isEnabled: Boolean) {
        isOptionsMenuEnabled = isEnabled
        activity.invalidateOptionsMenu()
    }

    fun markInitialized(isInitialized: Boolean) {
        this.isInitialized = isInitialized
    }

    /**
     * Opens the layers screen with the page's cookies top-first, and photos carry the page id. The
     * selected index counts in that order, -1 for none.
     */
    fun openLayersMenu() {
        val cookies = ArrayList<StyleBase>()
        for (layer in styleLayout.touchableLayers.reversed()) {
            val cookie = layer.getCookie() ?: continue
            if (cookie is PhotoCookie) {
                cookie.pageIndex = styleLayout.stylePage?.id ?: -1
            }
            cookies.add(cookie)
        }
        val pages = StylePages(
            styleLayout.stylePageWidth, styleLayout.stylePageHeight,
            listOf(AnimationLayer(cookies))
        )
        val intent = Intent(activity, LayersMenuActivity::class.java).putExtra("STYLE_PAGE", pages)
        val selectedIndex = styleLayout.touchableLayers.reversed().indexOfFirst { it.isSelected }
        val layersIntent = intent.putExtra("SELECTED_LAYER_INDEX", selectedIndex)
            .putExtra("STYLE_PAGES_COUNT", getStyle().pages.size)
        activity.startActivityForResult(layersIntent, 124)
    }

    // Falls back to the default font where a text layer's font is not available
    fun replaceMissingFonts() {
        // Missing fonts are replaced by the default; an open fonts panel then selects the selected
        // layer's font.
        for (layer in styleLayout.touchableLayers.asSequence().filter { it is StyleTextLayer || it is TextListLayer }) {
            val fontId: Int
            if (layer is StyleTextLayer) {
                val component = layer.textComponent
                if (StudioLib.getFontManager().getFontById(component.fontId) == null) {
                    val font = StudioLib.getFontManager().getFontById(FontCatalog.defaultLimit)
                    component.setTypefaceStyle(font.typeface, font.id)
                }
                fontId = component.fontId
            } else {
                val textList = (layer as TextListLayer).controllerView
                val font = StudioLib.getFontManager().getFontById(FontCatalog.defaultLimit)
                if (StudioLib.getFontManager().getFontById(textList.getColumnValue()) == null) {
                    textList.setTypeface(font.typeface, font.id)
                }
                if (textList.listType == TextListType.PRICE && StudioLib.getFontManager().getFontById(textList.getSecondColumnValue()) == null) {
                    textList.setTypeface(font.typeface, font.id, true)
                }
                fontId = textList.getColumnValue()
            }
            if (!layer.isSelected) continue
            val fragment = activity.supportFragmentManager
                .findFragmentById(R.id.fragment_layout) as? FontsFragment ?: break
            fragment.setSelectedId(fontId)
        }
    }

    /**
     * Opens the sticker picker after 350 ms.
     */
    fun openStickersPage(packId: Int?) {
        pendingJob?.onFabOpened()
        post {
            val i = retrieveEmptyStyleBgMainColor()
            pageIndex = i
            delay(350)
            launchStickerPicker(packId)
        }
    }

    /**
     * Scales the pages into height, or into the full pager for the simple styles and background
     * fill panels, then applies currentHeight again.
     */
    fun fitPageToHeight(height: Int) {
        val ratio = styleLayout.stylePageWidth.toFloat() / styleLayout.stylePageHeight
        val availableHeight = height

        val fm = activity.supportFragmentManager
        val fragmentId = fm.findFragmentById(R.id.fragment_layout)
        val isBgLayer = styleLayout.selected is BackgroundLayer ||
                styleLayout.selected is FillLayer
        val shouldUseOrigin = fragmentId is SimpleStylesCoreFragment
                || (isBgLayer && fragmentId is FillFragment)
        val pageHeight = if (shouldUseOrigin) viewPager.height else availableHeight

        scalePages(calculatePageSize(ratio, viewPager.width, pageHeight))

        if (currentHeight != baseHeight && currentHeight != 0 && styleLayout.selected != null) {
            updatePageSize(
                height = currentHeight
            )
        }
    }

    private var isClipChanged = false

    private var isFilesChanged = false

    private var isOverlayEnabled = false

    /**
     * Leaves the preview mode of enableLayerControls: input is unlocked, the panel set back, and
     * the text, sticker or photo leaves its preview state.
     */
    fun updateSelectedLayerState() {
        styleLayout.inputLocked = false
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        when {
            fragment is FillFragment && fragment.valueType == ValueType.SHADOW -> {
                updatePageSize(
                    baseOffset2 + activity.resources.getDimensionPixelSize(R.dimen.bottom_bar_icon_size)
                )
            }
            styleLayout.selected is BackgroundLayer -> {
                updatePageSize(gridItemSize, true, false)
            }
            else -> {
                updatePageSize(baseOffset2)
            }
        }
        when (val selected = styleLayout.selected) {
            is StyleTextLayer -> selected.component.setEnabled(false)
            is SvgLayerElement -> selected.setKeepSize(false)
            is PhotoLayer -> selected.previewing = false
        }
    }

    /**
     * Enters preview mode: input is locked and the panel is set to the configuration component
     * size.
     */
    fun enableLayerControls() {
        styleLayout.inputLocked = true
        updatePageSize(
            activity.resources.getDimensionPixelSize(R.dimen.configuration_component_size)
        )
        when (val selected = styleLayout.selected) {
            is StyleTextLayer -> selected.component.setEnabled(true)
            is SvgLayerElement -> selected.setKeepSize(true)
            is PhotoLayer -> selected.previewing = true
        }
    }

    fun hideSelectionOverlay() {
        styleLayout.inputLocked = false
    }

    fun removeAlignObserver() {
        styleLayout.aligningLayersCountData.removeObserver(alignCountObserver)
    }

    fun prepareOptionsMenu(menu: Menu) {
        val favoriteItem = menu.findItem(R.id.menu_action_favourite_option)
        if (favoriteItem != null) {
            if (isEmptyStyle) {
                favoriteItem.isVisible = false
            } else {
                updateFavouriteMenuItem(favoriteItem)
            }
        }
    }

    fun showSelectionOverlay() {
        styleLayout.inputLocked = true
    }

    /**
     * Moves the selected layer by one step, clamped to the page. Moving down by 80 with the bottom
     * at 950 of 1000 overshoots by 30, so the step is reduced by signumY × 30. A layer already at
     * the edge does not move.
     */
    fun shiftSelectedLayer(shiftDirection: ShiftDirection, currentMultiplier: Float, firstTime: Boolean) {
        val layer = styleLayout.selected
        if (layer != null) {
            val shiftSize = ScreenScale.sizeFor(
                styleLayout.width, styleLayout.height, ScreenScale.defaultMultiplier * currentMultiplier
            )
            var shiftPoint = shiftDirection.toShiftOffset(shiftSize.offsetX, shiftSize.offsetY)
            val rect = layer.rect
            val newRect = RectF(rect)
            newRect.offset(shiftPoint.offsetX, shiftPoint.offsetY)
            val targetRect = RectF()
            styleLayout.copyDrawingRect(targetRect)
            
            when (shiftDirection) {
                ShiftDirection.DOWN -> {
                    shiftPoint = if (rect.bottom < targetRect.bottom) {
                        if (newRect.bottom >= targetRect.bottom) {
                            val delta = newRect.bottom - targetRect.bottom
                            shiftPoint.copy(offsetY = shiftPoint.offsetY - shiftDirection.signumY * delta)
                        } else {
                            shiftPoint
                        }
                    } else {
                        ShiftOffset.zero
                    }
                }
                ShiftDirection.UP -> {
                    shiftPoint = if (rect.top > targetRect.top) {
                        if (newRect.top <= targetRect.top) {
                            val delta = targetRect.top - newRect.top
                            shiftPoint.copy(offsetY = shiftPoint.offsetY - shiftDirection.signumY * delta)
                        } else {
                            shiftPoint
                        }
                    } else {
                        ShiftOffset.zero
                    }
                }
                ShiftDirection.LEFT -> {
                    shiftPoint = if (rect.left > targetRect.left) {
                        if (newRect.left <= targetRect.left) {
                            val delta = targetRect.left - newRect.left
                            shiftPoint.copy(offsetX = shiftPoint.offsetX - shiftDirection.signumX * delta)
                        } else {
                            shiftPoint
                        }
                    } else {
                        ShiftOffset.zero
                    }
                }
                ShiftDirection.RIGHT -> {
                    shiftPoint = if (rect.right < targetRect.right) {
                        if (newRect.right >= targetRect.right) {
                            val delta = newRect.right - targetRect.right
                            shiftPoint.copy(offsetX = shiftPoint.offsetX - shiftDirection.signumX * delta)
                        } else {
                            shiftPoint
                        }
                    } else {
                        ShiftOffset.zero
                    }
                }
                ShiftDirection.CENTER_HORIZONTAL -> centerSelectedLayerHorizontally()
                ShiftDirection.CENTER_VERTICAL -> centerSelectedLayer()
                ShiftDirection.NONE -> {}
            }
            
            if (!shiftPoint.isZero) {
                layer.onPan(shiftPoint.offsetX, shiftPoint.offsetY)
                styleLayout.postInvalidate()
            }
        }
    }

    /**
     * Centres the selected layer horizontally as one history step.
     */
    fun centerSelectedLayerHorizontally() {
        styleLayout.selected?.takeIf { it !is WatermarkLayer && it !is BackgroundLayer }?.let { layer ->
            if (layer is PhotoLayer && !layer.usesPhotoDelegate()) return@let
            pushHistoryItem(layer.createHistoryItem("COMMON"))
            when (layer) {
                is StyleTextLayer -> layer.component.resetPaint()
                is SvgLayerElement -> layer.svgView.centerHorizontally()
                is PhotoLayer -> layer.rotatePhoto()
                is StyleGifLayer -> layer.gifComponent.centerHorizontally()
                is TextListLayer -> layer.controllerView.centerHorizontally()
                is ShapeLayer -> layer.shapeComponent.centerHorizontal()
            }
            pushSyncHistoryItem(layer.createHistoryItem("COMMON"))
        }
    }

    /**
     * Closes an open keyboard, unregisters from EventBus in pro builds, and notifies the page.
     */
    fun onResumeView() {
        val focus = activity.currentFocus
        if (focus is CustomEditText) {
            hideSoftKeyboard(styleLayout.selected)
        }
        if (AppConstants.isProVersion) {
            org.greenrobot.eventbus.EventBus.getDefault().unregister(this)
        }
        if (hasStyleLayout()) {
            styleLayout.onLayersChanged()
        }
    }

    fun undo() {
        historyManager.undo()
    }

    fun isSelectedInteractive(): Boolean {
        return isLayerInteractive(styleLayout.selected)
    }

    /**
     * Adds a global layout listener to the view pager.
     */
    fun addLayoutListener() {
        val size = Ref.ObjectRef<Int?>()
        viewPager.viewTreeObserver.addOnGlobalLayoutListener(LayoutSizeListener(size, this))
    }

    /**
     * Applies adjustments to the layer that the photo model names.
     */
    fun applyPhotoAdjustments(photoAdjustments: PhotoAdjustments?) {
        val viewModel = layerPhotoViewModel
        var selectedLayerUuid: UUID? = null
        if (viewModel != null) {
            selectedLayerUuid = viewModel.layerUuid
        }
        var photoLayer: PhotoLayer? = null
        if (selectedLayerUuid != null) {
            photoLayer = findLayerByUuid(selectedLayerUuid) as? PhotoLayer
        }
        onPhotoAdjustmentsChanged(photoAdjustments?.copy(), photoLayer, false)
    }

    fun redo() {
        historyManager.redo()
    }

    /**
     * Aligns every layer marked dirty and not drawn to the selected layer's rect. The first touch
     * of a layer stores its before item and cookie.
     */
    fun alignLayers(alignType: AlignType) {
        val selected = styleLayout.selected
        if (selected != null) {
            val mutableList = mutableListOf<StyleLayer<*, *>>()
            for (layer in styleLayout.touchableLayers) {
                if (layer.isDirty && !layer.isDrawn) mutableList.add(layer)
            }
            for (styleLayer in mutableList) {
                if (!cookies.containsKey(styleLayer.style.uuid)) {
                    val item = styleLayer.createHistoryItem("COMMON")
                    historyItems.add(item)
                    val style = styleLayer.getCookie(true)!!
                    cookies.put(styleLayer.style.uuid, style)
                }

                when (styleLayer) {
                    is StyleTextLayer -> {
                        val baseTextComponent = styleLayer.component
                        if (baseTextComponent is TextComponent)
                            baseTextComponent.alignToBounds(selected.rect, alignType)
                    }
                    is SvgLayerElement -> {
                        styleLayer.svgView.align(selected.rect, alignType)
                    }
                    is PhotoLayer -> {
                        styleLayer.alignPhoto(selected.rect, alignType)
                    }
                    is StyleGifLayer -> {
                        styleLayer.gifComponent.alignTo(selected.rect, alignType)
                    }
                    is TextListLayer -> {
                        styleLayer.controllerView.alignToRect(selected.rect, alignType)
                    }
                    is ShapeLayer -> {
                        styleLayer.shapeComponent.alignToBounds(selected.rect, alignType)
                        styleLayout.invalidate()
                    }
                }
            }
        }
    }

    /**
     * Detaches the pager, listeners and animator, clears history and releases the page.
     */
    fun releaseResources() {
        viewPager.adapter = null
        viewPager.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
        eventManager.removeListener(this)
        fadeAnimator.removeAllListeners()
        fadeAnimator.cancel()
        eventManager.removeAllListeners()
        if (historyManager.isListener(this as HistoryManager.HistoryListener<BaseHistoryItem>)) {
            historyManager.setListener(null)
            historyManager.setUndoRedoListener(null)
        }
        historyManager.clear()
        if (hasStyleLayout()) {
            styleLayout.release()
        }
    }

    /**
     * Applies a result style; unless it was saved, the change flags compare it with the default
     * style.
     */
    fun applyResultStyle(resultStyle: Style, isSaved: Boolean) {
        updatePageSize(0, false)
        runWithAnimation(false)
        if (isSaved) {
            onCustomStyleSaved(false)
        } else {
            backgroundChanged = hasStyleChanges((defaultStyleConfig!!.content as Style).deepCopy(), resultStyle)
            isClipChanged = (defaultStyleConfig!!.content as Style).clip != resultStyle.clip
            isFilesChanged = (defaultStyleConfig!!.content as Style).files != resultStyle.files
        }
        getStyle().pages = resultStyle.pages
        getStyle().audio = resultStyle.audio
        getStyle().clip = resultStyle.clip
        getStyle().files = resultStyle.files
        getStyle().saveParams = resultStyle.saveParams
    }

    /**
     * Updates the undo item and the FAB.
     */
    override fun onUndoAvailableChanged(isAvailable: Boolean) {
        available = isAvailable
        activity.invalidateOptionsMenu()
        val noSelection = !hasStyleLayout() || styleLayout.selected == null
        pendingJob?.onFabShowChanged(alignEnabled && !isAvailable && noSelection)
    }

    fun getEventManager(): SoftKeyboardWatcher {
        return eventManager
    }

    /**
     * Drops a newly added selected layer whose pending item is REMOVE; the pending item is
     * cleared.
     */
    fun finishPendingChange() {
        if (hasStyleLayout()) {
            val layer = styleLayout.selected
            if (layer != null && lastHistoryItem?.styleItem?.uuid == layer.style.uuid) {
                if (lastHistoryItem?.event == "REMOVE") {
                    styleLayout.removeSelectedLayer(false)
                }
            }
        }
        lastHistoryItem = null
    }

    /**
     * Loads the preview, then restarts the editor once it is loaded.
     */
    fun loadStyleImage() {
        styleLayout.setSelected(null)
        // Load style preview image
        stylePreviewView.loadImageWithCallback(
            StudioLib.getApiClient().getPackPath(defaultStyleConfig!!),
            R.drawable.ic_placeholder_editor,
            true,
            PosterPackManager.isBizStyleId(defaultStyleConfig!!.packId)
        ) { drawable ->
            reloadWithResource(drawable)
        }
    }

    /**
     * Only stores the before item; nothing is recorded until pushSyncHistoryItem.
     */
    override fun pushHistoryItem(item: BaseStyleHistoryItem) {
        lastHistoryItem = item
    }

    /**
     * Records item after the pending before item when both have the same class but differ, when
     * their events differ, or when both are CHANGE_LAYER. Two equal TextHistoryItems record
     * nothing. The pending item is cleared when item has its class.
     */
    override fun pushSyncHistoryItem(item: BaseStyleHistoryItem) {
        val historyItem = lastHistoryItem
        if (historyItem != null) {
            when {
                item::class.java == historyItem::class.java && item != historyItem -> {
                    recordHistoryItem(item)
                }
                item.event != historyItem.event -> {
                    recordHistoryItem(item)
                }
                item.event == "CHANGE_LAYER" && historyItem.event == "CHANGE_LAYER" -> {
                    recordHistoryItem(item)
                }
            }
        }
        if (item::class.java == lastHistoryItem?.javaClass) {
            lastHistoryItem = null
        }
    }

    /**
     * Commits the alignment as one history pair per layer, then goes back.
     */
    fun restoreAlignedLayers() {
        if (styleLayout.mainAligningLayer != -1) {
            for (item in historyItems) {
                pushHistoryItem(item)
                pushSyncHistoryItem(styleLayout.touchableLayers.first {
                    item.styleItem.uuid == it.style.uuid
                }.createHistoryItem("COMMON"))
            }
            historyItems.clear()
            cookies.clear()
            activity.onBackPressed()
        }
    }

    /**
     * Stores the selected layer's state as the pending before item.
     */
    override fun onViewAction(viewId: Int) {
        val layer = styleLayout.selected ?: return
        lastHistoryItem = layer.createHistoryItem("COMMON")
    }

    fun applyCookie(style: StyleBase) {
        styleLayout.selected?.applyCookie(style)
    }

    private var isAnimationRefreshNeeded = false

    // Save shows once the design has changes, or from the start when ALWAYS_SHOW_SAVE was sent.
    private val isShareVisible get() = alwaysShowSave || hasUnsavedChanges

    // Repeats a mask move or scale of a global item on its copies on the other pages
    fun applySelectedTransform(deltaX: Int?, deltaY: Int?, deltaScale: Float?) {
        // Runs for a move (both x and y) or a scale, and only for global items (page -1).
        if (deltaX != null && deltaY != null || deltaScale != null) {
            val selected = styleLayout.selected
            if (selected != null) {
                if (selected.style?.pageIndex != -1) return
                val adapter = getPagerAdapter() ?: return

                for (index in 0 until adapter.itemCount) {
                    val fragment = adapter.getFragmentAt(index) ?: continue
                    val layout = fragment.styleLayout ?: continue
                    val layers = layout.globalLayers
                    for (layer in layers) {
                        if (selected.style.uuid == layer.style.uuid && selected.uuid != layer.uuid) {
                            if (deltaX != null && deltaY != null) {
                                (layer as? PhotoLayer)?.translateMask(deltaX, deltaY)
                            }
                            if (deltaScale != null) {
                                (layer as? PhotoLayer)?.setShiftX(deltaScale)
                            }
                            layout.invalidate()
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the menu, navigation and panel height for a photo options sub-screen.
     */
    fun onOptionSelected(option: Option) {
        when (option) {
            Option.DISMISSED -> {
                setMenuEnabled2(true)
                setNavigationVisible(true)
                updatePageSize(currentPosition)
            }
            Option.DEFAULT -> {
                setNavigationVisible(true)
                setMenuEnabled2(true)
                updatePageSize(activity.resources.getDimensionPixelSize(R.dimen.photo_options_fragment_height))
            }
            Option.GALLERY -> {
                setMenuEnabled2(false)
                setNavigationVisible(false)
                updatePageSize(gridItemSize)
            }
            Option.TUNE -> {
                setMenuEnabled2(false)
                setNavigationVisible(false)
                updatePageSize(activity.resources.getDimensionPixelSize(R.dimen.tune_fragment_height))
            }
            Option.FILTERS -> {
                setMenuEnabled2(false)
                setNavigationVisible(false)
                updatePageSize(activity.resources.getDimensionPixelSize(R.dimen.filters_fragment_height))
            }
            Option.SHADOW -> {
                setMenuEnabled2(false)
                setNavigationVisible(false)
                (styleLayout.selected as? PhotoLayer)?.setAutoAlignEnabled(true)
                updatePageSize(gridItemSize)
            }
        }
    }

    /**
     * Sets the GIF duration multiplier as one history step.
     */
    fun setAnimationDuration(durationMultiplier: Int) {
        val layer = styleLayout.selected
        if (layer is StyleGifLayer) {
            val oldHistory = layer.createHistoryItem("COMMON")
            pushHistoryItem(oldHistory)
            layer.gifComponent.durationScale = durationMultiplier.toFloat()
            val newHistory = layer.createHistoryItem("COMMON")
            pushSyncHistoryItem(newHistory)
        }
    }

    fun runWithAnimation(animate: Boolean) {
        activity.runOnUiThread { setLayoutAnimated(animate) }
    }

    fun onDismissSegmentationDialog() {
        activity.lifecycleScope.launch {
            if (!hasStyleLayout()) {
                viewPager.awaitPageSelected()
            }
            val selected = styleLayout.selected as? PhotoLayer ?: return@launch
            val style = selected.style

            if (style.uri.isEmpty()) {
                val name = style.path + style.name
                galleryViewModel!!.setSelectedPath(name)
            } else {
                galleryViewModel!!.setSelectedPath(null, style.uri)
            }
        }
    }

    /**
     * Refreshes the menu items.
     */
    fun updateMenuItems(menu: Menu) {

        menu.findItem(R.id.menu_action_animation)?.isVisible = isAnimationRefreshNeeded
        menu.findItem(R.id.menu_action_resize)?.isVisible = isHistoryEnabled

        if (hasStyleLayout()) {
            // With a photo layer present but nothing selected, the UI state is reset. The menu is
            // being prepared now, so it is not invalidated again (that would prepare it every frame).
            if (styleLayout.selected == null && styleLayout.getPhotoLayer() != null) {
                resetUiState(invalidateMenu = false)
            }

            menu.findItem(R.id.menu_action_aligning)?.isVisible = canAlignLayer(styleLayout.selected)

            menu.findItem(R.id.menu_action_attaching)?.title = activity.getString(
                if (StudioLib.getRemoteConfig().getBoolean("ALLOW_ATTACHING")) {
                    R.string.disable_attaching
                } else {
                    R.string.enable_attaching
                }
            )

            updateLayerMenu(menu)

            menu.findItem(R.id.menu_action_animation)?.isVisible = isAnimationRefreshNeeded

            menu.findItem(R.id.menu_action_auto_fill)?.isVisible = customWatermarkStyle

            pendingJob?.onFabShowChanged(
                alignEnabled &&
                    styleLayout.selected == null &&
                    !historyManager.canUndo()
            )

            menu.findItem(R.id.menu_action_undo)?.let {
                it.isVisible = isEditing
                setMenuItemEnabled(it, available)
            }

            menu.findItem(R.id.menu_action_redo)?.let {
                it.isVisible = isTouchEnabled
                setMenuItemEnabled(it, isAvailable)
            }

            menu.findItem(R.id.menu_action_share)?.isVisible = isShareVisible
            // A design keeps at least one page, so its only page cannot be removed.
            menu.findItem(R.id.menu_action_remove_page)?.isVisible = getStyle().pages.size > 1
        }

        updateMaskMenuItem(menu)
        updateDebugMenuItems(menu)
    }

    /**
     * Slider changes for text, watermark, text list and shape. The spacing sliders subtract 50, so
     * 70 gives 20 and 50 gives 0.
     */
    override fun onViewProgressChanged(viewId: Int, progress: Int) {
        styleLayout.selected?.let {
            if (it is StyleTextLayer) {
                when (viewId) {
                    R.id.letters_number_picker, R.id.letters_progress_bar -> {
                        it.component.applyTextSize(BaseTextComponent.seekToScale(progress), true)
                    }
                    R.id.lines_number_picker, R.id.lines_progress_bar -> {
                        it.component.applyLetterSpacing(BaseTextComponent.seekToSize(progress - 50), true)
                    }
                    R.id.text_size_number_picker, R.id.text_size_progress_bar -> {
                        it.component.setTextSizeFull(TextSizeScale.scaleToTextSize(progress), true, true, true)
                    }
                }
            } else if (it is WatermarkLayer) {
                when (viewId) {
                    R.id.watermark_scale_progress_bar -> {
                        it.setScaleProgress(progress)
                    }
                }
            } else if (it is TextListLayer) {
                when (viewId) {
                    R.id.lettersNumberPicker, R.id.lettersProgressBar -> {
                        it.controllerView.setLetterSpacing(BaseTextComponent.seekToScale(progress))
                    }
                    R.id.linesNumberPicker, R.id.linesProgressBar -> {
                        it.controllerView.setLineSpacing(BaseTextComponent.seekToSize(progress - 50))
                    }
                    R.id.textSizeNumberPicker, R.id.textSizeProgress -> {
                        it.controllerView.setTextSize(TextSizeScale.scaleToTextSize(progress, 20))
                    }
                }
            } else if (it is ShapeLayer) {
                when (viewId) {
                    R.id.seekbar -> it.shapeComponent.setShapeAlpha(progress)
                }
            }
        }
    }

    /**
     * Shows download errors for app styles while a non-custom style is edited, unless the simple
     * styles panel is open.
     */
    fun onDownloadEvent(event: DownloadEvent) {
        if (activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) is SimpleStylesCoreFragment) return
        val styleId = event.getPackId()
        val poster = PosterPackManager
        if (poster.isAppStyleId(styleId) && !poster.isBizStyleId(this.styleId)) {
            org.greenrobot.eventbus.EventBus.getDefault().removeStickyEvent(event)
            pendingJob2?.onConfirm()
            when (event.getErrorCode()) {
                -100 -> AddOnDownloadController.showDefaultErrorDialog(R.string.connection_error, activity)
                1006 -> AddOnDownloadController.showDefaultErrorDialog(R.string.not_enough_space_error, activity)
                1008 -> AddOnDownloadController.showDefaultErrorDialog(R.string.some_download_error, activity)
                else -> AddOnDownloadController.showDownloadError(
                    event.getErrorCode().toString(),
                    event.getPackId(),
                    event.getErrorCode(),
                    event.getErrorDetails(),
                    activity
                )
            }
        }
    }

    /**
     * Removes the current page as one history step.
     */
    fun removeCurrentPage() {
        val currentPageIndex = viewPager.currentItem
        val prevPages = getStyle().pages.map { it.copy() }

        val prevHistoryId = getPagerAdapter()?.getItemId(currentPageIndex) ?: nextHistoryId()
        val newPageId = prevPages.maxByOrNull { it.id }!!.id
        val emptyStyleItem = EmptyStyleItem(newPageId)
        // The before item is ADD_PAGE, so undo restores the page; both items hold the removed
        // page.
        pushHistoryItem(
            PageHistoryItem(
                "ADD_PAGE",
                prevHistoryId,
                emptyStyleItem,
                prevPages[currentPageIndex],
                currentPageIndex + 1
            )
        )

        getStyle().pages = getStyle().pages.filterIndexed { i, _ -> i != currentPageIndex }
        val newPages = getStyle().pages.map { it.copy() }
        viewPager.offscreenPageLimit = newPages.size
        getPagerAdapter()?.removeFragmentArgs(currentPageIndex)
        if (currentPageIndex >= newPages.size) {
            viewPager.setCurrentItem(newPages.size - 1, false)
        } else {
            viewPager.setCurrentItem(currentPageIndex, false)
        }

        pushSyncHistoryItem(
            PageHistoryItem(
                "REMOVE_PAGE",
                prevHistoryId,
                emptyStyleItem,
                prevPages[currentPageIndex],
                currentPageIndex
            )
        )

        updateNavigationVisibility()
        onPageAddedHook()
    }

    fun refreshFontFragment() {
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        if (fragment is FontsFragment) {
            activity.lifecycleScope.launch {
                if (!hasStyleLayout()) {
                    viewPager.awaitPageSelected()
                }
                if (fragment.isAdded) {
                    val layer = styleLayout.selected
                    if (layer is StyleTextLayer) {
                        fragment.updateFontFragment(layer.component.fontId)
                    }
                }
            }
        }
    }

    private var isUppercaseLocked = false

    private var isAwaitingHistoryClosure = false

    /**
     * Sets styleLayout to the page's layout, retrying every 50 ms until it exists.
     */
    override fun onPageSelected(position: Int) {
        updateNavigationVisibility()
        onPageAddedHook()

        val fragment = getPagerAdapter()?.getFragmentAt(position)
        if (fragment != null) {
            stylePageFragment = fragment

            if (fragment.styleLayout == null) {
                // if no joy, let's delay even more
                postDelayed(50) {
                    onPageSelected(position)
                }

                return
            }

            styleLayout = (fragment.styleLayout?.apply {
                // Do not show selection when shift menu is showing
                if (isShiftMenuShown()) release() else refreshLayerSelection()
            }!!)
        }
    }

    /**
     * Checks a download of an empty style's parent style, or of an app style.
     */
    fun handleStyleEvent(event: DownloadEvent) {
        if (activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) !is SimpleStylesCoreFragment) {
            val id = event.packId
            if (id == StudioLib.getRemoteConfig().getInt("NEW_STYLE_PARENT_STYLE") && isEmptyStyle) {
                val pack = defaultStyleConfig
                if (pack != null && !handleStyleLoadError(pack)) {
                    notifyShowHelp(true)
                }
            } else if (PosterPackManager.isAppStyleId(id) && !PosterPackManager.isBizStyleId(styleId)) {
                EventBus.getDefault().removeStickyEvent(event)
                val pack = StudioLib.getPacksStore().getPack(id)
                if (pack.isInstalled && !handleStyleLoadError(pack)) {
                    notifyShowHelp(true)
                }
            }
        }
    }

    /**
     * Selects the selected layer again.
     */
    fun refreshSelected(recordToHistory: Boolean) {
        pendingJob?.onFabClosed()

        styleLayout.setSelectedLayer(styleLayout.selected, recordToHistory)
    }

    fun refreshGalleryFragment() {
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        if (fragment is GalleryFragment) {
            fragment.loadData()
        } else if (fragment is PhotoOptionsFragment) {
            fragment.updateGalleryFragment()
        }
    }

    /**
     * IME Done on the watermark field redraws the page.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            activity.runOnUiThread { refreshSelectedLayer(this) }
            return true
        }

        return false
    }

    /**
     * Ends text editing.
     */
    fun finishTextEditing() {
        if (editText != null) {
            val selectedLayer = styleLayout.selected
            if (selectedLayer is StyleTextLayer || selectedLayer is WatermarkLayer) {
                hideSoftKeyboard(selectedLayer)
            }
        }
    }

    /**
     * Registers EventBus in pro builds, re-clicks the focused editor after 100 ms, and refreshes
     * the page.
     */
    fun onResume() {
        if (AppConstants.isProVersion) {
            EventBus.getDefault().register(this)
        }

        if (activity.currentFocus is CustomEditText) {
            postDelayed(100) { activity.currentFocus?.callOnClick() }
        }

        updateGlobalLayoutListener()

        if (hasStyleLayout()) {
            val selected = styleLayout.selected
            styleLayout.updateStylePage()
            styleLayout.setSelected(selected)
        }
    }

    /**
     * Deletes the temporary render on the IO dispatcher.
     */
    fun removeTempBg() {
        if (imageUri != null) {
            activity.lifecycleScope.launch(Dispatchers.IO) {
                FileIOTools.removeFile(activity, imageUri)
                imageUri = null
            }
        }
    }

    /**
     * After font changes, records a REMOVE/ADD pair.
     */
    fun recordLayerChange(previousSelectedLayer: StyleLayer<*, *>?) {
        if (previousSelectedLayer !is StyleTextLayer && previousSelectedLayer !is WatermarkLayer) return

        val textLayer = if (previousSelectedLayer is StyleTextLayer) {
            previousSelectedLayer.component
        } else {
            (previousSelectedLayer as WatermarkLayer).textLayer
        }
        // record REMOVE ADD items
        if (hasFontChanges) {
            hasFontChanges = false

            if (textLayer.text.isNotEmpty()) {
                val previousLayerHistoryItem = previousSelectedLayer.createHistoryItem(HISTORY_EVENT_REMOVE)
                previousLayerHistoryItem.isSelected = true
                pushHistoryItem(previousLayerHistoryItem)
                val currentLayerHistoryItem = previousSelectedLayer.createHistoryItem(HISTORY_EVENT_ADD)
                currentLayerHistoryItem.isSelected = true
                pushSyncHistoryItem(currentLayerHistoryItem)
                notifyShowHelp(true)
            }
        }
    }

    /**
     * Runs the action now, or after the keyboard closes.
     */
    fun runAfterKeyboardClosed(whenKeyboardClosed: () -> Unit) {
        if (editText == null) {
            return whenKeyboardClosed()
        }

        val selectedLayer = styleLayout.selected
        if (selectedLayer == null) {
            return whenKeyboardClosed()
        }

        if (selectedLayer is StyleTextLayer || selectedLayer is WatermarkLayer) {
            uiThread { hideSoftKeyboard(selectedLayer, onDone = whenKeyboardClosed) }
        } else {
            whenKeyboardClosed()
        }
    }

    /**
     * Writes the flags that restoreState reads.
     */
    fun saveState(outState: Bundle) {
        outState.putBoolean(IS_EMPTY_STYLE_KEY, isEmptyStyle)
        outState.putBoolean(IS_CUSTOM_WATERMARK_STYLE, customWatermarkStyle)
        outState.putBoolean(ALWAYS_SHOW_SAVE_KEY, alwaysShowSave)
        outState.putBoolean(IS_SAVE_DIALOG_SHOWN_KEY, isInitialized)
        outState.putBoolean(ARE_CHANGES_SAVED_KEY, areChangesSaved)
        outState.putSerializable(SIMPLE_STYLES_LIST_KEY, appliedStyleIds)
        outState.putInt(SAVED_STYLE_ID_KEY, pageIndex)
    }

    /**
     * Syncs the panel selections with the selected layer.
     */
    fun updateSelectedLayerOptions() {
        val selectedLayer = styleLayout.selected
        if (selectedLayer is BackgroundLayer) {
            val backgroundComponent = selectedLayer.backgroundComponent
            if (backgroundComponent.textureId == -1) {
                selectedLayer.style.simpleStyleId = 0
                selectedLayer.style.textureId = -1
                backgroundApplier.selectColor(
                    ColorUtils.withAlpha(
                        backgroundComponent.fillColor,
                        backgroundComponent.alpha
                    )
                )
            } else {
                backgroundApplier.selectTexture(backgroundComponent.textureId)
            }
        } else if (selectedLayer is PhotoLayer) {
            val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)

            if (fragment is PhotoOptionsFragment) {
                    fragment.updateShadowArguments(selectedLayer)
            }
        } else if (selectedLayer?.isStickerLayer == true) {
            val fillLayer = selectedLayer as FillLayer
            StudioLib.getRemoteConfig().setString("LAST_SELECTED_FILL_COLOR", ColorUtils.toHexString(fillLayer.fillColor()))
            if (lastHistoryItem?.event == HISTORY_EVENT_REMOVE) {
                val currentLayerHistoryItem = fillLayer.createHistoryItem(HISTORY_EVENT_ADD)
                currentLayerHistoryItem.isSelected = false
                pushSyncHistoryItem(currentLayerHistoryItem)
            }

            if (StudioLib.getRemoteConfig().getBoolean("HELP_LAYERS_ORDER")) {
                if (styleLayout.layers.size > 1) {
                    notifyShowHelp(true)
                }
            }
        }
    }

    /**
     * Applies the layer operations from the layers screen.
     */
    suspend fun updateLayersOperations(operationList: List<LayerOperation>) {
        if (operationList.isEmpty()) return

        val operations = operationList
        // Wait for a page so styleLayout exists before any layer is touched.
        if (!hasStyleLayout()) {
            viewPager.awaitPageSelected()
        }

        // Renumbers the layers from 1: indexes 1, 3, 4 become 1, 2, 3.
        styleLayout.touchableLayers.toList().forEachIndexed { index, layer ->
            if (index + 1 != layer.style.layerIndex) {
                styleLayout.touchableLayers.toList()[index].setIndex(index + 1)
            }
        }

        operations.forEach { operation ->
            when (operation) {
                is LayerOperation.Clone -> {
                    val layerToClone = if (operation.layerUUID.isNotEmpty()) {
                        val uuid = UUID.fromString(operation.layerUUID)
                        styleLayout.touchableLayers.firstOrNull { it.style.uuid == uuid }
                    } else {
                        styleLayout.touchableLayers.toList().getOrNull(operation.position)
                    }

                    val uuid = UUID.fromString(operation.clonedLayerUUID)
                    copyLayer(layerToClone, uuid, styleLayout.touchableLayers.size + 1)
                    styleLayout.reorderLayers()
                }
                is LayerOperation.Select -> {
                    activity.lifecycleScope.launch { updateLayersOperations(operation, this@StyleController) }
                }
                is LayerOperation.Remove -> {
                    val layerToRemove = if (operation.layerUUID.isNotEmpty()) {
                        val uuid = UUID.fromString(operation.layerUUID)
                        styleLayout.touchableLayers.firstOrNull { it.style.uuid == uuid }
                    } else {
                        styleLayout.touchableLayers.toList().getOrNull(operation.position)
                    }

                    removeLayer(layerToRemove)
                }
                is LayerOperation.ChangePosition -> {
                    styleLayout.moveLayer(operation.oldPosition, operation.newPosition)
                    styleLayout.reorderLayers()
                }
            }
        }

        styleLayout.reorderLayers()
        styleLayout.invalidate()
    }

    @Subscribe
    fun onLayerAlignCenterEvent(event: CenterAlignEvent) {
        // Centres a text with (width − text width) / 2, so 1080 and 400 give 340.
        val selectedLayer = styleLayout.selected
        if (selectedLayer != null && (selectedLayer is StyleTextLayer || selectedLayer is SvgLayerElement)) {
            pushHistoryItem(selectedLayer.createHistoryItem(HISTORY_EVENT_COMMON))
            if (selectedLayer is StyleTextLayer) {
                val rect = selectedLayer.component.textRect
                selectedLayer.component.moveTo(
                    if (event.isHorizontal) (styleLayout.width - rect.width()) / 2f else rect.left,
                    if (event.isVertical) (styleLayout.height - rect.height()) / 2f else rect.top,
                    true
                )
            } else if (selectedLayer is SvgLayerElement) {
                if (event.isHorizontal) {
                    selectedLayer.svgView.centerHorizontally()
                }
                if (event.isVertical) {
                    selectedLayer.svgView.centerVertically()
                }
            }
            postTextLayerParams()
            pushSyncHistoryItem(selectedLayer.createHistoryItem(HISTORY_EVENT_COMMON))
        }
    }

    @Subscribe
    fun onLayerPositionEvent(event: PositionChangeEvent) {
        // Multiplies the position by the page ratio, so 100 at 1.5 gives 150.
        val layer = styleLayout.getSelected()
        if (layer is StyleTextLayer<*> || layer is SvgLayerElement) {
            val x = event.x * styleLayout.ratio
            val y = event.y * styleLayout.ratio
            pushHistoryItem(layer!!.createHistoryItem("COMMON"))
            if (layer is StyleTextLayer<*>) {
                layer.component.moveTo(x, y, true)
            } else if (layer is SvgLayerElement) {
                layer.svgView.moveToPoint(android.graphics.PointF(x, y))
            }
            postTextLayerParams()
            pushSyncHistoryItem(layer.createHistoryItem("COMMON"))
        }
    }

    @Subscribe
    fun onLayerTextSizeEvent(event: TextSizeChangeEvent) {
        val layer = styleLayout.getSelected()
        if (layer is StyleTextLayer<*>) {
            val textSize = event.textSize
            if (textSize != layer.component.currentTextSize / styleLayout.ratio) {
                pushHistoryItem(layer.createHistoryItem("COMMON"))
                // The event size is multiplied back by the ratio; for example, 30 at ratio 1.5
                // gives 45.
                layer.component.setTextSizeWithFlags(event.textSize * styleLayout.ratio, true, false)
                postTextLayerParams()
                pushSyncHistoryItem(layer.createHistoryItem("COMMON"))
            }
        }
    }

    @Subscribe
    fun onMoveLayerEvent(event: MoveLayerEvent) {
        postTextLayerParams()
    }

    override fun onSoftKeyboardOpened(height: Int) {
        if (hasStyleLayout() && styleLayout.getSelected() is WatermarkLayer && editText != null) {
            fitPageToHeight(height - bottomBar.height - toolbar.height)
        }
    }

    override fun onViewClick(view: View) {
        // Ignore clicks that follow the previous one within 500 ms
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastUpdateTime < 500) {
            return
        }
        lastUpdateTime = currentTime

        when (view.id) {
            R.id.flip_horizontal -> styleLayout.applyCommonOption()
            R.id.flip_vertical -> styleLayout.clearCommonOption()
            R.id.rotate -> performLayerAction()
            // Finishes the pending change, hides the bar and closes panels before the fake drag.
            R.id.previous_page -> {
                finishPendingChange()
                bottomBar.visibility = View.GONE
                closeFragment()
                animatePagerTransition(true)
            }
            R.id.next_page -> {
                finishPendingChange()
                bottomBar.visibility = View.GONE
                closeFragment()
                animatePagerTransition(false)
            }
            R.id.add_text -> addText(null)
            R.id.add_text_list -> openTextListChooser()
            R.id.text_fonts -> openFontsFragment(null, false)
            R.id.shift_menu -> openShiftMenu()
            R.id.text_options_shift_menu -> openShiftMenu()
            R.id.style_ratio -> showRatioOptions()
            R.id.keyboard -> {
                val layer = styleLayout.getSelected()
                if (layer != null && (layer is StyleTextLayer<*> || layer is WatermarkLayer)) {
                    showLayerEditor(layer)
                }
            }
            R.id.text_border -> showTextBorderFill()
            R.id.text_shadow -> openShadowFragment()
            R.id.text_background -> showBackgroundColorFill()
            R.id.text_color -> showFillOptions(ValueType.FILL)
            R.id.text_alignment -> applyTextAlignment()
            R.id.add_color -> applyLastFillColor()
            R.id.select_fill_photo -> {
                val layer = styleLayout.getSelected()
                if (layer is FillLayer) openTextureGallery(layer)
            }
            R.id.add_gif -> showGifFragment()
            R.id.gif_duration -> showGifDuration()
            R.id.textListFonts -> openFontsFragment(null, false)
            R.id.text_change_case -> makeTextBig()
            R.id.textListChangeCase -> applyCommonTextEdit()
            R.id.changeTextList -> {
                val layer = styleLayout.getSelected()
                if (layer is TextListLayer) openTextListEditor(layer)
            }
            R.id.background_color -> openBackgroundFill(ValueType.FILL)
            R.id.background_texture -> openBackgroundFill(ValueType.TEXTURE)
            R.id.background_gradient -> openBackgroundGradient()
            R.id.background_ratio -> showRatioOptions()
            R.id.add_rectangle -> addShape()
            R.id.add_circle -> addShape(ShapeType.CIRCLE)
            R.id.shape_color -> openShapeFill(ValueType.FILL)
            R.id.shape_border -> openShapeFill(ValueType.BORDER)
            R.id.shape_corner -> openShapeSeekbar()
            R.id.element_color -> openElementFill(ValueType.ELEMENT_FILL)
            R.id.simple_styles -> showStyleOptions()
            R.id.align_horizontal -> onLayerAlignCenterEvent(CenterAlignEvent(true, false))
            R.id.align_vertical -> onLayerAlignCenterEvent(CenterAlignEvent(false, true))
            // Selects each photo that has no photo delegate in turn; the last one stays selected.
            R.id.select_photo -> {
                for (layer in styleLayout.touchableLayers as Iterable<StyleLayer<*, *>>) {
                    if (layer is PhotoLayer && !layer.usesPhotoDelegate()) {
                        styleLayout.setSelected(layer)
                    }
                }
            }
            R.id.select_background_photo -> styleLayout.getSelected()?.let { openGalleryForLayer(it) }
            R.id.add_picture -> {
                val listener = activity as? ActionListener
                listener?.onAction()
            }
            R.id.add_sticker -> launchStickerPicker(null)
            R.id.watermark_color -> openWatermarkFill()
            R.id.element_photo -> {
                val layer = styleLayout.getSelected()
                if (layer is SvgLayerElement) openGalleryForLayer(layer)
            }
            R.id.element_shadow -> openElementFill(ValueType.SHADOW)
            R.id.photo_shadow -> showFillFragment()
            R.id.filters -> onOptionSelected(Option.FILTERS)
            R.id.fill_alpha -> openShadowOptions()
            // Records the shape's after state and closes the slider.
            R.id.seekbar_apply_btn -> {
                val layer = styleLayout.getSelected()
                if (layer != null && layer is ShapeLayer) {
                    pushSyncHistoryItem(layer.createHistoryItem("COMMON"))
                    activity.supportFragmentManager.popBackStackImmediate()
                    setMenuEnabled2(true)
                }
            }
            // Restores the before state and closes the slider.
            R.id.seekbar_remove_btn -> {
                val layer = styleLayout.getSelected()
                if (layer != null && layer is ShapeLayer) {
                    layer.applyHistory(lastHistoryItem)
                    layer.shapeComponent.invalidate()
                    lastHistoryItem = null
                    activity.supportFragmentManager.popBackStackImmediate()
                    setMenuEnabled2(true)
                }
            }
            // Toggles the other styles panel.
            R.id.otherStyles -> {
                if (isRestoring) {
                    setSelectedState(false)
                    activity.supportFragmentManager.popBackStack()
                } else {
                    showOtherStyles()
                    setSelectedState(!isRestoring)
                }
            }
            R.id.firstColumnFonts -> openFontsFragment(null, false)
            R.id.secondColumnFonts -> openFontsFragment(null, true)
            R.id.border -> openElementFill(ValueType.BORDER)
            R.id.glow -> openElementFill(ValueType.GLOW)
            R.id.add_page -> addPage()
            R.id.segmentation -> showSegmentationPreview()
            // Records the shift result and closes the menu.
            R.id.shift_apply_btn -> {
                styleLayout.getSelected()?.let { layer ->
                    pushSyncHistoryItem(layer.createHistoryItem("COMMON"))
                    activity.supportFragmentManager.popBackStackImmediate()
                }
            }
            R.id.bottom_bar_cross_button -> clearTextField()
            R.id.textListWithDots, R.id.textListWithUnderline, R.id.textListWithBorder -> {
                when (view.id) {
                    R.id.textListWithDots -> toggleBackground(view.isSelected)
                    R.id.textListWithUnderline -> toggleShadow(view.isSelected)
                    R.id.textListWithBorder -> toggleBorder(view.isSelected)
                }
            }
            R.id.textListColor -> openTextListFill(ValueType.FILL)
            R.id.textListAlignment -> toggleLayerAlignment()
            R.id.textListBorder -> openFillForText()
            R.id.bottom_bar_forward_button -> finishTextEditing()
        }
    }

    private fun showRatioOptions() {
        if (activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) !is com.ixlevia.posters.ui.fragment.RatioFragment) {
            closeFragment()
            activity.supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_layout, com.ixlevia.posters.ui.fragment.RatioFragment.newInstance(styleLayout.width.toFloat() / styleLayout.height, true), com.ixlevia.posters.ui.fragment.RatioFragment.TAG)
                .addToBackStack(com.ixlevia.posters.ui.fragment.RatioFragment.TAG)
                .commitAllowingStateLoss()
            updatePageSize(baseOffset)
        }
    }

    override fun onRedoAvailableChanged(isAvailable: Boolean) {
        this.isAvailable = isAvailable
        activity.invalidateOptionsMenu()
    }

    /**
     * Changes the selection. Calls within the tap timeout are ignored. The previous layer's filter
     * and after state are applied, other texts leave their reversed state, and the matching panel
     * opens.
     */
    fun selectLayer(previous: StyleLayer<*, *>?) {
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastSelectTime < ViewConfiguration.getTapTimeout()) {
            return
        }

        lastSelectTime = currentTime

        activity.runOnUiThread { releaseGridPainter() }

        if (!hasStyleLayout()) {
            closeFragment()
            return
        }

        applyFilterToLayer(previous)
        styleLayout.resetTopMargin()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        activity.runOnUiThread { recordCommonItemIfNeeded(fragment, previous) }

        if ((previous?.style as? StyleFile)?.isVideo() != true) {
            if ((previous?.style as? StyleBackground)?.isVideo == true) {
                styleLayout.refreshLayerSelection()
            }
        } else {
            styleLayout.refreshLayerSelection()
        }

        val selectedLayer = styleLayout.getSelected()
        val layers = styleLayout.layers

        // Every text layer other than the selected one leaves its reversed state
        val layersToCancel = layers
            .filterIsInstance<StyleTextLayer<*>>()
            .filter { it != selectedLayer }

        layersToCancel.forEach { it.reversed = false }

        styleLayout.updateLayerControls(selectedLayer)
        activity.invalidateOptionsMenu()

        activity.runOnUiThread { refreshHistoryState(selectedLayer) }

        if (selectedLayer is StyleTextLayer<*>) {
            if (selectedLayer != previous) {
                if (selectedLayer.reversed) {
                    activity.runOnUiThread { applyTextLayerChange(selectedLayer) }
                    return
                }

                if (!selectedLayer.isEditing) {
                    onTextLayerSelected(selectedLayer)
                }
            }
        } else {
            if (selectedLayer is PhotoLayer) {
                onPhotoLayerSelected(selectedLayer)
            } else if (selectedLayer is FillLayer) {
                openLayerEditor(selectedLayer)
            } else if (selectedLayer is SvgLayerElement) {
                showLayerOptions(selectedLayer)
            } else if (selectedLayer is StyleGifLayer) {
                showGifOptions()
            } else if (selectedLayer is WatermarkLayer) {
                openWatermarkOptions(selectedLayer)
            } else if (selectedLayer is BackgroundLayer) {
                showBackgroundOptions(selectedLayer)
            } else if (selectedLayer is TextListLayer) {
                showTextListOptions(selectedLayer)
            } else if (selectedLayer is ShapeLayer) {
                showShapeOptions()
            } else {
                closeFragment()
                bottomBar.visibility = View.GONE
            }

            if ((selectedLayer != null) && !(selectedLayer is FillLayer && selectedLayer.isColorFill)) {
                pushSyncHistoryItem(selectedLayer.createHistoryItem("COMMON"))
            }
        }

        if (selectedLayer !is FillLayer || !selectedLayer.isColorFill) {
            pendingJob?.onFabClosed()
        }
    }



    /**
     * Replaces the picture. Any request but 101 with the same uri goes back instead. Request 108,
     * openInPhotoStudio's code, keeps the adjustments.
     */
    fun replaceOrAddPicture(uri: Uri?, requestCode: Int, replaceExisting: Boolean): Job {
        return activity.lifecycleScope.launch {
            if (!hasStyleLayout()) {
                viewPager.awaitPageSelected()
            }

            if (requestCode != 101 && !styleLayout.hasDifferentUri(uri)) {
                activity.onBackPressed()
                return@launch
            }

            if (uri == null) return@launch

            val isPhotoLayer = styleLayout.selected is PhotoLayer
            if (isPhotoLayer) {
                layerPhotoViewModel?.updatePhotoPath(PhotoPath.create("", uri.toString()))
            }
            // A watermark right after the first drawn layer needs the layout to be adjusted
            val isNextLayerWatermark = if (isPhotoLayer) {
                val nextIndex = styleLayout.layers.indexOfFirst { it.isDrawn } + 1
                val nextLayer = styleLayout.layers.getOrNull(nextIndex)
                nextLayer is WatermarkLayer
            } else {
                false
            }

            pendingJob2?.onCancel()

            if (isNextLayerWatermark && currentHeight != maxHeight && styleLayout.selected !is SvgLayerElement) {
                updatePageSize(currentPosition, animate = false)
            }

            val isAvailable = withContext(Dispatchers.IO) {
                isUriAvailable(uri)
            }

            if (isAvailable) {
                replaceOrAddPictureOnUriAvailable(uri, requestCode, replaceExisting)
                val layer = styleLayout.selected
                if (layer is PhotoLayer) {
                    layerPhotoViewModel?.apply {
                        if (requestCode != 108) {
                            resetAll()
                        }
                        isVideoLayer = layer.style.isVideo()
                        showSegmentationButton = (isUsableStyleFile(layer.style))
                    }
                }

                galleryViewModel?.apply {
                    setShowVideo(canReplaceLayerImage(layer))
                    if (layer != null && layer.style is StyleFile) {
                        val file = layer.style
                        if (file is StyleFile) {
                            when {
                                layer is SvgLayerElement -> {
                                    val texturePath = TextureRepository.getInstance().getTexturePhotoPath(layer.svgView.textureId)
                                    setSelectedPath(texturePath?.path, texturePath?.uri)
                                }
                                file.uri.isEmpty() -> {
                                    setSelectedPath(file.path + file.name)
                                }
                                else -> {
                                    setSelectedPath(null, file.uri)
                                }
                            }
                        }
                    } else {
                        setSelectedPath(null)
                    }
                }
            } else {
                activity.showToast(R.string.cant_open_file)
            }

            pendingJob2?.onConfirm()
            if (isNextLayerWatermark && currentHeight != maxHeight && styleLayout.selected !is SvgLayerElement) {
                updatePageSize(gridItemSize, withCalculate = true)
            }
        }
    }

    fun onFontSelected(font: CustomFont, applyToAll: Boolean) {
        activity.lifecycleScope.launch {
            if (!hasStyleLayout()) {
                viewPager.awaitPageSelected()
            }
            val layer = styleLayout.selected
            when (layer) {
                is StyleTextLayer -> layer.component.setTypefaceStyle(font.typeface, font.id)
                is TextListLayer -> layer.controllerView.setTypeface(font.typeface, font.id, applyToAll)
            }
        }
    }

    fun onFontsAddonsActivityClosed() {
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        if (fragment is FontsFragment) {
            activity.lifecycleScope.launch {
                if (!hasStyleLayout()) {
                    viewPager.awaitPageSelected()
                }
                refreshFontFragment()
            }
        }
    }

    /**
     * Order matters: animations, callbacks and state are set before registering for history, then
     * the preview loads.
     */
    fun initialize(savedInstanceState: Bundle?) {
        setLayoutAnimated(true)
        bindActivityListeners()
        restoreState(savedInstanceState)

        historyManager.setListener(this as HistoryManager.HistoryListener<BaseHistoryItem>)
        historyManager.setUndoRedoListener(this)

        val data = defaultStyleConfig
        if (data != null) {
            animationsEnabled = PackAvailability.isHeadlinePack(data.packId) || (PosterPackManager.isAppStyleId(data.packId) && (data.content as Style).isHeadlines)
            ViewCompat.setTransitionName(stylePreviewView, activity.resources.getString(R.string.transition_name))
            val hasSavedState = savedInstanceState != null
            loadPackPreview(data, hasSavedState)
        } else {
            finishTextEditing()
        }
        loadingState.value = true

        activity.supportFragmentManager.addFragmentAttachedListener { fragment ->
            onFontsFragmentDisabled(fragment)
        }
        activity.supportFragmentManager.addFragmentDestroyedListener { fm, fragment ->
            onFontsFragmentEnabled(fm, fragment)
        }
    }

    /**
     * Only page 0's mask is toggled.
     */
    fun toggleHeadlineMask() {
        headlineMaskVisible = !headlineMaskVisible
        (getPagerAdapter()?.getFragmentAt(0) as StylePageFragment).setHeadlineMaskVisible(headlineMaskVisible)
    }

    /**
     * Request 101, or no photo selected, falls back to a plain replacement.
     */
    fun replaceWithSegmentation(uri: Uri, requestCode: Int): Job {
        return activity.lifecycleScope.launch {
            if (!hasStyleLayout()) {
                viewPager.awaitPageSelected()
            }

            val layer = styleLayout.selected as? PhotoLayer
            if (layer != null && requestCode != 101) {
                withContext(Dispatchers.Main) {
                    replaceWithSegmentation(layer, uri)
                }
                layerPhotoViewModel?.apply {
                    updatePhotoPath(PhotoPath.create("", uri.toString()))
                    resetAll()
                }
                galleryViewModel?.apply {
                    setShowVideo(canReplaceLayerImage(layer))
                    setSelectedPath(null, (layer.style as StyleFile).uri)
                }
            } else {
                replaceOrAddPicture(uri, requestCode, replaceExisting = true)
            }
        }
    }

    /**
     * Binds the indicator after the pager is set up.
     */
    override fun setupPager(fragmentArgsList: List<Bundle>) {
        super.setupPager(fragmentArgsList)
        pageIndicator.bindPager(viewPager)
    }

    fun setBackgroundOpacity(progress: Int) {
        val layer = styleLayout.selected
        if (layer is BackgroundLayer) {
            layer.backgroundComponent.setAlpha(progress)
        }
    }

    /**
     * Replaces with a video after 500 ms, then syncs the models.
     */
    fun replaceWithVideo(data: Uri, start: Long, end: Long) {
        if (!hasStyleLayout()) return

        pendingJob2?.onCancel()

        activity.lifecycleScope.launch {
            delay(500)
            withContext(Dispatchers.Main) {
                replaceWithVideoLayer(data, start, end)
            }

            val currentLayer = styleLayout.selected

            galleryViewModel?.apply {
                setShowVideo(canReplaceLayerImage(currentLayer))
                showSimpleStyles = true
                setSelectedPath(null, data.toString())
            }

            layerPhotoViewModel?.isVideoLayer = true
            layerPhotoViewModel?.showSegmentationButton = false
            pendingJob2?.onConfirm()
            activity.invalidateOptionsMenu()

            if (currentHeight != maxHeight) {
                updatePageSize(currentHeight, withCalculate = true)
            }
        }

    }

    fun refreshMenu() {
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        if (fragment !is TextListOptionsFragment || !hasStyleLayout()) return

        val layer = styleLayout.selected
        if (layer is TextListLayer) {
            fragment.updateUI(layer.controllerView)
        }

    }

    fun clearSelectionAndMenu() {
        if (hasStyleLayout()) {
            styleLayout.clearSelection()
        }
        activity.invalidateOptionsMenu()
    }

    fun resetLayout() {
        styleLayout.stopVideoPlayback()
        styleLayout.updateStylePage()
    }

    /**
     * An SVG sticker value of 0 removes its shadow.
     */
    fun setSelectedLayerValue(value: Int) {
        if (!hasStyleLayout()) return

        when (val layer = styleLayout.selected) {
            is StyleTextLayer -> {
                // The text's Border panel sends its border size, in the units it reads startSize back in; its Shadow
                // panel sends the blur.
                val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
                if (fragment is FillFragment && fragment.valueType == ValueType.TEXT_BORDER) {
                    layer.component.setBorderSize(BaseTextComponent.fromSpacingUnits(value))
                } else {
                    layer.component.setShadowBlur(value)
                }
                styleLayout.invalidate()
            }
            is SvgLayerElement -> {
                if (value == 0) {
                    layer.svgView.removeShadow()
                } else {
                    layer.svgView.setShadowAlpha(value)
                }
                styleLayout.invalidate()
            }
            is PhotoLayer -> {
                layer.setGlowAlpha(value)
                styleLayout.invalidate()
            }
            // The shape's border panel sends the border's width.
            is ShapeLayer -> layer.shapeComponent.setBorderSize(value.toFloat())
        }

    }

    /**
     * Cancels aligning: restores the stored cookies.
     */
    fun restoreSavedStyles() {
        for (styleId in cookies.keys) {
            val layer = styleLayout.touchableLayers.firstOrNull { it.style.uuid == styleId } ?: continue
            val cookie = cookies[styleId]!!
            layer.applyCookie(cookie)
        }
        historyItems.clear()
        cookies.clear()
        updateNavigationVisibility()
    }

    fun prepareTextEditing() {
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        if (fragment !is TextOptionsFragment || !hasStyleLayout()) return

        val layer = styleLayout.selected
        if (layer is StyleTextLayer) {
            fragment.updateUI(layer.component, layer.reversed)
            adjustHeightForLineCount(layer.component.lineCount, layer.component.isArabic)
        }

    }

    /**
     * Clears the selection and collapses the panel.
     */
    fun resetUiState(invalidateMenu: Boolean = true) {
        if (hasStyleLayout()) {
            styleLayout.clearSelection()
        }

        if (invalidateMenu) activity.invalidateOptionsMenu()
        updatePageSize(currentPosition)

        pendingJob?.onFabClosed()
        pendingJob?.onFabShowChanged(alignEnabled && !historyManager.canUndo())
    }

    /**
     * Text: x sets dx and y the radius. Photo: x sets the radius and y the offset.
     */
    fun setShadowOffset(shadowX: Float, shadowY: Float) {
        val layer = styleLayout.selected

        if (layer is StyleTextLayer) {
            layer.component.setShadowDx(shadowX.toInt())
            layer.component.setShadowRadius(shadowY.toInt())
            styleLayout.invalidate()
            return
        }

        if (layer is SvgLayerElement) {
            layer.svgView.setShadowOffsetX(shadowX)
            layer.svgView.setShadowOffsetY(shadowY)
            styleLayout.invalidate()
            return
        }

        if (layer is PhotoLayer) {
            layer.setShadowRadius(shadowX)
            layer.setShadowOffset(shadowY)
        }
    }

    /**
     * Returns true if filtering was applied to the current layer
     */
    fun applyFilterToLayer(layer: StyleLayer<*, *>?): Boolean {
        // On restore, reapplies the adjustments and records FILTER.
        val viewModel = layerPhotoViewModel ?: return false

        if (layer is PhotoLayer && layer.style.uuid == viewModel.layerUuid) {
            if (viewModel.restorePreviousAdjustments()) {
                onPhotoAdjustmentsChanged(viewModel.adjustmentsLive.value?.copy(), layer, false)
                pushSyncHistoryItem(layer.createHistoryItem("FILTER"))
                return true
            }
        }

        return false
    }

    /**
     * Opens aligning once the keyboard is closed.
     */
    fun scheduleSelectedUpdate() {
        if (styleLayout.selected == null) return

        runAfterKeyboardClosed { showLayersAligning(this) }
    }

    fun hasOverlayLayer(): Boolean {
        return styleLayout.touchableLayers.any { it is StyleGifLayer }
    }

    fun setBackgroundShape(shape: DrawFigureBgHelper.ShapeType, valueType: ValueType) {
        if (!hasStyleLayout()) return

        val layer = styleLayout.selected
        if (layer is StyleTextLayer && valueType == ValueType.BACKGROUND_COLOR) {
            layer.component.setShapeType(shape, true)
        }
    }

    fun hasGlobalLayers(): Boolean {
        return activity.supportFragmentManager.fragments.any { fragment ->
            fragment is StylePageFragment && fragment.styleLayout?.globalLayers?.isNotEmpty() == true
        }
    }

    fun isStylesLoaded(): Boolean = autoSave

    /**
     * Clears flags and history, then rebuilds the pages after 500 ms.
     */
    fun resetStyle() {
        isAnimating = false
        isDirty = false
        hasFontChanges = false

        pendingJob2?.onCancel()
        activity.lifecycleScope.launch {
            runWithAnimation(false)
            resetUiState()

            historyManager.clearHistory(true)
            historyManager.clearStates()
            styleStore.reset()

            delay(500)
            val style = defaultStyleConfig!!
            if (!handleStyleLoadError(style)) {
                setupPages(false)
            }
        }
    }

    /**
     * No-op; closing is handled by the listeners that hideSoftKeyboard adds.
     */
    override fun onSoftKeyboardClosed() {
    }
}
