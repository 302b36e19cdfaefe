package com.ixlevia.posters.ui.view

import adapters.StylePageFragmentAdapter
import android.animation.ValueAnimator
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import app.ui.callbacks.DialogListener
import app.ui.callbacks.FabListener
import app.ui.callbacks.ViewProgressListener
import com.google.gson.JsonObject
import com.ixlevia.photostudio.utils.ResourceUtils
import com.ixlevia.photostudio.utils.SoftKeyboardWatcher
import com.ixlevia.photostudio.utils.extensions.awaitPageSelected
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.style.Clip
import com.ixlevia.posters.data.style.SaveParams
import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.data.style.StyleBackground
import com.ixlevia.posters.data.style.StyleBase
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.data.style.StylePage
import com.ixlevia.posters.history.BaseHistoryItem
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.HistoryManager
import com.ixlevia.posters.history.StylePagesHistoryItem
import com.ixlevia.posters.ui.fragment.FontsFragment
import com.ixlevia.posters.ui.fragment.LayerDebugSettingsFragment
import com.ixlevia.posters.ui.fragment.StyleDimensionsDialogFragment
import com.ixlevia.posters.ui.fragment.StyleNewSizeDialogFragment
import com.ixlevia.posters.ui.layer.LayerBackground
import com.ixlevia.posters.ui.layer.SizedLayer
import com.ixlevia.posters.ui.layer.StyleTextLayer
import com.ixlevia.posters.ui.layer.TextListLayer
import com.ixlevia.posters.ui.layer.WatermarkLayer
import com.ixlevia.posters.utils.PosterPackManager
import com.ixlevia.posters.utils.ResettableLazy
import com.ixlevia.posters.utils.buildStyle
import com.ixlevia.posters.utils.isFavorite
import com.ixlevia.posters.utils.showToast
import kotlinx.coroutines.delay
import kotlin.math.round

