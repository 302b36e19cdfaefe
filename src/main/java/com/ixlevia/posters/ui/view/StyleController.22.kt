package com.ixlevia.posters.ui.view

import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import app.ui.callbacks.ExportRequester
import app.ui.callbacks.FabListener
import app.ui.callbacks.ViewProgressListener
import com.ixlevia.photostudio.utils.AppConstants
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.SoftKeyboardWatcher
import com.ixlevia.photostudio.utils.extensions.awaitPageSelected
import com.ixlevia.photostudio.visual.components.CustomEditText
import com.ixlevia.posters.R
import com.ixlevia.posters.data.LayerOperation
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.HistoryManager
import com.ixlevia.posters.ui.fragment.GalleryFragment
import com.ixlevia.posters.ui.fragment.PhotoOptionsFragment
import com.ixlevia.posters.ui.fragment.SimpleStylesCoreFragment
import com.ixlevia.posters.ui.fragment.StylePageFragment
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.FillLayer
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.layer.StyleTextLayer
import com.ixlevia.posters.ui.layer.SvgLayerElement
import com.ixlevia.posters.ui.layer.WatermarkLayer
import com.ixlevia.posters.utils.ColorUtils
import com.ixlevia.posters.utils.PosterPackManager
import com.ixlevia.posters.utils.StyleSelection
import events.DownloadEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import events.CenterAlignEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.EventBus
import app.context.StudioLib
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

