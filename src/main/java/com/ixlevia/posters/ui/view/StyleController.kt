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
import com.ixlevia.posters.ui.layer.GifLayer2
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

class StyleController(activity: AppCompatActivity) :
    BaseStyleController<StylePageLayout>(activity),
    ViewProgressListener,
    HistoryManager.HistoryListener<BaseStyleHistoryItem>,
    HistoryManager.UndoRedoAvailabilityListener,
    TextView.OnEditorActionListener,
    SoftKeyboardWatcher.KeyboardListener {

    companion object

    private val oneLineHeight =
        activity.resources.getDimensionPixelSize(R.dimen.fragment_text_options_height)

    private val textOptionsHeightMax =
        activity.resources.getDimensionPixelSize(R.dimen.fragment_text_options_height_max)

    private val baseHeight =
        activity.resources.getDimensionPixelSize(R.dimen.fragment_text_list_options_height_max)
    private val maxHeight =
        activity.resources.getDimensionPixelSize(R.dimen.fragment_options_height_min)
    @Suppress("unused")
    private val optionsHeightMinCompact =
        activity.resources.getDimensionPixelSize(R.dimen.fragment_options_height_min)

    private val baseOffset =
        activity.resources.getDimensionPixelSize(R.dimen.fragment_options_height_with_title)
    @Suppress("unused") private val optionsHeightMax =
        activity.resources.getDimensionPixelSize(R.dimen.fragment_options_height_max)
    private val currentPosition = 1

    private var currentLayerIndex =
        activity.resources.getDimensionPixelSize(R.dimen.other_style_fragment_height)
    private var gridItemSize = 0
    private var currentHeight = 0

    private var stylePageFragment: StylePageFragment? = null
    private var imageUri: Uri? = null
    private var exportRequester: ExportRequester? = null
    private var fabListener: FabListener? = null
    private var areChangesSaved = false
    private var dialogListener: DialogListener? = null
    private var isDirty = false

    private var photoListener: ToggleVisibilityListener? = null

    private var isEmptyStyle = false

    private var helpOverlay: KeySelectListener? = null
    private var hasFontChanges = false
    var flag = false
    private var backgroundChanged = false
    private var isRefreshPending = false
    private var isAnimating = false
    private var backgroundIndex = -1
    private var alwaysShowSave = false
    private var isLocked = false
    private var customWatermarkStyle = false
    private var animationEnabled = false
    private lateinit var layerPhotoViewModel: LayerPhotoViewModel
    private lateinit var galleryViewModel: GalleryViewModel
    private var fontsPage: Int? = null
    private var selectedPageIndex = -1
    private var isLayoutReady = false
    private var layerId: UUID? = null
    private var isFontChanged = false
    private var hasSaveOption = false
    private var alignEnabled = false
    private var autoSave = false

    private val eventManager = SoftKeyboardWatcher(activity)

    @Suppress("unused")
    private val idCounter = AtomicLong(1L)
    private var loadingState = MutableLiveData<Boolean>()
    private lateinit var style: Style
    private var isInitialized = false
    private var lastHistoryItem: BaseStyleHistoryItem? = null
    private var isRestoring = false
    private var pendingHistoryPair: Pair<BaseStyleHistoryItem, BaseStyleHistoryItem>? = null
    private var editText: CustomEditText? = null
    private var lastUpdateTime = 0L
    private var lastEventTime = 0L
    private var navigationHeight = 0
    private var lastPosition = 0
    private var lastAutoSaveTime = System.currentTimeMillis()
    private var canMoveLayerDown = true
    private var canMoveLayerUp = true
    private var isEditing = true
    private var isTouchEnabled = true
    private var isHistoryEnabled = true
    private var available = true
    private var isAvailable = true

    private var currentStyleName = "not_tried"
    private val appliedStyleIds = HashSet<Int>()
    private var historyItems: List<BaseStyleHistoryItem> = ArrayList()
    private var cookies: Map<Int, StyleBase> = LinkedHashMap()

    /**
     * These lazies use no synchronization and must be touched only from the main thread.
     */
    private val bottomBarLazy = lazy(LazyThreadSafetyMode.NONE) { findBottomBar(activity) }

    private val lazyHolder = lazy(LazyThreadSafetyMode.NONE) { getPreviousPageView(activity) }

    private val fillLayerLazy = lazy(LazyThreadSafetyMode.NONE) { findNextPageButton(activity) }
    private val navigationPageLayout: FrameLayout =
        activity.findViewById(R.id.navigation_page_layout)
    private val pageIndicator: PageIndicator2 = activity.findViewById(R.id.pageIndicator)
    private val rootLayout: ConstraintLayout = activity.findViewById(R.id.root_layout)

    private val toolbar: Toolbar = activity.findViewById(R.id.toolbar)
    private val styleStore = ResettableLazy { loadStyle(this, activity) }
    private val transitionSet = AutoTransition()
    private val historyManager: HistoryManager<BaseHistoryItem> = App.getHistoryManager()
    private val fadeAnimator = ValueAnimator()
    private val customFonts = HashMap<Int, CustomFont>()

    private val globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // The listener removes itself first, so the scroll runs only once per registration
            // even if later layouts fire.
            viewPager.viewTreeObserver.removeOnGlobalLayoutListener(this)
            if (hasStyleLayout) {
                scrollToPosition(getMargins(this@StyleController))
            }
        }
    }

    private val backgroundApplier = StyleSelection()
    private var headlineMaskVisible = true

    private val alignCountObserver = Observer<Int> { count ->
        updateAlignButtons(activity, count)
    }

    /**
     * All three launchers are registered while the controller is constructed, because
     * registerForActivityResult must be called before the activity reaches STARTED. The controller
     * therefore has to be created during activity setup, not later in response to a user action.
     */
    private val activityResultLauncher: ActivityResultLauncher<Intent> = activity.registerForActivityResult(
        h.e_2()
    ) { result ->
        onPhotoResult(this, activity, result)
    }

    private val fileLauncher: ActivityResultLauncher<Intent> = activity.registerForActivityResult(
        h.e_2()
    ) { result ->
        onTextListResult(this, result)
    }

    private val imageLauncher: ActivityResultLauncher<Intent> = activity.registerForActivityResult(
        h.e_2()
    ) { result ->
        onTextListTypeResult(this, activity, result)
    }

    init {
        val watcher = eventManager
        watcher.addListener(this)
        val transitions = transitionSet
        transitions.excludeTarget(R.id.appbar, true)
        transitions.excludeTarget(R.id.fragment_layout, true)
        transitions.excludeChildren(R.id.fab, true)
        transitions.excludeTarget(R.id.fab, true)
        val animator = fadeAnimator
        val listener = object : Animator.AnimatorListener {
            // When the fade ends, the pager is told that the animation finished. Cancel does not
            // notify it.
            override fun onAnimationEnd(animation: Animator) {
                viewPager.onAnimationFinished()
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
        // For a 1080 px wide screen with 4 columns, the first part is 1080 × 2.5 / 4 = 675 px,
        // truncated toward zero, and the component size is added to that.
        gridItemSize += resources.getDimensionPixelSize(R.dimen.configuration_component_size)
    }

    private fun saveSelectedLayer() {
        val selected = styleLayout.selected
        // Does nothing when no layer is selected.
        if (selected != null) {
            val historyItem = selected.createHistoryItem("COMMON")
            pushSyncHistoryItem(historyItem)
            redo()
        }
    }

    private suspend fun retrieveEmptyStyleBgMainColor(): Int {
        var mainColor = -1
        coroutineScope {
            // The main color is computed off the calling thread, and the suspension resumes only
            // after it has been assigned.
            withContext(Dispatchers.Main) {
                mainColor = retrieveMainColor(this@StyleController)
            }
        }
        // Alpha is forced to 255, so the returned color is always fully opaque whatever the lookup
        // produced.
        return ColorUtils.withAlpha(mainColor, 255)
    }

    private fun performLayerAction() {
        val layer = styleLayout.selected ?: return
        // The state before the rotation is pushed first and the rotated state is synced after it,
        // so undo and redo move across exactly one quarter turn.
        val historyItem = layer.createHistoryItem("COMMON")
        pushHistoryItem(historyItem)
        // Layer types not listed here are not rotated, but both history entries are still recorded
        // for them.
        when (layer) {
            is StyleTextLayer -> layer.rotate90()
            is SvgLayerElement -> layer.rotateBy90()
            is GifLayer2 -> layer.rotate90()
            is PhotoLayer -> layer.rotateBy90()
            is TextListLayer -> layer.rotateQuarter()
            is ShapeLayer -> layer.rotate90()
        }
        pushSyncHistoryItem(layer.createHistoryItem("COMMON"))
    }

    /**
     * Only empty styles track an original id. For every other style this method returns without
     * changing anything.
     */
    private fun saveCurrentStyleId(originalId: Int) {
        val currentId = styleId
        val store = PosterPackManager
        if (!store.isEmptyStyle(currentId)) {
            return
        }
        // The id is written to the remote config, the default style config and the current style
        // together, so all three agree. Both this path and applyStyle throw if defaultStyleConfig
        // is null.
        if (currentStyle.originalId != originalId) {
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
            currentStyle.originalId = originalId
        }
    }

    private fun showSegmentationPreview() {
        val dialog = SegmentationPreviewDialog()
        dialog.show(
            activity.supportFragmentManager,
            SegmentationPreviewDialog::class.java.simpleName
        )
    }

    /**
     * A null selection is never interactive. A PhotoLayer counts only when it uses the photo
     * delegate, and background and fill layers never count.
     */
    private fun isLayerInteractive(layer: StyleLayer<*, *>?): Boolean =
        when {
            layer == null -> false
            layer is SvgLayerElement -> true
            layer is GifLayer2 -> true
            layer is StyleTextLayer -> true
            layer is TextListLayer -> true
            layer is ShapeLayer -> true
            layer is PhotoLayer && layer.usesPhotoDelegate() -> true
            else -> false
        }

    private fun removePage(pageHistoryItem: PageHistoryItem) {
        val adapter = pagerAdapter
        // With no adapter the page is not removed, but navigation visibility and the page hook
        // still run.
        if (adapter != null) {
            // The page is removed from the style and from the adapter at the same index, which
            // keeps page data and fragments aligned.
            currentStyle.pages.removeAt(pageHistoryItem.index)
            adapter.removeFragmentArgs(pageHistoryItem.index)
            // The offscreen limit equals the page count, so every remaining page stays attached.
            viewPager.offscreenPageLimit = adapter.itemCount
            val target = when {
                pageHistoryItem.index >= adapter.itemCount -> adapter.itemCount
                // Removing a middle page moves to the one before it. For example, removing index 2
                // shows index 1, and removing index 0 stays on 0.
                pageHistoryItem.index > 0 -> pageHistoryItem.index - 1
                else -> pageHistoryItem.index
            }
            viewPager.moveToPage(target, false)
        }
        updateNavigationVisibility()
        onPageAddedHook()
    }

    /**
     * Only a selected BackgroundLayer, PhotoLayer or FillLayer reacts. Any other selection,
     * including none, leaves everything unchanged.
     */
    private fun applyStyle(styleId: Int, cookie: StyleBase, addToHistory: Boolean) {
        when (val layer = styleLayout.selected) {
            is BackgroundLayer -> {
                backgroundIndex = styleId
                if (PosterPackManager.isEmptyStyle(this.styleId)) {
                    val holder = defaultStyleConfig
                    val value = holder!!.content
                    val s = value as Style
                    s.originalId = styleId
                    currentStyle.originalId = styleId
                    val remoteConfig = StudioLib.getRemoteConfig()
                    remoteConfig.putInt("CURRENT_STYLE_ID", styleId)
                }
                val background: StyleBackground = layer.getBackground()
                // Texture and gradient ids are reset before the style photo loads, so the
                // background no longer points at a texture or gradient chosen earlier.
                background.textureId = -1
                background.gradientId = -1
                backgroundApplier.selectSimpleStyle(styleId)
                appliedStyleIds.add(styleId)
                val item = StudioLib.getPacksStore().getPack(styleId)
                val style = item.content as Style
                // A photo is loaded only when the pack's style has a first page holding at least
                // one file. Otherwise only the ids and selection are updated.
                if (style.pages.size > 0 && style.pages[0].files.size > 0) {
                    val file = style.pages[0].files[0]
                    // Path and name are joined without a separator, so the path must already end
                    // with one.
                    val full = file.path + file.name
                    val uri = Uri.fromFile(File(full))
                    loadStylePhoto(uri, full, styleId, false, cookie = cookie)
                }
            }

            is PhotoLayer, is com.ixlevia.posters.ui.layer.FillLayer -> {
                appliedStyleIds.add(styleId)
                val item = StudioLib.getPacksStore().getPack(styleId)
                val style = item.content as Style
                if (style.pages.size > 0 && style.pages[0].files.size > 0) {
                    // The last history item is cleared before the new photo loads, so the load is
                    // not merged with an earlier entry.
                    lastHistoryItem = null
                    val file = style.pages[0].files[0]
                    val full = file.path + file.name
                    // When the height is not maxHeight, the layer state is switched before the
                    // load and set to gridItemSize afterwards. When the height equals maxHeight,
                    // both switches are skipped.
                    if (currentHeight != maxHeight) {
                        updateLayerState(currentPosition, false)
                    }
                    val uri = Uri.fromFile(File(full))
                    loadStylePhoto(uri, full, styleId, false, addToHistory, cookie = cookie)
                    val selectedLayer = styleLayout.selected
                    // If the selected layer is still unset after loading, the same photo is pushed
                    // to the global layers so they do not stay empty.
                    if (selectedLayer != null && selectedLayer.isUnset) {
                        val sel2 = styleLayout.selected
                        val nonNull = sel2!!
                        val uri = Uri.fromFile(File(full))
                        propagatePhotoToGlobalLayers(nonNull, uri, full, styleId)
                    }
                    if (currentHeight != maxHeight) {
                        updateLayerState(gridItemSize, false)
                    }
                }
            }
        }
    }
}