class StyleController : BaseStyleController<StylePageLayout>(),
    ViewProgressListener,
    HistoryManager.HistoryListener<BaseStyleHistoryItem>,
    HistoryManager.UndoRedoAvailabilityListener,
    TextView.OnEditorActionListener,
    SoftKeyboardWatcher.KeyboardListener {

    companion object

    // region Fields
    private var pendingJob: FabListener? = null
    private var pendingJob2: DialogListener? = null
    private lateinit var toolbar: Toolbar

    private var adjustPanning = false
    private var areFontsLoaded = false
    private lateinit var fadeAnimator: ValueAnimator
    private var headlineMaskVisible = false
    private var isAnimating = false
    private var isTextEditRestored = false
    private var pauseAnimation = false
    private var areChangesSaved = false

    private var isDirty = false

    private val styleStore = ResettableLazy { Style() }

    private var isEmptyStyle = false
    private var hasFontChanges = false
    private var backgroundChanged = false
    private var hasPendingChanges = false
    private var hasUnsavedChanges = false

    private var isRecreated = false
    private var customWatermarkStyle = false

    private var animationEnabled = false
    private var isLayoutReady = false
    private var isFontChanged = false
    private var pendingHistoryPair: Pair<BaseStyleHistoryItem, BaseStyleHistoryItem>? = null
    private var hasSaveOption = false
    private var autoSave = false
    private lateinit var historyManager: HistoryManager<BaseHistoryItem>
    private var style: Style? = null
    private var lastHistoryItem: BaseStyleHistoryItem? = null
    private var currentPosition2 = 0
    private var backgroundIndex = -1
    private var cookies: Map<Int, StyleBase>? = null
    private lateinit var idCounter: java.util.concurrent.atomic.AtomicLong
    lateinit var currentStyleName: String
    private lateinit var bottomBarLazy: Lazy<*>

    // endregion

    fun showPositionSettings() {
        styleLayout2.selected?.let { selectedLayer ->
            val json = selectedLayer.toJson(false, true) as JsonObject
            // x1, y1, x2 and y2 must be present in the layer JSON, since reading a missing key
            // here throws. Only font_size may be absent, and then it falls back to 0.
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
        // Nothing is saved unless at least one change flag is set. hasFontChanges and
        // customWatermarkStyle are never cleared below, so once either is set, this check never
        // returns early again.
        if (!isDirty && !hasFontChanges && !customWatermarkStyle && !backgroundChanged && !hasPendingChanges && !hasUnsavedChanges) {
            return
        }

        // These flags are cleared before the posted block runs, so a repeated call in the meantime
        // returns early instead of queueing a second save.
        isDirty = false
        backgroundChanged = false
        hasPendingChanges = false
        hasUnsavedChanges = false

        if (skipPush) {
            pendingJob2?.onCancel()
        }

        post {
            triggerCleanup()
            if (pageIndex == -1) {
                // A pageIndex of -1 means this state was never saved. After the save it holds the
                // ID returned for the saved custom style.
                pageIndex = if (PosterPackManager.isCustomStyle(styleId)) {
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
            notifyCustomStyleSaved(skipPush)
        }
    }

    override fun onViewProgress(viewId: Int, progress: Int) {
        styleLayout2.selected?.let { layer ->
            addLayerHistoryItem(layer, "COMMON")
            lastHistoryItem = null
        }
    }

    override fun setPendingHistoryPair(pair: Pair<BaseStyleHistoryItem, BaseStyleHistoryItem>) {
        this.pendingHistoryPair = pair
    }

    fun updateSelectedLayerUi() {
        val selected = styleLayout2.selected
        selected?.let { pushSyncHistoryItem(it.createHistoryItem("COMMON")) }

        when {
            selected is WatermarkLayer -> updatePhotoLayer()
            selected is SizedLayer<*, *> -> selected.style?.let {
                when (it) {
                    is StyleFile -> editLayerBaseSimpleStylePhoto(selected)
                    is StyleBackground -> editLayer(selected as LayerBackground)
                }
            }
        }
    }

    fun refreshOptionsMenu() {
        animationEnabled = hasAligningPages()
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

    fun isStyleLoaded(): Boolean = hasSaveOption

    fun redrawSelectedLayer() {
        if (hasStyleLayout()) {
            styleLayout2.updateStylePage()
            styleLayout2.invalidate()
        }
    }

    override fun restoreStyleHistory(pair: Pair<BaseStyleHistoryItem, BaseStyleHistoryItem>) {
        // The restored pair is linked to the pending pair and added to history only when a pending
        // pair exists. Either way the pending pair is used at most once.
        pendingHistoryPair?.let {
            pair.first.apply { setPreviousItem(it.first) }
            pair.second.apply { setPreviousItem(it.second) }

            historyManager.addPair(pair)
        }
        pendingHistoryPair = null
    }

    /**
     * Applies list of style pages for viewing
     *
     *  @param stylePages style pages to apply
     */
    fun selectedNewSizeOfStyle(stylePages: List<StylePage>, saveParams: SaveParams, addToHistory: Boolean) {
        pendingJob2?.onCancel()

        if (addToHistory) {
            // The old pages are read from style, which showNewSizeDialog sets to a deep copy. This
            // throws if that copy is absent.
            pushHistoryItem(StylePagesHistoryItem("CHANGE_STYLE", style!!.pages, style!!.saveParams))
        }

        getStyle().pages = stylePages
        getStyle().saveParams = saveParams

        // This throws if stylePages is empty.
        val stylePage = getStyle().pages.first()

        // For example, a 1080 x 1920 page gives a ratio of 0.5625.
        val styleRatio = stylePage.width / stylePage.height.toFloat()
        // The usable height excludes the status bar and toolbar. For example, 2400 - 80 - 168 =
        // 2152 px.
        val deviceScreenHeight = activity.resources.displayMetrics.heightPixels - ResourceUtils.getStatusBarHeight(activity) - toolbar.height
        val maxStylePageSize = calculatePageSize(styleRatio, viewPager.width, deviceScreenHeight)

        setupPager(buildPageBundles(false, maxStylePageSize))

        // The saved copy is dropped so it serves only one history entry.
        style = null
        // The item with the new pages is pushed 500 ms later, after the old-pages item, so the two
        // form a before/after pair.
        postDelayed(500) {
            if (addToHistory) {
                pushSyncHistoryItem(StylePagesHistoryItem("CHANGE_STYLE", stylePages, saveParams))
            }
        }
    }

    /**
     * Only a layout of the first fragment's page with a matching id continues. A missing fragment
     * or a different page returns here.
     */
    fun onStylePageLaidOut(pageId: Int) {
        (viewPager.adapter as StylePageFragmentAdapter).getFragmentAt(0)?.styleLayout?.stylePage?.id
            ?.takeIf { it == pageId }
            ?.let {
                // The second argument is true only for styles that are not custom.
                applyStyleLayout(isRecreated, !PosterPackManager.isCustomStyle(styleId))
            } ?: return

        // Layouts after the first one only confirm the pending dialog, after 500 ms, and skip the
        // setup below.
        if (isAnimating) {
            postDelayed(500) {
                pendingJob2?.onConfirm()
            }
        } else {
            // First layout of the page
            isAnimating = true
            post {
                // The 150 ms pause happens before the pending dialog is confirmed and the pages
                // and layers are refreshed.
                delay(150)

                pendingJob2?.onConfirm()

                refreshStylePages()
                refreshLayers()

                previewLayout.visibility = View.GONE
                setBottomBarVisibleOf(true)
                if (hasStyleLayout()) {
                    val layer = styleLayout2.selected
                    styleLayout2.selectLayer(layer)
                    if (layer is WatermarkLayer) {
                        notifyLayerChanged(layer)
                    } else if (editText == null) {
                        pendingJob?.onFabClosed()
                        // The FAB is shown only when it is enabled and not suppressed.
                        pendingJob?.onFabShowChanged(fabEnabled && !fabSuppressed)
                    }
                }
            }
        }
    }

    fun addGif(path: String) {
        pendingJob?.onFabOpened()
        post {
            if (!hasStyleLayout()) {
                // This suspends until the pager selects a page, so a style layout exists before
                // the GIF is added at currentItem.
                viewPager.awaitPageSelected()
            }
            styleLayout2.addGifLayer(path, viewPager.currentItem)
        }
    }

    fun editSelectedLayer() {
        val layer = styleLayout2.selected

        // Read-only text layers are not edited. Watermark layers always are.
        if (layer is StyleTextLayer<*> && !layer.component.isReadOnly || layer is WatermarkLayer) {
            // Pending fragment transactions are run first, so the editor opens against the
            // committed fragment state.
            activity.supportFragmentManager.executePendingTransactions()
            if (layer is StyleTextLayer<*>) {
                layer.apply { reversed = true }.let(::showTextOptions)
            } else {
                showLayerEditor(layer)
            }
        }
    }

    fun setCustomStyleMode(enabled: Boolean) {
        this.autoSave = enabled
    }

    fun refreshTextLayout() {
        // Only text layers are handled. Any other selection, or none, returns.
        val layer = styleLayout2.selected as? StyleTextLayer<*> ?: return
        prepareTextEditing()
        adjustHeightForLineCount(layer.component.lineCount, layer.component.hasArabic)
    }

    fun addClip(clip: Clip) {
        getStyle().clip = clip
    }

    fun showNewSizeDialog(saveParams: SaveParams) {
        // The dialog gets the built style, and a separate deep copy is kept so
        // selectedNewSizeOfStyle can record the previous pages in history.
        val copy = buildStyle(getStyle(), activity.supportFragmentManager.fragments, true, true)
        this.style = copy.deepCopy()
        StyleNewSizeDialogFragment.newInstance(saveParams, copy).show(activity.supportFragmentManager, StyleDimensionsDialogFragment.getTag())
    }

    fun showSelectedLayerDialog() {
        val layer = styleLayout2.selected
        if (layer is TextListLayer) {
            activity.supportFragmentManager.executePendingTransactions()
            openTextListEditor(layer)
        }
    }

    fun toggleFavorite(menuItem: MenuItem) {
        App.requireFavoritesStore().apply {
            if (isFavorite(styleId)) {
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

    /**
     * The Style is created on first access and shared by every later call until the store is
     * reset.
     */
    override fun getStyle(): Style = styleStore.value

}
