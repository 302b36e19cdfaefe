package com.ixlevia.posters.ui.view

import android.view.Menu
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.transition.AutoTransition
import app.ui.adapters.StylePagerAdapter
import com.ixlevia.photostudio.data.CustomFont
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.AppConstants
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.SoftKeyboardWatcher
import com.ixlevia.photostudio.utils.TextureRepository
import com.ixlevia.posters.R
import com.ixlevia.posters.data.cookie.PhotoAdjustments
import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.data.style.StylePage
import com.ixlevia.posters.data.style.StyleText
import com.ixlevia.posters.history.BaseHistoryItem
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.HistoryManager
import com.ixlevia.posters.ui.fragment.AlphaOptionsFragment
import com.ixlevia.posters.ui.fragment.FillFragment
import com.ixlevia.posters.ui.fragment.FontsFragment
import com.ixlevia.posters.ui.fragment.GalleryFragment
import com.ixlevia.posters.ui.fragment.PhotoOptionsFragment
import com.ixlevia.posters.ui.fragment.StylePageFragment
import com.ixlevia.posters.ui.layer.AlphaLayer
import com.ixlevia.posters.ui.layer.FillLayer
import com.ixlevia.posters.ui.layer.LayerPhoto
import com.ixlevia.posters.ui.layer.StyleLayer
import com.ixlevia.posters.ui.layer.StyleTextLayer
import com.ixlevia.posters.ui.layer.TextListLayer
import com.ixlevia.posters.ui.listener.ValueType
import com.ixlevia.posters.utils.ResettableLazy
import com.ixlevia.posters.viewmodel.GalleryViewModel
import com.ixlevia.posters.viewmodel.LayerPhotoViewModel
import app.ui.callbacks.FabListener
import app.ui.callbacks.KeySelectListener
import app.ui.callbacks.ViewProgressListener
import java.io.File
import java.util.HashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.launch
import kotlin.random.Random
import app.context.StudioLib

