package com.ixlevia.posters.ui.view

import android.content.Context
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import app.context.StudioLib
import app.ui.callbacks.FabListener
import app.ui.callbacks.ViewProgressListener
import com.ixlevia.photostudio.utils.SoftKeyboardWatcher
import com.ixlevia.photostudio.visual.components.CustomEditText
import com.ixlevia.photostudio.visual.components.GridPainter
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.HistoryManager
import com.ixlevia.posters.history.TextHistoryItem
import com.ixlevia.posters.history.WatermarkHistoryItem
import com.ixlevia.posters.ui.fragment.FillFragment
import com.ixlevia.posters.ui.fragment.FillOptionsFragment
import com.ixlevia.posters.ui.fragment.GifCoreFragment
import com.ixlevia.posters.ui.layer.FillLayer
import com.ixlevia.posters.ui.layer.PosterTextLayer
import com.ixlevia.posters.ui.layer.StyleLayer
import com.ixlevia.posters.ui.layer.StyleTextLayer
import com.ixlevia.posters.ui.layer.WatermarkLayer
import com.ixlevia.posters.utils.PackAvailability
import com.ixlevia.posters.utils.ResettableLazy
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

class StyleController :
    BaseStyleController<StylePageLayout>(),
    ViewProgressListener,
    HistoryManager.HistoryListener<BaseStyleHistoryItem>,
    HistoryManager.UndoRedoAvailabilityListener,
    TextView.OnEditorActionListener,
    SoftKeyboardWatcher.KeyboardListener {

    private lateinit var styleStore: ResettableLazy<Style>
    private var style: Style? = null
    var animationEnabled: Boolean = false
    private var isTouchEnabled = false
    private var isHistoryEnabled = false
    private var isPreviewReady = false
    private var isLayoutReady = false
    private lateinit var navigationPageLayout: FrameLayout
    private lateinit var pageIndicator: PageIndicator2

    private lateinit var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener
    private var isRestoring = false
    private var hasFontChanges = false

    private var lastHistoryItem: BaseStyleHistoryItem? = null
    private var lastUpdateTime = 0L
    private var historyItems: List<BaseStyleHistoryItem>? = null
    private var alwaysShowSave: Boolean = false
    private var gridItemSize = 0
    private var oneLineHeight = 0
    private var textOptionsHeightMax = 0

    var backgroundChanged: Boolean = false
    private var baseHeight = 0
    private var navigationHeight = 0
    private var maxHeight = 0

    lateinit var eventManager: SoftKeyboardWatcher
        private set

    private var editText: CustomEditText? = null
    private var isAnimating = false

    private val idCounter = AtomicLong()

    var loadingState: MutableLiveData<Boolean>? = null

    private var lastAutoSaveTime = 0L
    private var pendingJob: FabListener? = null

    private var layerId: UUID? = null

    private lateinit var lazyHolder: Lazy<*>

    companion object

    private fun hideSoftKeyboard(
        layer: StyleLayer<*, *>?,
        recordToHistory: Boolean = true,
        onDone: () -> Unit = {},
    ): Boolean {
        // Captured before editText is cleared further down, so the callback still sees whether an
        // edit field was open when hiding began.
        val isEmpty = editText != null
        val callback = object : SoftKeyboardWatcher.KeyboardListener {
            override fun onSoftKeyboardOpened(height: Int) {

            }

            override fun onSoftKeyboardClosed() {
                // The listener removes itself, so each hide is handled once.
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

                // Modified non-empty text records a reversed REMOVE and then a reversed ADD.
                // Modified empty text records nothing and clears the last item.
                if (isModified()) {
                    hasFontChanges = false
                    if (textComponent.text.isNotEmpty()) {
                        val item = layer.createHistoryItem("REMOVE")
                        item.setReversed(true)
                        pushHistoryItem(item)
                        val item2 =
                            layer.createHistoryItem("ADD")
                        item2.setReversed(true)
                        pushSyncHistoryItem(item2)
                        setHelpShown(false)
                    } else {
                        setLastHistoryItem(null)
                        refreshSelected(false)
                    }
                } else if (textComponent.text.isEmpty()) {
                    // Empty, unmodified text records an ADD/REMOVE pair sharing one styleItem and
                    // cookie, but only when the pending item is a TextHistoryItem. A pending
                    // watermark item records nothing here.
                    if (pendingHistoryItem is TextHistoryItem) {
                        val item = TextHistoryItem(
                            "ADD",
                            pendingHistoryItem!!.styleItem,
                            true,
                            (pendingHistoryItem as TextHistoryItem).cookie
                        )
                        pushHistoryItem(item)
                        val item2 = TextHistoryItem(
                            "REMOVE",
                            pendingHistoryItem!!.styleItem,
                            true,
                            (pendingHistoryItem as TextHistoryItem).cookie
                        )
                        pushSyncHistoryItem(item2)
                        styleLayout.selectLayer(layer.style)
                        styleLayout.reorderLayers()
                        styleLayout.invalidate()
                    }
                } else {
                    if (layer is StyleTextLayer) {
                        layer.isReversed = false
                    }
                    // The old text comes from whichever cookie the pending item carries, and the
                    // new text from the layer's cookie. A COMMON item is recorded only when the
                    // old text is known and differs from the new one.
                    var text = (pendingHistoryItem as? TextHistoryItem)?.cookie?.text
                    if (text == null) {
                        text = (pendingHistoryItem as? WatermarkHistoryItem)?.cookie?.text
                    }
                    var newText = (layer as? StyleTextLayer)?.getCookie()?.text
                    if (newText == null) {
                        newText = (layer as? WatermarkLayer)?.getCookie()?.text
                    }
                    when {
                        text != null && text != newText -> {
                            val item =
                                layer.createHistoryItem("COMMON")
                            item.setReversed(true)
                            pushSyncHistoryItem(item)
                        }

                        else -> {
                            setLastHistoryItem(null)
                        }
                    }
                }
                eventManager.removeListener(textComponent)
                if (isEmpty) {
                    // Because && binds tighter than ||, this reads as (unreversed text layer or
                    // watermark) and recordToHistory. hideSoftKeyboardKeepingSelection passes
                    // false, so the selection survives.
                    if ((layer is StyleTextLayer && !layer.isReversed ||
                                layer is WatermarkLayer) && recordToHistory
                    ) {
                        selectLayer(null)
                    }
                }
                setNavigationVisible(true)
                onDone()
            }
        }
        // The FAB is told to close only when no fragment is on the back stack.
        if (activity.supportFragmentManager.backStackEntryCount == 0) {
            pendingJob?.onFabClosed()
        }
        if (editText != null) {
            activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
            val inputMethodManager =
                activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            if (inputMethodManager != null) {
                // Registered before hideSoftInputFromWindow so the close event reaches the
                // callback. The caller's onDone then runs from the callback, not here.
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
        // Reached when there was nothing to hide or no InputMethodManager was available. onDone
        // then runs synchronously and false is returned.
        onDone()
        return false
    }

    private fun autoSaveIfNeeded() {
        if (StudioLib.getSettings().getBoolean("AUTO_SAVE_PROJECT")) {
            val currentTimeMillis = System.currentTimeMillis()
            // Save at most once per 30 seconds
            if (currentTimeMillis - lastAutoSaveTime > 30000L) {
                // The timestamp is taken before saving. Example: with lastAutoSaveTime at 0, the
                // first check always passes, since the current millis exceed 30000.
                lastAutoSaveTime = currentTimeMillis
                setAutoSaving(true)
                createOrUpdateCustomStyle(false, false)
            }
        }
    }

    private fun showGifFragment() {
        val fragment =
            activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        // Replaces the fragment only if it is not already shown, avoiding a duplicate back-stack
        // entry. The panel is shown either way.
        if (fragment !is GifCoreFragment) {
            hideFragmentPanel()
            activity.supportFragmentManager.beginTransaction()
                .replace(
                    R.id.fragment_layout,
                    GifCoreFragment.newInstance(),
                    "GifCoreFragment"
                )
                .addToBackStack("GifCoreFragment").commitAllowingStateLoss()
            pendingJob?.onFabDismissed()
        }
        showPanel(isFragmentVisible = true)
    }

    private fun updateNavigationVisibility() {
        val adapter = viewPager.adapter ?: return
        val count = adapter.itemCount
        val hasMainAligningLayer =
            hasStyleLayout && styleLayout.getMainAligningLayer() != -1
        // Hidden with one page or fewer, or when a main aligning layer exists
        // (getMainAligningLayer returns -1 when there is none).
        navigationPageLayout.visibility =
            if (count <= 1 || hasMainAligningLayer) View.GONE else View.VISIBLE
        if (navigationPageLayout.visibility == View.VISIBLE) {
            // Example: with 3 items and currentItem 2, secondaryView hides and primaryView shows.
            secondaryView.visibility =
                if (viewPager.currentItem < adapter.itemCount - 1) View.VISIBLE else View.GONE
            primaryView.visibility = if (viewPager.currentItem > 0) View.VISIBLE else View.GONE
            pageIndicator.alpha = 1f
            // The indicator starts fully opaque and fades out over 3000 ms.
            pageIndicator.animate().alpha(0f).setDuration(3000)
        }
    }

    private fun adjustHeightForLineCount(lineCount: Int, hasArabic: Boolean) {
        when {
            // Arabic text always gets the one-line height, whatever the count. A lineCount of 0
            // matches neither branch and leaves the panel as it is.
            lineCount == 1 || hasArabic -> showPanel(oneLineHeight, false, true)
            lineCount > 1 -> showPanel(textOptionsHeightMax, false, true)
        }
        // Records the height the panel ended up with.
        navigationHeight = fragmentLayout.layoutParams.height
    }

    private fun adjustHeightForFonts(hasSeveralFonts: Boolean) {
        if (hasSeveralFonts) {
            showPanel(baseHeight, false, true)
        } else {
            showPanel(textOptionsHeightMax, false, true)
        }
        navigationHeight = fragmentLayout.layoutParams.height
    }

    private fun hideSoftKeyboardKeepingSelection(layer: StyleLayer<*, *>?, onDone: () -> Unit) {
        hideSoftKeyboard(layer, false, onDone)
    }

    private fun releaseGridPainter() {
        GridPainter.hideGrid()
    }

    private fun openLayerEditor(layer: FillLayer) {
        val fragment =
            activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        // A locked layer is refreshed before its editor opens.
        if (layer.isLocked) {
            styleLayout.refreshLayer(layer)
        }

        val isRecommendEnable =
            App.getInstance().getFloatingWidget("colors")?.hasId(getStyle().originalId) == true
        // Colour fills open FillFragment. A COMMON item is pushed first only when no last history
        // item is held.
        if (layer.isColorFill) {
            pendingJob?.onFabCloseChanged()
            hideFragmentPanel()
            showPanel(gridItemSize, isFragmentVisible = true)
            setMenuEnabled2(false)
            if (lastHistoryItem == null) {
                pushHistoryItem(layer.createHistoryItem("COMMON"))
            }
            activity.supportFragmentManager.beginTransaction()
                .replace(
                    R.id.fragment_layout,
                    FillFragment.newInstance(
                        layer,
                        getStyle().recommendedColors
                    ),
                    "FillFragment"
                )
                .addToBackStack("FillFragment").commitAllowingStateLoss()
        } else {
            // Falls back to the gallery when the layer has several shapes and no
            // recommended-colors widget matches this style.
            if (layer.hasSingleShape() || isRecommendEnable) {
                if (fragment !is FillOptionsFragment) {
                    hideFragmentPanel()
                    showPanel(maxHeight)
                    // Video is offered only for the first layer of a single-page style whose pack
                    // is not a video or photobook pack. A missing packId is checked as 0.
                    val enableVideo = styleLayout.layers.indexOf(layer) == 0 &&
                            getStyle().pages.size < 2 &&
                            !PackAvailability.isVideoOrPhotobookPack(defaultStyleConfig?.packId
                                ?: 0)
                    activity.supportFragmentManager.beginTransaction()
                        .replace(
                            R.id.fragment_layout,
                            FillOptionsFragment.newInstance(isSelectedInteractive(), enableVideo),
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

    private fun recordCommonItemIfNeeded(fragment: Fragment?, layer: StyleLayer<*, *>?) {
        // Short-circuit order matters: hideSoftKeyboard runs only when the bottom bar is visible
        // or the fill palette is showing. COMMON is pushed for a non-null layer when the bar and
        // palette are both hidden, or when no keyboard was hidden.
        if ((bottomBar.visibility != View.VISIBLE && (fragment !is FillFragment || !fragment.isPaletteVisible) ||
                    !hideSoftKeyboard(layer, false))
            && layer != null
        ) {
            pushSyncHistoryItem(
                layer
                    .createHistoryItem("COMMON"),
            )
        }
    }

    private fun showInstallDialog() {
        // Posted to the UI thread so this can be called from any thread.
        activity.runOnUiThread {
            buildInstallDialog()
        }
    }

    private fun buildInstallDialog() {
        AlertDialog.Builder(activity)
            .o(R.string.app_name)
            .e(R.string.install_ps_studio)
            .setPositiveButton(R.string.install) { dialog, which -> confirmExit(dialog, which) }
            .setNegativeButton(R.string.cancel) { dialog, which -> cancelDialog(dialog, which) }
            .create().show()
    }

    private fun updateGlobalLayoutListener() {
        // Removing first keeps the listener from being registered twice.
        viewPager.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
        viewPager.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
    }

    private fun setSelectedState(isSelected: Boolean) {
        // isRestoring mirrors the selected state passed to the FAB listener.
        isRestoring = isSelected
        pendingJob?.onFabSelectedChanged(isSelected)
    }
}
