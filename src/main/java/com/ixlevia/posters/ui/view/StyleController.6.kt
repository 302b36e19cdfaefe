package com.ixlevia.posters.ui.view

import android.animation.LayoutTransition
import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import com.ixlevia.photostudio.utils.SoftKeyboardWatcher
import com.ixlevia.photostudio.utils.StickersStore
import com.ixlevia.photostudio.visual.activities.StickersSwipeyTabsActivity
import com.ixlevia.photostudio.visual.components.BottomBar
import com.ixlevia.photostudio.visual.components.CustomEditText
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.style.SaveParams
import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.history.BackgroundHistoryItem
import com.ixlevia.posters.history.BaseHistoryItem
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.HistoryManager
import com.ixlevia.posters.ui.activity.TextListTypeChooserActivity
import com.ixlevia.posters.ui.fragment.FillFragment
import com.ixlevia.posters.ui.fragment.WatermarkOptionsFragment
import com.ixlevia.posters.ui.layer.StyleLayer
import com.ixlevia.posters.ui.layer.StyleTextLayer
import com.ixlevia.posters.ui.layer.TextListLayer
import com.ixlevia.posters.ui.layer.WatermarkLayer
import com.ixlevia.posters.ui.listener.ValueType
import com.ixlevia.posters.utils.CustomStyleBuilder
import com.ixlevia.posters.utils.TextColumn
import com.ixlevia.posters.utils.TextListType
import com.ixlevia.posters.utils.StyleSelection
import com.ixlevia.posters.utils.ResettableLazy
import com.ixlevia.posters.R
import app.ui.callbacks.FabListener
import app.ui.callbacks.ViewProgressListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.context.StudioLib
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

