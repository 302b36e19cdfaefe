package com.ixlevia.posters.ui.view

import android.content.Intent
import android.graphics.Color
import android.widget.TextView
import androidx.transition.AutoTransition
import app.ui.callbacks.DialogListener
import app.ui.callbacks.FabListener
import callbacks.JobHandler
import app.ui.callbacks.ToggleVisibilityListener
import app.ui.callbacks.ViewProgressListener
import com.ixlevia.photostudio.utils.FontCatalog
import com.ixlevia.photostudio.utils.SoftKeyboardWatcher
import com.ixlevia.photostudio.utils.packs.PackDownloadFacade
import com.ixlevia.photostudio.visual.components.CustomEditText
import com.ixlevia.posters.R
import com.ixlevia.posters.data.StylePages
import com.ixlevia.posters.data.cookie.PhotoCookie
import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.data.style.StyleCookie
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.HistoryManager
import com.ixlevia.posters.ui.activity.LayersMenuActivity
import com.ixlevia.posters.ui.fragment.FillFragment
import com.ixlevia.posters.ui.fragment.FontsFragment
import com.ixlevia.posters.ui.fragment.GalleryFragment
import com.ixlevia.posters.ui.fragment.LayersAligningFragment
import com.ixlevia.posters.ui.fragment.OtherStylesFragment
import com.ixlevia.posters.ui.fragment.PhotoOptionsFragment
import com.ixlevia.posters.ui.fragment.ShiftMenuFragment
import com.ixlevia.posters.ui.fragment.SimpleStylesCoreFragment
import com.ixlevia.posters.ui.fragment.StylePageFragment
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.BaseTextComponent
import com.ixlevia.posters.ui.layer.FillLayer
import com.ixlevia.posters.ui.layer.GifLayer2
import com.ixlevia.posters.ui.layer.LayerTextList
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.layer.ShapeLayer
import com.ixlevia.posters.ui.layer.StyleTextLayer
import com.ixlevia.posters.ui.layer.SvgLayerElement
import com.ixlevia.posters.ui.layer.WatermarkLayer
import com.ixlevia.posters.utils.ResettableLazy
import com.ixlevia.posters.utils.StyleUninstaller
import com.ixlevia.posters.utils.TextListType
import com.ixlevia.posters.viewmodel.GalleryViewModel
import com.ixlevia.posters.viewmodel.LayerPhotoViewModel
import cookies.PageCookies
import app.context.StudioLib
import kotlinx.coroutines.delay
import java.util.concurrent.atomic.AtomicLong