class StyleController : BaseStyleController<StylePageLayout>(), ViewProgressListener,
    HistoryManager.HistoryListener<BaseStyleHistoryItem>, HistoryManager.UndoRedoAvailabilityListener,
    TextView.OnEditorActionListener, SoftKeyboardWatcher.KeyboardListener {

    private var stylePageFragment: StylePageFragment? = null
    private var pendingJob: FabListener? = null
    private var isDirty = false
    private var helpOverlay: KeySelectListener? = null
    private var alwaysShowSave = false
    private var customWatermarkStyle = false
    private var isInitialized = false
    private var isTouchEnabled = false
    private var layerPhotoViewModel: LayerPhotoViewModel? = null
    private var galleryViewModel: GalleryViewModel? = null
    private var isHistoryEnabled = false
    private var animateOnLayerControlled = false
    private var lastHistoryItem: BaseStyleHistoryItem? = null
    private var isRestored = false
    private var lastClickTime = 0L
    private val keyboardWatcher: SoftKeyboardWatcher
    private val operationCounter: AtomicLong
    private lateinit var loadingState: MutableLiveData<Boolean>
    private val minPanelHeight: Int
    private val maxPanelHeight: Int
    internal val bottomOffset: Int
    private var selectedPageIndex = 0
    private var hasPendingChanges = false
    private var isStyleChanged = false
    private lateinit var historyItems: List<BaseStyleHistoryItem>
    private val layerPhotoViewModelLazy: Lazy<*>
    private val galleryViewModelLazy: Lazy<*>
    private val rootLayout: ConstraintLayout
    private val resettableStyle: ResettableLazy<Style>
    private val transition: AutoTransition
    private val historyManager: HistoryManager<BaseHistoryItem>
    private val customFonts = HashMap<Int, CustomFont>()
    private var baseOffset2 = 0

    companion object

    private fun onPhotoLayerSelected(layer: LayerPhoto) {
        // Selecting a layer that is still in apply-to-others mode ends that mode before its
        // options are shown.
        if (layer.isApplyToOthersMode) {
            styleLayout.cancelApplyToOthers(layer)
        }
        // The options of this very photo are already shown
        if (activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) is PhotoOptionsFragment) {
            val model = layerPhotoViewModel
            val currentLayer = findLayer(model?.layerUuid)
            if (currentLayer != null) {
                val item = currentLayer.styleItem
                if (item != null && item.id == layer.styleItem.id) {
                    return
                }
            }
        }
        val file = layer.styleItem
        val model = layerPhotoViewModel
        if (model != null) {
            val uuid = file.uuid
            // An empty file name gives an empty path, so the photo is then found only by its uri.
            // Otherwise the folder and the name are joined, e.g. "dir/" + "a.jpg".
            val path = PhotoPath.create(if (file.name.length == 0) "" else file.path + file.name, file.uri)
            model.setPhoto(uuid, path, layer.photoParams, file.adjustments)
            model.setHasMask(file.hasMask)
            model.setPhotoSettings(model.createPhotoSettings(file))
        }
        val galleryModel = galleryViewModel
        if (galleryModel != null) {
            galleryModel.setReplaceAvailable(canReplace(layer))
            galleryModel.setPhotoLayerMode(true)
            // Gallery selection goes by path only when the item has no uri, and by uri otherwise.
            if (layer.styleItem.uri.length == 0) {
                galleryModel.setSelection(path = layer.styleItem.path + layer.styleItem.name, clearSelection = false)
            } else {
                galleryModel.setSelection(uri = layer.styleItem.uri, clearSelection = false)
            }
        }
        // The panel is prepared before the fragment is replaced. Both run in the activity's
        // lifecycle scope, so they are cancelled if the activity is destroyed first.
        activity.lifecycleScope.launch {
            prepareOptionsPanel()
            activity.supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_layout, PhotoOptionsFragment.newInstance(layer), "PhotoOptionsFragment")
                .addToBackStack("PhotoOptionsFragment")
                .commitAllowingStateLoss()
        }
    }

    // Replaces missing fonts of text layers and drops custom fonts that no layer uses
    private fun releaseUnusedFonts() {
        val fontCatalog = StudioLib.getFontCatalog()
        for (layer in styleLayout.touchableLayers) {
            if (layer is StyleTextLayer) {
                val fontId = layer.component.fontId
                if (fontCatalog.getFont(fontId) == null) {
                    // -1 means no default font is set, so one of the default font names is picked
                    // at random.
                    var defaultFontId = StyleText.defaultFontId
                    if (defaultFontId == -1) {
                        defaultFontId = StudioLib.getFontCatalog().getFontId(StyleText.defaultFontNames.random(Random))
                    }
                    val font = fontCatalog.getFont(defaultFontId)
                    layer.component.setFont(font.typeface, font.id)
                    // A replaced font is not taken out of customFonts.
                    continue
                }
                // A font still used by a layer is dropped from the map, so the keys left
                // afterwards are custom fonts that no layer uses.
                customFonts.remove(fontId)
            }
        }
        for (fontId in customFonts.keys) {
            fontCatalog.removeFont(fontId)
        }
    }

    private fun openTextureGallery(layer: FillLayer) {
        // A locked fill layer never opens the texture gallery.
        if (!layer.component.isLocked()) {
            val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
            var backStackEntryCount = activity.supportFragmentManager.backStackEntryCount
            var previousName = ""
            // The entry below the top needs at least two entries. With 3 entries, index 1 is read.
            if (backStackEntryCount > 1) {
                val supportFragmentManager = activity.supportFragmentManager
                backStackEntryCount -= 2
                val name = supportFragmentManager.getBackStackEntryAt(backStackEntryCount).name
                if (name != null) {
                    previousName = name
                }
            }
            val isFromFillOptions = previousName == "FillOptionsFragment"
            val path = TextureRepository.getInstance().getTexturePath(layer.component.textureId)
            val model = galleryViewModel
            if (model != null) {
                model.setReplaceAvailable(false)
                model.setPhotoLayerMode(false)
                // The selection is cleared when the texture has no path.
                model.setSelection(path?.path, path?.uri, path?.path == null)
            }
            layerPhotoViewModel?.setHasMask(false)
            if (isFromFillOptions) {
                // Coming from fill options, the stack is popped back past the sticker options
                // first.
                activity.supportFragmentManager.popBackStack("StickerOptionsFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
            // The gallery is replaced in when it is not on screen yet. It is always replaced when
            // coming from fill options, because the pop above takes it off.
            if (fragment !is GalleryFragment || isFromFillOptions) {
                activity.supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_layout, GalleryFragment.newInstance(true), "GalleryFragment")
                    .addToBackStack("GalleryFragment")
                    .commitAllowingStateLoss()
            }
            animateToPosition(baseOffset2, withOptionsTransition = true)
            pendingJob?.hide()
        }
    }

    private fun updateAlphaOptions(layer: AlphaLayer) {
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        if (fragment is AlphaOptionsFragment) {
            fragment.updateUI(layer.alpha)
            styleLayout.invalidate()
        }
    }

    // Keeps only the current custom background texture of a page, clears the folder otherwise
    private fun removeUnusedTextures(pages: List<StylePage>) {
        for (page in pages) {
            if (page.background != null) {
                // -1 means the background has no texture.
                if (page.background!!.textureId != -1) {
                    if (TextureRepository.isCustomTexture(page.background!!.textureId)) {
                        // This must match File.absolutePath of the kept file, e.g. "<dir>/" + name
                        // + ".jpg".
                        val currentTexture = TextureRepository.getCustomTexturesDir(StudioLib.getContext()) + "/" +
                            TextureRepository.getTextureName(page.background!!.textureId) + ".jpg"
                        val files = File(TextureRepository.getCustomTexturesDir(StudioLib.getContext())).listFiles()
                        if (files != null) {
                            val filesToRemove = ArrayList<File>()
                            for (file in files) {
                                if (file.absolutePath != currentTexture) {
                                    filesToRemove.add(file)
                                }
                            }
                            for (file in filesToRemove) {
                                FileIOTools.removeFile(StudioLib.getContext(), file.absolutePath)
                            }
                        }
                        // A page with a custom texture skips the folder wipe below.
                        continue
                    }
                }
            }
            // This runs for each page without a custom background texture and empties the whole
            // custom textures folder.
            FileIOTools.removeFolderContent(TextureRepository.getCustomTexturesDir(StudioLib.getContext()))
        }
    }

    private fun removeLayer(layer: StyleLayer<*, *>? = null, recordToHistory: Boolean = true) {
        pendingJob?.collapse()
        // The history item is recorded before the layer changes, so it holds the state that undo
        // brings back.
        if (layer != null && recordToHistory && !isHistoryBlocked(layer)) {
            addHistoryItem(layer.createHistoryItem("COMMON"))
        }
        // This is read before the layer is emptied or removed, so that the photo path can be reset
        // after the selection is cleared.
        val isPhotoLayer = layer is LayerPhoto
        if (layer is LayerPhoto && !layer.isEmpty) {
            // A photo layer is emptied instead of removed, in every page if it is global
            styleLayout.setEmptyPhotoLayer(layer)
            styleLayout.refresh()
            if (layer.isGlobal) {
                val adapter = pagerAdapter
                if (adapter != null) {
                    val itemCount = adapter.itemCount
                    for (i in 0 until itemCount) {
                        val fragment = adapter.getFragment(i)
                        if (fragment != null) {
                            val pageLayout = fragment.styleLayout
                            if (pageLayout != null) {
                                for (globalLayer in pageLayout.globalLayers) {
                                    // Only copies of the same global photo on other pages are
                                    // emptied. This page's layer was emptied above.
                                    if (layer.styleItem.uuid == globalLayer.styleItem.uuid && layer.pageId != globalLayer.pageId) {
                                        // Global layers sharing this uuid are treated as photo
                                        // layers.
                                        pageLayout.setEmptyPhotoLayer(globalLayer as LayerPhoto)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            if (layer is StyleTextLayer) {
                val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
                if (fragment is FillFragment) {
                    if (fragment.isColorPickerPreviewVisible()) {
                        // An open color picker preview is closed without keeping its result before
                        // the text panel comes back.
                        fragment.hideColorPickerPreview(false)
                    }
                }
                setTextPanelVisible(true)
            }
            // With a null or background layer, the selected layer is removed instead, and the
            // history flag is passed on.
            if (layer != null && !layer.isBackground) {
                styleLayout.removeLayer(layer)
            } else {
                styleLayout.removeSelectedLayer(recordToHistory)
            }
        }
        onSelectionChanged(null)
        if (isPhotoLayer) {
            // An empty path clears the photo held by the view model.
            layerPhotoViewModel?.setPhotoPath(PhotoPath.create("", ""))
        }
    }

    private fun openShadowOptions() {
        val layer = styleLayout.selected as? FillLayer
        if (layer != null) {
            val component = layer.component
            component.storeState()
            component.setShadowVisible(true)
            component.invalidate()
            pendingJob?.hide()
            val pageSize = getPageSize()
            val pagerMargin = activity.resources.getDimensionPixelSize(R.dimen.view_pager_margin)
            val actionBarHeight = activity.resources.getDimensionPixelSize(R.dimen.action_bar_height)
            val iconSize = activity.resources.getDimensionPixelSize(R.dimen.bottom_bar_icon_size)
            // The panel sits just under the page when the space above the icon row fits the page,
            // action bar and margin. Otherwise it sits one icon height above the bottom offset.
            // Example: bottom 2000, offset 100, icon 150, page 1200, bar 150, margin 50. Then 1750
            // > 1400, so the position is 2000-1200-150-50 = 600; otherwise it would be 150+100 =
            // 250.
            animateToPosition(
                if (rootView.bottom - bottomOffset - iconSize > pageSize.second + actionBarHeight + pagerMargin)
                    rootView.bottom - pageSize.second - actionBarHeight - pagerMargin
                else
                    iconSize + bottomOffset
            )
            setBottomBarVisible(false)
            // History is started and the fill panel opened only while some fragment already fills
            // the container.
            if (activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) != null) {
                startHistoryItem(layer.createHistoryItem("COMMON"))
                activity.supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_layout, FillFragment.newInstance(component, ValueType.SHADOW, getStyle().id), "FillFragment")
                    .addToBackStack("FillFragment")
                    .commitAllowingStateLoss()
            }
        }
    }

    private fun updateMultipleLayersState(isRecreated: Boolean, isNotCustomStyle: Boolean) {
        val adapter: StylePagerAdapter? = pagerAdapter
        var layerCount = 0
        if (adapter != null) {
            val itemCount = adapter.itemCount
            for (i in 0 until itemCount) {
                val fragment = adapter.getFragment(i)
                if (fragment != null) {
                    // Pages whose fragment is not created yet add nothing to the count. A created
                    // fragment must have its layout.
                    layerCount += fragment.styleLayout!!.getLayerCount()
                }
            }
        }
        // History is turned on only when all loaded pages together hold more than one layer.
        isHistoryEnabled = layerCount > 1
        // The menu is rebuilt so that it reads the new flag.
        activity.invalidateOptionsMenu()
    }

    private fun noOpHook() {
    }

    private fun updateDebugMenuItems(menu: Menu) {
        // These items are shown only in debug builds. An item missing from the menu is skipped.
        if (AppConstants.IS_DEBUG) {
            menu.findItem(R.id.menu_action_position_settings)?.setVisible(isPositionSettingsAvailable())
            menu.findItem(R.id.menu_action_export)?.setVisible(true)
            menu.findItem(R.id.menu_action_export_to_server)?.setVisible(true)
        }
    }

    private fun isAdjustmentsChanged(layer: LayerPhoto, photoAdjustments: PhotoAdjustments): Boolean {
        // This compares with equals on PhotoAdjustments.
        return layer.styleItem.adjustments != photoAdjustments
    }

    private fun setupPages(hasSavedState: Boolean = false) {
        // Page size comes from the first page, so a style with no pages throws here.
        initPages(createPageArgs(hasSavedState, calculatePageSize(getStyle().pages[0])))
        // Multi-page styles hide the add-gif item and may show the next-page help.
        if (getStyle().pages.size > 1) {
            pendingJob?.hideItem(R.id.add_gif)
            if (StudioLib.getSettings().getBoolean("HELP_STYLE_NEXT_PAGE", false)) {
                helpOverlay?.onKeySelected("HELP_STYLE_NEXT_PAGE")
            }
        }
    }

    private fun openFontsFragment(selectedId: Int?, isFontForSecondColumn: Boolean) {
        val selected = styleLayout.selected
        if (selected is StyleTextLayer || selected is TextListLayer) {
            // A list layer gives the font of the column chosen by the flag. -1 is used when no
            // font is found.
            val fontId = (selected as? StyleTextLayer)?.component?.fontId
                ?: (selected as? TextListLayer)?.component?.getFontId(isFontForSecondColumn)
                ?: -1
            val text = (selected as? StyleTextLayer)?.component?.text
                ?: (selected as? TextListLayer)?.component?.text
                ?: ""
            pendingJob?.hide()
            // onFontsPanelShown runs when the animation starts, not when it ends.
            animateToPosition(withOptionsTransition = true, onAnimateStart = { onFontsPanelShown() })
            setBottomBarVisible(false)
            if (activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) != null) {
                startHistoryItem(selected.createHistoryItem("COMMON"))
                activity.supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_layout, FontsFragment.newInstance(0, fontId, text, selectedId, isFontForSecondColumn), "FontsFragment")
                    .addToBackStack("FontsFragment")
                    .commitAllowingStateLoss()
            }
        }
    }

    private fun hasAdjustments(photoAdjustments: PhotoAdjustments): Boolean {
        // Any non-zero value among these eight counts as an adjustment, and all zeros mean none.
        return photoAdjustments.brightness != 0 || photoAdjustments.contrast != 0 || photoAdjustments.exposure != 0 ||
            photoAdjustments.saturation != 0 || photoAdjustments.temperature != 0 || photoAdjustments.hue != 0 ||
            photoAdjustments.sharpness != 0 || photoAdjustments.vignette != 0
    }
}