// Controls the style editor: opens editing panels, records history and sizes the page.
class StyleController : BaseStyleController<StylePageLayout>(),
    ViewProgressListener,
    HistoryManager.HistoryListener<BaseStyleHistoryItem>,
    HistoryManager.UndoRedoAvailabilityListener,
    TextView.OnEditorActionListener,
    SoftKeyboardWatcher.KeyboardListener {

    private var lastHistoryItem: BaseStyleHistoryItem? = null

    private val navigationPageLayout: FrameLayout

    private val rootLayout: ConstraintLayout

    private var isEditing = false

    private var isTouchEnabled = false
    private var isHistoryEnabled = false

    /**
     * Links the new item to the last recorded one before adding it, so the manager can see the
     * state it replaces. This method does not update lastHistoryItem itself.
     */
    private fun recordHistoryItem(item: BaseHistoryItem) {
        item.setPreviousItem(lastHistoryItem)
        historyManager.addItem(item)
    }

    private fun recordLayerHistory(
        layer: StyleLayer<*, *>,
        eventType: String = "COMMON",
        distinctUntilChanged: Boolean = true
    ) {
        val item = layer.createHistoryItem(eventType)
        // Equality with the last recorded item skips the entry, so repeated calls with an
        // unchanged layer add no extra undo steps; pass false to always record.
        if (distinctUntilChanged && item == lastHistoryItem) return
        recordHistoryItem(item)
    }

    private val historyManager: HistoryManager<BaseHistoryItem>

    private val idCounter = AtomicLong(0)

    private var currentLayerIndex = 0

    private lateinit var loadingState: MutableLiveData<Boolean>

    /**
     * A width or height of 0 falls back to the drawable's intrinsic size. Only the ratio is used:
     * 1000x500 gives 2.0, and the picture view is sized to fit that ratio inside the pager's
     * drawing rect.
     */
    private fun applyDrawableSize(drawable: Drawable, width: Int = 0, height: Int = 0) {
        val effectiveWidth = if (width == 0) drawable.intrinsicWidth else width
        val effectiveHeight = if (height == 0) drawable.intrinsicHeight else height
        val rect = Rect()
        viewPager.getDrawingRect(rect)
        val size = calculatePageSize(effectiveWidth.toFloat() / effectiveHeight, rect.width(), rect.height())
        pictureView.layoutParams.let {
            it.width = size.first
            it.height = size.second
        }
    }

    private val backgroundApplier: StyleSelection

    private var lastUpdateTime = 0L

    private val baseOffset: Int
    private val baseOffset2: Int
    private var gridItemSize = 0

    private var autoSave = false

    private fun getShiftMenuHeight(): Int = activity.resources.getDimensionPixelSize(R.dimen.shift_menu_default_height)

    /**
     * Fits the style page's aspect ratio into the current pager size.
     */
    private fun getPageSizeOnScreen(): Pair<Int, Int> {
        return calculatePageSize(styleLayout.stylePageWidth.toFloat() / styleLayout.stylePageHeight, viewPager.width, viewPager.height)
    }

    /**
     * Transitions are created only when absent, so existing ones are kept. Turning animation off
     * removes both.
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

    private var isLayoutReady = false

    private var fontsPage: Int? = null

    private var editText: CustomEditText? = null

    private var isEmptyStyle = false

    private var hasSaveOption = false

    private var imageUri: Uri? = null
    private var alwaysShowSave = false

    private var animationEnabled = false

    /**
     * One flag drives editing, touch and history together. Invalidating the options menu makes it
     * re-read these flags.
     */
    private fun setMenuEnabled2(isVisible: Boolean) {
        isEditing = isVisible
        isTouchEnabled = isVisible
        isHistoryEnabled = isVisible
        activity.invalidateOptionsMenu()
    }

    private var pendingJob: FabListener? = null

    private var isDirty = false

    private var alignEnabled = false

    private val styleStore: ResettableLazy<Style>

    /**
     * The first set field wins, in this order: color, texture, simple style, gradient. -1 means
     * unset for color, texture and gradient, but 0 means unset for simpleStyleId. When nothing is
     * set, the background is left unchanged.
     */
    private fun applyBackgroundHistory(historyItem: BackgroundHistoryItem) {
        val state = historyItem.background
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
    private var backgroundChanged = false

    private fun launchStickerPicker(stickersPackId: Int?) {
        val lastStickerId = StudioLib.getRemoteConfig().getInt("LAST_STICKER_ID", -1)
        val lastPackId = StickersStore.getInstance().getPackIdForSticker(lastStickerId)
        // 700 is the tab used when none was stored.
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
        // Request code 106 identifies the sticker picker's result.
        activity.startActivityForResult(intent, 106)
    }

    private fun clearTextField() {
        val layer = styleLayout.selected
        // Only text and watermark layers use the edit field, so it is not cleared for other
        // layers.
        if (layer is StyleTextLayer || layer is WatermarkLayer) {
            editText?.setText("")
        }
    }

    private fun loadStyle(activity: AppCompatActivity): Style {
        // Deep copy, so edits to the page size and save params below never touch the shared
        // default config.
        val style = (getDefaultStyleConfig()!!.content as Style).deepCopy()

        val photobookCategory = App.packageStore().findCategory("photobook")

        val isPhotobookStyle = photobookCategory != null && photobookCategory.containsItem(style.id)

        // Saving is offered for styles with files or styles in the photobook category. The menu is
        // invalidated only when the option turns on.
        if (!style.files.isNullOrEmpty() || isPhotobookStyle) {
            hasSaveOption = true
            activity.invalidateOptionsMenu()
        } else {
            hasSaveOption = false
        }
        // read parcelable from intent
        val params = activity.intent.getParcelableExtra<SaveParams>("SAVE_PARAMS")

        // Save params from the intent override the first page's size and are stored on the style.
        if (params != null) {
            style.pages[0].width = params.width
            style.pages[0].height = params.height
            style.saveParams = SaveParams(params.width, params.height, params.dimensionId)
        }

        alignEnabled = App.settings().findStyle(styleId) != null

        return style
    }

    private val imageLauncher: ActivityResultLauncher<Intent>

    private val bottomBarLazy: Lazy<BottomBar>

    private val bottomBar: BottomBar
        get() = bottomBarLazy.value

    private fun notifyShowHelp(showHelp: Boolean) {
        activity.let {
            // Only activities implementing HelpListener are told, and others are ignored.
            if (it is StylePageLayout.HelpListener) {
                it.showHelpIfNeeded(showHelp)
            }
        }
    }

    private fun setNavigationVisible(isVisible: Boolean) {
        val count = pagerAdapter?.itemCount ?: 0
        // With one page or none, the navigation's visibility is left as it is.
        if (count > 1) {
            navigationPageLayout.visibility = if (!isVisible) View.GONE else View.VISIBLE
        }
    }

    private fun refreshPageNavigation() {
        updateNextPageButton()
        updatePreviousPageButton()
    }

    private fun getPreviousPageView(activity: AppCompatActivity) = activity.findViewById<View>(R.id.previous_page)

    private fun setMenuItemEnabled(item: MenuItem, enabled: Boolean) {
        // Alpha 100 of 255 dims a disabled icon. The icon may be null, in which case only the
        // enabled state changes.
        item.icon?.alpha = if(enabled) 255 else 100
        item.isEnabled = enabled
    }

    private fun findLayerByUuid(uuid: UUID?): StyleLayer<*, *>? {
        // Returns null without a uuid or when the watermark flag is off. Otherwise returns the
        // first layer whose component has that uuid.
        if (uuid == null || !hasWatermarkFlag()) return null

        styleLayout.layers.forEach { layer ->
            if (layer.component.uuid == uuid) {
                return layer
            }
        }

        return null
    }

    private fun isLayerEditable(layer: StyleLayer<*, *>): Boolean {
        return layer is StyleTextLayer || layer is TextListLayer
    }

    private fun openWatermarkFill() {
        with(styleLayout.selected as? WatermarkLayer) {
            this?.let {
                val textRenderer = it.watermarkComponent
                pendingJob?.onFabCloseChanged()
                setShiftHeight(gridItemSize, isFillFragment = true)
                setMenuEnabled2(false)

                // The fill panel replaces the current panel only when one is already shown in
                // fragment_layout. The history item is pushed first, so undo returns to the state
                // before the fill edits.
                if (activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) != null) {
                    pushHistoryItem(it.createHistoryItem("COMMON"))
                    activity.supportFragmentManager.beginTransaction()
                            .replace(R.id.fragment_layout, FillFragment.newTextFragment(textRenderer), "FillFragment")
                            .addToBackStack("FillFragment")
                            .commitAllowingStateLoss()
                }
            }
        }
    }

    private fun openTextListChooser() {
        // The FAB listener is notified before the chooser activity starts.
        pendingJob?.onFabOpened()
        imageLauncher.launch(Intent(activity, TextListTypeChooserActivity::class.java))
    }

    private fun openWatermarkOptions(watermarkLayer: WatermarkLayer) {
        val f = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        // Skipped when the options panel is already shown, so repeated taps add no duplicate back
        // stack entries.
        if (f !is WatermarkOptionsFragment) {
            hideFragmentPanel()

            activity.supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_layout, WatermarkOptionsFragment.newInstance(watermarkLayer), "WatermarkOptionsFragment")
                    .addToBackStack("WatermarkOptionsFragment")
                    .commitAllowingStateLoss()

            // Panel height is the base offset plus one configuration component.
            setShiftHeight(baseOffset + activity.resources.getDimensionPixelSize(R.dimen.configuration_component_size))
        }
    }

    private fun openShadowFragment() {
        with(styleLayout.selected as? StyleTextLayer) {
            this?.let {
                val textRenderer = it.textComponent
                // Shadow is turned on and made visible before the panel opens, so the preview
                // shows it at once.
                textRenderer.setShadowEnabled(true)
                it.textComponent.setShadowVisible(true)
                it.textComponent.invalidate()

                pendingJob?.onFabCloseChanged()
                val sizeOnScreen = getPageSizeOnScreen()

                val dimen = activity.resources.getDimensionPixelSize(R.dimen.view_pager_margin)
                val actionBarHeight = activity.resources.getDimensionPixelSize(R.dimen.action_bar_height)
                val iconSize = activity.resources.getDimensionPixelSize(R.dimen.bottom_bar_icon_size)

                // Use the space below the page when it is large enough, otherwise the minimum panel height
                val offset = if (fragmentLayout.bottom - baseOffset2 - iconSize > sizeOnScreen.second + actionBarHeight + dimen) {
                    // For example, with bottom 2000, baseOffset2 100, icon 150, page height 1200,
                    // action bar 150 and margin 50, 1750 > 1400, so the offset is 2000 - 1200 -
                    // 150 - 50 = 600. Otherwise it would be 150 + 100 = 250.
                    fragmentLayout.bottom - sizeOnScreen.second - actionBarHeight - dimen
                } else {
                    iconSize + baseOffset2
                }
                setShiftHeight(offset)
                setMenuEnabled2(false)

                if (activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) != null) {
                    pushHistoryItem(it.createHistoryItem("COMMON"))
                    activity.supportFragmentManager.beginTransaction()
                            .replace(R.id.fragment_layout, FillFragment.newShadowFragment(textRenderer, ValueType.SHADOW, getStyle().recommendedColors), "FillFragment")
                            .addToBackStack("FillFragment")
                            .commitAllowingStateLoss()
                }
            }
        }
    }

    private var flagCustomStyle = false

    private fun openFillForText() {
        with(styleLayout.selected as? TextListLayer) {
            this?.let {
                val textRenderer = it.textListComponent
                pendingJob?.onFabCloseChanged()
                setShiftHeight(gridItemSize, isFillFragment = true)
                setMenuEnabled2(false)

                if (activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) != null) {
                    pushHistoryItem(it.createHistoryItem("COMMON"))
                    activity.supportFragmentManager.beginTransaction()
                            .replace(R.id.fragment_layout, FillFragment.newFillFragment(textRenderer, ValueType.TEXT_BORDER, getStyle().recommendedColors), "FillFragment")
                            .addToBackStack("FillFragment")
                            .commitAllowingStateLoss()
                }
            }
        }
    }

    /**
     * FILL is the default value type. openFillForText is the same flow fixed to TEXT_BORDER.
     */
    private fun openFillFragment2(valueType: ValueType = ValueType.FILL) {
        with(styleLayout.selected as? TextListLayer) {
            this?.let {
                val textRenderer = it.textListComponent
                pendingJob?.onFabCloseChanged()
                setShiftHeight(gridItemSize, isFillFragment = true)
                setMenuEnabled2(false)

                if (activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) != null) {
                    pushHistoryItem(it.createHistoryItem("COMMON"))
                    activity.supportFragmentManager.beginTransaction()
                            .replace(R.id.fragment_layout, FillFragment.newFillFragment(textRenderer, valueType, getStyle().recommendedColors), "FillFragment")
                            .addToBackStack("FillFragment")
                            .commitAllowingStateLoss()
                }
            }
        }
    }

    private fun addTextListObject(textLists: List<TextColumn>, type: TextListType) {
        // Runs in the activity's lifecycle scope, so the work is cancelled when the activity is
        // destroyed.
        activity.lifecycleScope.launch {
            addTextListObjectInternal(textLists, this@StyleController, type)
        }
    }

    private fun finishAfterTransition() {
        activity.lifecycleScope.launch {
            withContext(Dispatchers.IO) {
            }
            // RESULT_OK is set only while locked. Otherwise the activity's result is left
            // unchanged.
            if (isLocked()) {
                activity.setResult(Activity.RESULT_OK)
            }
            val styleToRemove = StudioLib.getRemoteConfig().getInt("CUSTOM_STYLE_TO_REMOVE_ON_EXIT_EDITOR", -1)
            // The custom style marked for removal is deleted only when it is the one being edited.
            // The callbacks bracket the removal.
            if (styleToRemove == styleId) {
                callbacks?.onConfirm()
                CustomStyleBuilder.removeStyle(styleId)
                callbacks?.onCancel()
            }
            // The toolbar fade is started without waiting, so it runs alongside the finish
            // transition.
            activity.findViewById<Toolbar>(R.id.toolbar)?.animate()?.alpha(0f)?.setDuration(200)
            ActivityCompat.finishAfterTransition(activity)
        }
    }

    private var isLayoutReady3 = false

    companion object
}