class StyleController : BaseStyleController<StylePageLayout>, ViewProgressListener,
  HistoryManager.HistoryListener<BaseStyleHistoryItem>,
  HistoryManager.UndoRedoAvailabilityListener,
  TextView.OnEditorActionListener,
  SoftKeyboardWatcher.KeyboardListener {

    private var currentHeight = 0
    private var stylePageFragment: StylePageFragment? = null
    private var jobHandler: JobHandler? = null
    private var pendingJob: FabListener? = null
    private var pendingJob2: DialogListener? = null
    private var photoListener: ToggleVisibilityListener? = null
    private var isEmptyStyle = false
    private var canMoveLayerUp = false
    private var isHistoryEnabled = false
    private var alwaysShowSave = false
    private var animationEnabled = false
    private var customWatermarkStyle = false
    private var isFontChanged = false
    private var isLayoutReady = false
    private var isTriplePane = false
    private var layerPhotoViewModel: LayerPhotoViewModel? = null
    var galleryViewModel: GalleryViewModel? = null
        private set
    private var isEditing = false
    private var isRestoring = false
    private var isThresholdQueryActive = false
    private var isInitialized = false
    private var pendingHistoryItems: Pair<BaseStyleHistoryItem, BaseStyleHistoryItem>? = null
    private var editText: CustomEditText? = null
    private var lastUpdateTime = 0L
    private var baseOffset = 0
    private val idCounter: AtomicLong
    private val maxHeight: Int
    private val baseHeight: Int
    private val compactMenuHeight: Int
    internal val menuHeight: Int
    private var isOptionsMenuEnabled = false
    private var isStyleDirty = false
    private val bottomBarLazy: Lazy<*>
    private val menuLazy: Lazy<*>
    private val styleStore: ResettableLazy<Style>
    private val transition: AutoTransition
    private var isStylePreviewEnabled = false
    private var pendingPageIndex = 0

    /**
     * Returns false when this press was used up here (a panel closed, keyboard hidden or selection
     * cleared). Otherwise it falls through, notifies pendingJob2 and returns true.
     */
    fun onBackPressed(): Boolean {
        val fragmentManager = activity.supportFragmentManager
        val shiftFragment = fragmentManager.findFragmentById(R.id.fragment_layout)
        if (shiftFragment is ShiftMenuFragment) saveSelectedLayer()

        // All handling below runs only for a positive styleId. Any other value goes straight to
        // the confirm callback.
        if (styleId > 0) {
            if (PackDownloadFacade.getInstance().isPackDownloaded(styleId)) {
                val defaultPack = defaultStyleConfig!!
                PackDownloadFacade.getInstance().download(defaultPack)
                StyleUninstaller.uninstallPackWithCallback(defaultStyleConfig)
                finishEditing()
            } else {
                val fm = activity.supportFragmentManager
                if (hasStyleLayout()) {
                    val fragment = fm.findFragmentById(R.id.fragment_layout)
                    // The photo options panel handles back first. If it used the press, preview on
                    // the selected photo layer is turned off and nothing else runs.
                    if (fragment is PhotoOptionsFragment && fragment.onBackPressed()) {
                        (styleLayout.selected as? PhotoLayer)?.setPreviewing(false)
                        return false
                    }
                    if (fragment is FillFragment && fragment.isPaletteVisible()) {
                        fragment.onBackPressed()
                        return false
                    }

                    if (fragment is LayersAligningFragment) {
                        // -1 means no main aligning layer. Dirty flags are cleared only when one
                        // was set, and the marker is then reset to -1.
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

                    val layer = styleLayout.selected
                    if (layer != null) {
                        when (layer) {
                            is StyleTextLayer -> {
                                updateTextMenu(layer.textComponent.lineCount, layer.textComponent.hasArabic)
                                layer.textComponent.setEditMode(false)
                            }

                            is LayerTextList -> applyOutlineFor(layer.controllerView.isTwoColumns)
                            else -> {
                                // Photo layers that use the photo delegate, and gif layers,
                                // collapse the layout height to 0 instead of baseOffset.
                                val isStickerCut = layer is PhotoLayer && layer.usesPhotoDelegate()
                                        || layer is GifLayer2
                                when {
                                    layer is WatermarkLayer -> {
                                        // The watermark menu is the base height plus one
                                        // configuration component row.
                                        updateLayoutHeight(
                                            height = baseHeight + activity.resources
                                                .getDimensionPixelSize(R.dimen.configuration_component_size)
                                        )
                                    }

                                    layer is FillLayer && fragment is GalleryFragment -> {
                                        updateLayoutHeight(height = baseHeight)
                                    }

                                    else -> {
                                        if (layer is SvgLayerElement) {
                                            layer.svgView.setKeepSize(false)
                                            layer.svgView.invalidate()
                                        } else if (layer is PhotoLayer) {
                                            layer.setPreviewing(false)
                                        }
                                        updateLayoutHeight(
                                            height = if (isStickerCut) 0 else this.baseOffset,
                                            useThrottling = false
                                        )
                                    }
                                }
                            }
                        }
                        // Runs for any selected layer, after its menu state is restored, so
                        // history gets the layer's "COMMON" cookie.
                        pushSyncHistoryItem(layer.getCookie("COMMON"))
                    }
                }

                // While a text field is open, back only requests a save and hides the keyboard.
                // The fragment back stack is left as it is.
                if (editText != null) {
                    setSaveRequested(true)
                    hideSoftKeyboard()
                    return false
                } else {
                    val backStackCount = fm.backStackEntryCount
                    if (backStackCount > 1) {
                        // The entry at count - 2 is the screen shown once the top entry is popped.
                        // The matching layer is reselected for it.
                        val backStackName = fm.getBackStackEntryAt(backStackCount - 2).name
                        when {
                            backStackName == FILL_OPTION_TAG && styleLayout.selected !is FillLayer -> {
                                // Takes the first fill layer that is not a plain color fill.
                                // firstOrNull gives null when there is none.
                                styleLayout.setSelected(styleLayout.touchableLayers.firstOrNull { it is FillLayer && !it.isColorFill })
                            }

                            backStackName == WATERMARK_OPTION_TAG && styleLayout.selected !is WatermarkLayer -> {
                                styleLayout.setSelected(styleLayout.touchableLayers.firstOrNull { it is WatermarkLayer })
                            }

                            backStackName == GALLERY_TAG -> {
                                styleLayout.selected?.let {
                                    if (it.getStyle() is StyleFile) {
                                        val uri = (it.getStyle() as StyleFile).uri
                                        galleryViewModel?.run {
                                            setShowSimpleStyles(isLayerEditable(it))
                                            updateSelectedPhotoPath("", uri, true)
                                        }
                                        layerPhotoViewModel?.run {
                                            setShowVideo((it.getStyle() as StyleFile).isVideo)
                                        }
                                    }
                                }
                            }
                        }
                        // Going back to the photo screen neither closes the FAB nor requests a
                        // save.
                        if (backStackName != PHOTO_SCREEN_TAG) {
                            pendingJob?.onFabClosed()
                            setSaveRequested(true)
                        }
                    } else if (backStackCount == 1) {
                        setSaveRequested(true)
                        resetSelectionState()
                        selectLayer(null)
                        pendingJob?.onFabClosed()
                    } else if (backStackCount == 0) {
                        setSaveRequested(true)
                        // With an empty back stack, the first press only clears the selection and
                        // is used up. A later press reaches the save or preview logic.
                        if (hasStyleLayout() && styleLayout.selected != null) {
                            styleLayout.clearSelection()
                            activity.invalidateOptionsMenu()
                            return false
                        } else {
                            if (hasUnsavedChanges()) {
                                // The AUTO_SAVE_PROJECT setting picks a silent save over the
                                // save-changes dialog. isInitialized is set before saveProject
                                // runs.
                                if (StudioLib.getSettings().getBoolean("AUTO_SAVE_PROJECT")) {
                                    isInitialized = true
                                    saveProject(true)
                                } else {
                                    showSaveChangesDialog()
                                }
                            } else if (isStylePreviewPending() || getStyle().isEmpty) post {
                                // A pageIndex of -1 means no page is set, so styleId is used
                                // instead.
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

        // Reached only when no branch above returned early.
        pendingJob2?.onConfirm()
        return true
    }

    fun updateLayers() {
        styleLayout.updateLayers()
    }

    fun onAlphaChanged(value: Int) {
        if (hasStyleLayout()) {
            when (val layer = styleLayout.selected) {
                is SvgLayerElement -> {
                    val color = layer.svgView.color
                    // A layer without a color is drawn black
                    val fillColor = if (layer.svgView.color == 0) Color.BLACK else color
                    layer.svgView.setColor(fillColor, value)
                    styleLayout.invalidate()
                }

                is StyleTextLayer -> {
                    // Text alpha goes through progressToAlpha. Shape alpha below takes the raw
                    // value.
                    layer.textComponent.setTextAlpha(BaseTextComponent.progressToAlpha(value))
                    styleLayout.invalidate()
                }

                is LayerTextList -> {
                    layer.controllerView.setTextAlpha(BaseTextComponent.progressToAlpha(value))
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

    fun openLayersMenu() {
        val cookies = ArrayList<StyleCookie>()
        // Layers are walked in reverse order of touchableLayers. The selected index is taken on
        // the same reversed list.
        for (layer in styleLayout.touchableLayers.reversed()) {
            // Layers that build no cookie are left out of the list passed on.
            val cookie = layer.buildCookie() ?: continue
            if (cookie is PhotoCookie) {
                // -1 is stored when the layout has no style page.
                cookie.setPageId(styleLayout.stylePage?.pageId ?: -1)
            }
            cookies.add(cookie)
        }
        val pages = StylePages(
            styleLayout.stylePageWidth, styleLayout.stylePageHeight,
            listOf(PageCookies(cookies))
        )
        val intent = Intent(activity, LayersMenuActivity::class.java).putExtra("STYLE_PAGE", pages)
        val selectedIndex = styleLayout.touchableLayers.reversed().indexOfFirst { it.isSelected }
        val layersIntent = intent.putExtra("SELECTED_LAYER_INDEX", selectedIndex)
            .putExtra("STYLE_PAGES_COUNT", getStyle().pages.size)
        // Request code 124 identifies this result when the layers screen returns.
        activity.startActivityForResult(layersIntent, 124)
    }

    // Falls back to the default font where a text layer's font is not available
    fun replaceMissingFonts() {
        // Only text layers and text lists are checked. Other layer types have no font to replace.
        for (layer in styleLayout.touchableLayers.asSequence().filter { it is StyleTextLayer || it is LayerTextList }) {
            val fontId: Int
            if (layer is StyleTextLayer) {
                val component = layer.textComponent
                if (StudioLib.getFontManager().getFont(component.fontId) == null) {
                    val font = StudioLib.getFontManager().getFont(FontCatalog.DEFAULT_FONT_ID)
                    component.setFont(font.typeface, font.id)
                }
                fontId = component.fontId
            } else {
                val textList = (layer as LayerTextList).controllerView
                // The default font is fetched once here and used for both the main font and the
                // price font.
                val font = StudioLib.getFontManager().getFont(FontCatalog.DEFAULT_FONT_ID)
                if (StudioLib.getFontManager().getFont(textList.getFontId()) == null) {
                    textList.setFont(font.typeface, font.id)
                }
                // The price font is checked only for PRICE lists.
                if (textList.type == TextListType.PRICE && StudioLib.getFontManager().getFont(textList.priceFontId) == null) {
                    textList.setPriceFont(font.typeface, font.id, true)
                }
                fontId = textList.getFontId()
            }
            // Only the selected layer syncs its font id into the fonts panel, and only if that
            // panel is the current fragment.
            if (!layer.isSelected) continue
            val fragment = activity.supportFragmentManager
                .findFragmentById(R.id.fragment_layout) as? FontsFragment ?: break
            fragment.setSelectedId(fontId)
        }
    }

    fun openStickersPage(packId: Int?) {
        pendingJob?.onFabOpened()
        // The page switch and the pack change run in one posted block. There is a 350 ms pause
        // between them.
        post {
            val i = countSuspending()
            setPageIndex(i)
            delay(350)
            onStickersPackChanged(packId)
        }
    }

    fun fitPageToHeight(height: Int) {
        // Width over height, e.g. a 1080 x 1920 page gives 0.5625.
        val ratio = styleLayout.stylePageWidth.toFloat() / styleLayout.stylePageHeight
        val availableHeight = height

        val fm = activity.supportFragmentManager
        val fragmentId = fm.findFragmentById(R.id.fragment_layout)
        val isBgLayer = styleLayout.selected is BackgroundLayer ||
                styleLayout.selected is FillLayer
        // The styles panel, and the fill panel with a background or fill layer selected, size the
        // page to the full viewPager height. Other panels use the given height.
        val shouldUseOrigin = fragmentId is SimpleStylesCoreFragment
                || (isBgLayer && fragmentId is FillFragment)
        val pageHeight = if (shouldUseOrigin) viewPager.height else availableHeight

        applyPageSize(calculatePageSize(ratio, viewPager.width, pageHeight))

        // The menu height is re-applied only when it is expanded beyond the base height, nonzero,
        // and a layer is selected. It does not scroll to the top for the compact height or compact
        // plus one component row.
        if (currentHeight != baseHeight && currentHeight != 0 && styleLayout.selected != null) {
            updateLayoutHeight(
                height = currentHeight,
                scrollToTop = currentHeight != compactMenuHeight
                        && currentHeight != compactMenuHeight + activity.resources.getDimensionPixelSize(R.dimen.configuration_component_size)
            )
        }
    }

    companion object {
        /**
         * These tags are compared against back stack entry names in onBackPressed.
         */
        private const val PHOTO_SCREEN_TAG = "PhotoOptionsFragment"
        private const val FILL_OPTION_TAG = "FillOptionsFragment"
        private const val WATERMARK_OPTION_TAG = "WatermarkOptionsFragment"
        private const val GALLERY_TAG = "GalleryFragment"
    }
}