class StyleController(
    val activity: PosterEditorActivity,
    val features: DraftFeatures,
    private val requestSelectColor: (color: Int, isGradient: Boolean, requestCode: Int) -> Unit,
    onHelpVisibilityChange: (isHelpShown: Boolean) -> Unit
) : BaseStyleController<StylePageLayout>(onHelpVisibilityChange), ViewProgressListener,
    HistoryManager.HistoryListener<BaseStyleHistoryItem>, HistoryManager.UndoRedoAvailabilityListener,
    TextView.OnEditorActionListener, SoftKeyboardWatcher.KeyboardListener {

    private lateinit var rootLayout: ConstraintLayout


    private lateinit var backgroundApplier: StyleSelection
    private var stylePageFragment: StylePageFragment? = null

    private var baseHeight = 0
    private var isInitialized = false
    private var alignEnabled = false

    private var gridItemSize = 0

    var jobHandler: ExportRequester? = null
    private var pendingJob: FabListener? = null

    private val appliedStyleIds = HashSet<Int>()


    private var isEmptyStyle = false
    private var areChangesSaved = false

    private var isHistoryEnabled = false
    private var autoSave = false

    private var isFontChanged = false

    val historyManager by lazy { HistoryManager<BaseStyleHistoryItem>(this) }
    var lastHistoryItem: BaseStyleHistoryItem? = null
        private set
    private var historyItems: MutableList<BaseStyleHistoryItem>? = null


    private var editText: CustomEditText? = null

    private var isTouchEnabled = false


    private var currentPosition2 = 0


    private var isLayoutReady = false
    private val idCounter = AtomicLong()
    private var imageUri: Uri? = null

    private var hasFontChanges = false
    private var currentLayerIndex = 0

    private var isUppercaseLocked = false

    private var alwaysShowSave = false
    private var customWatermarkStyle = false
    private var lastAutoSaveTime: Long = 0

    private var isAwaitingHistoryClosure = false

    override fun onPageSelected(position: Int) {
        updateNavigationVisibility()
        onPageAddedHook()

        val fragment = pagerAdapter?.getFragmentAt(position)
        if (fragment != null) {
            stylePageFragment = fragment

            // The page's layout may not exist yet; retry every 50 ms until it does. There is no
            // retry limit, so this repeats for as long as the layout stays null.
            if (fragment.styleLayout == null) {
                // if no joy, let's delay even more
                postDelayed(50) {
                    onPageSelected(position)
                }

                return
            }

            // The comment's rule: release() when the shift menu is shown, release2() otherwise.
            // The !! relies on the null check just above.
            setStyleLayout(fragment.styleLayout?.apply {
                // Do not show selection when shift menu is showing
                if (isShiftMenuShown()) release() else release2()
            }!!)
        }
    }

    fun handleStyleEvent(event: DownloadEvent) {
        // Style downloads are ignored while SimpleStylesCoreFragment holds the fragment container.
        if (activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) !is SimpleStylesCoreFragment) {
            val id = event.packId
            // Only reloads the default config when the download is the configured parent style and
            // the current style is empty.
            if (id == StudioLib.getRemoteConfig().getInt("NEW_STYLE_PARENT_STYLE") && isEmptyStyle) {
                val pack = defaultStyleConfig
                if (pack != null && !handleStyleLoadFailure(pack)) {
                    notifyShowHelp()
                }
            } else if (PosterPackManager.isAppStyleId(id) && !PosterPackManager.isBizStyleId(styleId)) {
                EventBus.getDefault().removeStickyEvent(event)
                val pack = StudioLib.getPacksStore().getPack(id)
                if (pack.isInstalled && !handleStyleLoadFailure(pack)) {
                    notifyShowHelp()
                }
            }
        }
    }

    /**
     * The FAB is closed before the selection is re-applied.
     */
    fun refreshSelected(recordToHistory: Boolean) {
        pendingJob?.onFabClosed()

        setSelectedLayer(styleLayout2.selected, recordToHistory)
    }

    fun refreshGalleryFragment() {
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        if (fragment is GalleryFragment) {
            fragment.loadData()
        } else if (fragment is PhotoOptionsFragment) {
            fragment.updateGalleryFragment()
        }
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Only IME "done" is consumed. Returning false for other actions leaves them to the
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            runOnUiThread2 { refreshSelectedLayer() }
            return true
        }

        return false
    }

    fun finishTextEditing() {
        if (editText != null) {
            val selectedLayer = styleLayout2.selected
            if (selectedLayer is StyleTextLayer || selectedLayer is WatermarkLayer) {
                hideSoftKeyboard(selectedLayer)
            }
        }
    }

    fun onResume() {
        if (AppConstants.isProVersion) {
            EventBus.getDefault().register(this)
        }

        // After a 100 ms delay, re-clicks the focused edit text on resume.
        if (activity.currentFocus is CustomEditText) {
            postDelayed(100) { activity.currentFocus?.callOnClick() }
        }

        updateGlobalLayoutListener()

        // The selection is captured before reloadLayers and restored after it.
        if (hasStyleLayout()) {
            val selected = styleLayout2.selected
            styleLayout2.reloadLayers(true)
            styleLayout2.selectLayer(selected)
        }
    }

    fun removeTempBg() {
        // Removing the file runs on the IO dispatcher, off the main thread.
        if (imageUri != null) {
            activity.lifecycleScope.launch(Dispatchers.IO) {
                FileIOTools.removeFile(activity, imageUri)
                imageUri = null
            }
        }
    }

    fun recordLayerChange(previousSelectedLayer: StyleLayer<*, *>?) {
        // Only text and watermark layers carry a text component to record.
        if (previousSelectedLayer !is StyleTextLayer && previousSelectedLayer !is WatermarkLayer) return

        val textLayer = if (previousSelectedLayer is StyleTextLayer) {
            previousSelectedLayer.component
        } else {
            (previousSelectedLayer as WatermarkLayer).textLayer
        }
        // record REMOVE ADD items
        if (hasFontChanges) {
            hasFontChanges = false

            // Empty text records nothing. Otherwise a REMOVE item and then an ADD item of the same
            // layer are pushed, so history holds the state on both sides of the font change.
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

    fun runAfterKeyboardClosed(whenKeyboardClosed: () -> Unit) {
        // With no edit text or no selection, the callback runs at once on the caller's thread.
        if (editText == null) {
            return whenKeyboardClosed()
        }

        val selectedLayer = styleLayout2.selected
        if (selectedLayer == null) {
            return whenKeyboardClosed()
        }

        // For text and watermark layers the callback runs only once the keyboard has been hidden.
        if (selectedLayer is StyleTextLayer || selectedLayer is WatermarkLayer) {
            runOnUiThread2 { hideSoftKeyboard(selectedLayer, whenClosed = whenKeyboardClosed) }
        } else {
            whenKeyboardClosed()
        }
    }

    fun saveState(outState: Bundle) {
        outState.putBoolean(IS_EMPTY_STYLE_KEY, isEmptyStyle)
        outState.putBoolean(IS_CUSTOM_WATERMARK_STYLE, customWatermarkStyle)
        outState.putBoolean(ALWAYS_SHOW_SAVE_KEY, alwaysShowSave)
        outState.putBoolean(IS_SAVE_DIALOG_SHOWN_KEY, isInitialized)
        outState.putBoolean(ARE_CHANGES_SAVED_KEY, areChangesSaved)
        // appliedStyleIds is a HashSet, which is Serializable, so it goes into the bundle as is.
        outState.putSerializable(SIMPLE_STYLES_LIST_KEY, appliedStyleIds)
        outState.putInt(SAVED_STYLE_ID_KEY, savedStyleId)
    }

    fun updateSelectedLayerOptions() {
        val selectedLayer = styleLayout2.selected
        if (selectedLayer is BackgroundLayer) {
            val backgroundComponent = selectedLayer.backgroundComponent
            // A textureId of -1 means a plain color fill. The style's pack and texture are reset,
            // and the color is passed with the component's alpha applied.
            if (backgroundComponent.textureId == -1) {
                selectedLayer.style.packId = 0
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
        } else if (selectedLayer?.isStickerLayer() == true) {
            val fillLayer = selectedLayer as FillLayer
            StudioLib.getRemoteConfig().setString("LAST_SELECTED_FILL_COLOR", ColorUtils.toHexString(fillLayer.fillColor))
            // Pairs a pending REMOVE item with an ADD item for this layer.
            if (lastHistoryItem?.event == HISTORY_EVENT_REMOVE) {
                val currentLayerHistoryItem = fillLayer.createHistoryItem(HISTORY_EVENT_ADD)
                currentLayerHistoryItem.isSelected = false
                pushSyncHistoryItem(currentLayerHistoryItem)
            }

            if (StudioLib.getRemoteConfig().getBoolean("HELP_LAYERS_ORDER")) {
                // Layer-order help is only worth showing with more than one layer.
                if (styleLayout2.layers.size > 1) {
                    notifyShowHelp(true)
                }
            }
        }
    }

    suspend fun updateLayersOperations(operationList: List<LayerOperation>) {
        // An empty list returns at once: no page wait, no reorder, no redraw.
        if (operationList.isEmpty()) return

        val operations = operationList
        // Wait for a page so styleLayout2 exists before any layer is touched.
        if (!hasStyleLayout()) {
            viewPager.awaitPageSelected()
        }

        // Renumbers touchable layers 1-based in list order wherever style.index disagrees. For
        // example, the third layer in the list gets index 3.
        styleLayout2.touchableLayers.toList().forEachIndexed { index, layer ->
            if (index + 1 != layer.style.index) {
                styleLayout2.touchableLayers.toList()[index].index = index + 1
            }
        }

        operations.forEach { operation ->
            when (operation) {
                is LayerOperation.Clone -> {
                    // A non-empty UUID takes priority over position. A malformed UUID string makes
                    // UUID.fromString throw. An out-of-range position yields null instead of
                    // throwing.
                    val layerToClone = if (operation.layerUUID.isNotEmpty()) {
                        val uuid = UUID.fromString(operation.layerUUID)
                        styleLayout2.touchableLayers.firstOrNull { it.style.uuid == uuid }
                    } else {
                        styleLayout2.touchableLayers.toList().getOrNull(operation.position)
                    }

                    val uuid = UUID.fromString(operation.clonedLayerUUID)
                    // The clone takes the slot after the last 1-based index. With 3 touchable
                    // layers it gets 4.
                    copyLayer(layerToClone, uuid, styleLayout2.touchableLayers.size + 1)
                    styleLayout2.reorderLayers()
                }
                is LayerOperation.Select -> {
                    // Launched and not awaited, so the loop goes on with later operations without
                    // waiting for this selection.
                    activity.lifecycleScope.launch { updateLayersOperationsSelect(operation) }
                }
                is LayerOperation.Remove -> {
                    val layerToRemove = if (operation.layerUUID.isNotEmpty()) {
                        val uuid = UUID.fromString(operation.layerUUID)
                        styleLayout2.touchableLayers.firstOrNull { it.style.uuid == uuid }
                    } else {
                        styleLayout2.touchableLayers.toList().getOrNull(operation.position)
                    }

                    setSelectedLayer(layerToRemove)
                }
                is LayerOperation.ChangePosition -> {
                    // Reorder right after each move so later operations see the new order.
                    styleLayout2.moveLayer(operation.oldPosition, operation.newPosition)
                    styleLayout2.reorderLayers()
                }
            }
        }

        // A final reorder and redraw once all operations are applied.
        styleLayout2.reorderLayers()
        styleLayout2.invalidate()
    }

    @Subscribe
    fun onLayerAlignCenterEvent(event: CenterAlignEvent) {
        val selectedLayer = styleLayout2.selected
        if (selectedLayer != null && (selectedLayer is StyleTextLayer || selectedLayer is SvgLayerElement)) {
            // One item before and one after the alignment, so undo and redo each have a state to
            // return to.
            pushHistoryItem(selectedLayer.createHistoryItem(HISTORY_EVENT_COMMON))
            if (selectedLayer is StyleTextLayer) {
                if (event.isHorizontal) {
                    selectedLayer.component.alignHorizontalCenter()
                }
                if (event.isVertical) {
                    selectedLayer.component.alignVerticalCenter()
                }
            } else if (selectedLayer is SvgLayerElement) {
                if (event.isHorizontal) {
                    selectedLayer.svgView.alignHorizontalCenter()
                }
                if (event.isVertical) {
                    selectedLayer.svgView.alignVerticalCenter()
                }
            }
            postTextLayerParams()
            pushSyncHistoryItem(selectedLayer.createHistoryItem(HISTORY_EVENT_COMMON))
        }
    }

    private companion object {
        const val IS_EMPTY_STYLE_KEY = "IS_EMPTY_STYLE"
        const val IS_CUSTOM_WATERMARK_STYLE = "IS_CUSTOM_WATERMARK_STYLE"
        const val ALWAYS_SHOW_SAVE_KEY = "ALWAYS_SHOW_SAVE"
        const val IS_SAVE_DIALOG_SHOWN_KEY = "IS_SAVE_DIALOG_SHOWN"
        const val ARE_CHANGES_SAVED_KEY = "ARE_CHANGES_SAVED"
        const val SIMPLE_STYLES_LIST_KEY = "SIMPLE_STYLES_LIST"
        const val SAVED_STYLE_ID_KEY = "SAVED_STYLE_ID"

        // history events
        const val HISTORY_EVENT_ADD = "ADD"
        const val HISTORY_EVENT_REMOVE = "REMOVE"
        const val HISTORY_EVENT_COMMON = "COMMON"
    }
}
