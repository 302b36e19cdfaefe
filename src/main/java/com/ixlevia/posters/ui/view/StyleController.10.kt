package com.ixlevia.posters.ui.view

import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import app.ui.callbacks.FabListener
import app.ui.callbacks.ViewProgressListener
import com.ixlevia.photostudio.utils.SoftKeyboardWatcher
import com.ixlevia.photostudio.visual.components.BottomBar
import com.ixlevia.photostudio.visual.components.CustomEditText
import com.ixlevia.posters.R
import com.ixlevia.posters.data.style.FileType
import com.ixlevia.posters.data.style.StyleBase
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.HistoryManager
import com.ixlevia.posters.ui.fragment.ElementOptionsFragment
import com.ixlevia.posters.ui.fragment.FillFragment
import com.ixlevia.posters.ui.fragment.FontsFragment
import com.ixlevia.posters.ui.fragment.GalleryFragment
import com.ixlevia.posters.ui.fragment.GifDurationFragment
import com.ixlevia.posters.ui.layer.GifLayer2
import com.ixlevia.posters.ui.layer.LayerPhoto
import com.ixlevia.posters.ui.layer.SvgLayerElement
import com.ixlevia.posters.ui.layer.WatermarkLayer
import com.ixlevia.posters.viewmodel.GalleryViewModel
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import viewutil.getScreenSize

class StyleController : BaseStyleController<StylePageLayout>(),
    TextView.OnEditorActionListener,
    HistoryManager.HistoryListener<BaseStyleHistoryItem>,
    HistoryManager.UndoRedoAvailabilityListener,
    SoftKeyboardWatcher.KeyboardListener,
    ViewProgressListener  {

    private var pageIndex = 0
    private val appliedStyleIds = HashSet<Int>()
    private lateinit var cookies: Map<Int, StyleBase>
    private var headlineMaskVisible = false
    private var isRestoredState = false
    private var pendingJob: FabListener? = null
    private var galleryPanelHeight = 0
    private var loadingState: MutableLiveData<Boolean>? = null
    private var areChangesSaved = false
    private var animationEnabled = false
    private var galleryViewModel: GalleryViewModel? = null
    private var isEmptyStyle = false
    private var customWatermarkStyle = false
    private var alwaysShowSave = false
    private var hasFontChanges = false
    private var backgroundChanged = false
    private val idCounter = AtomicLong()
    private var hasOtherChanges = false
    private var hasExtraChanges = false
    private var isLayoutReady = false
    private var isInitialized = false
    private var isDirty = false
    private var pendingHistoryPair: Pair<BaseStyleHistoryItem, BaseStyleHistoryItem>? = null
    private val baseOffset: Int
    private var editText: CustomEditText? = null
    private var canMoveLayerDown = false
    private var canMoveLayerUp = false

    /**
     * Every change flag is ignored until a style layout exists.
     */
    private val hasUnsavedChanges: Boolean
        get() = (isDirty || hasFontChanges || customWatermarkStyle || backgroundChanged || hasOtherChanges || hasExtraChanges) && hasStyleLayout

    private fun closeFragment(animate: Boolean = true) {
        setLayoutAnimated(animate)

        val fm = activity.supportFragmentManager
        val fragment = fm.findFragmentById(R.id.fragment_layout)
        // popBackStackImmediate throws once the manager has saved its state, so the pop is skipped
        // then. A null name with POP_BACK_STACK_INCLUSIVE clears the whole back stack.
        if (fragment != null && !fm.isStateSaved) {
            fm.popBackStackImmediate(
                null,
                FragmentManager.POP_BACK_STACK_INCLUSIVE
            )
        }

        // The fragment was looked up before the pop, so its color picker preview is hidden even
        // after that fragment has left the stack.
        if (fragment is FillFragment && fragment.isColorPickerPreviewVisible()) {
            fragment.hideColorPickerPreview(false)
        }
        setMenuEnabled2(true)
    }

    private fun restoreState(savedInstanceState: Bundle?) {
        // A fresh start reads the intent, and isRestoredState stays false.
        if (savedInstanceState == null) {
            readIntentExtras()
            return
        }

        isRestoredState = true
        isEmptyStyle = savedInstanceState.getBoolean("IS_EMPTY_STYLE")
        customWatermarkStyle = savedInstanceState.getBoolean("IS_CUSTOM_WATERMARK_STYLE")
        // A custom watermark style always shows save, whatever the saved flag says.
        alwaysShowSave = savedInstanceState.getBoolean("ALWAYS_SHOW_SAVE") || customWatermarkStyle
        setStyleId(savedInstanceState.getInt("PACK_ID"))
        isInitialized = savedInstanceState.getBoolean("IS_SAVE_DIALOG_SHOWN")
        areChangesSaved = savedInstanceState.getBoolean("ARE_CHANGES_SAVED")
        setPageIndex(savedInstanceState.getInt("SAVED_STYLE_ID"))

        // The list must be present in the bundle, because a missing key makes this cast throw.
        val list = savedInstanceState.getSerializable("SIMPLE_STYLES_LIST") as Collection<Int>
        appliedStyleIds.addAll(list)
    }

    private fun updateLayerMenu(menu: Menu) {
        val layer = stylePageLayout.selected
        val emptyContent = layer is LayerPhoto && layer.isEmptyContent
        val isRemovableLayer: Boolean = isLayerRemovable(layer, emptyContent)
        menu.findItem(R.id.menu_action_edit)?.isVisible = isRemovableLayer

        val isRemovable = hasEditableContent(layer, emptyContent)
        menu.findItem(R.id.menu_action_remove)?.isVisible = isRemovable

        // A watermark layer cannot be moved while text is being edited, and neither can a photo
        // layer without content.
        val isMovable = layer != null &&
                (layer !is WatermarkLayer || editText == null) &&
                (layer !is LayerPhoto || !layer.isEmptyContent) &&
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

    private fun updateMaskMenuItem(menu: Menu) {
        // When animations are off, the mask item is left as it is.
        if (!isAnimationsEnabled()) {
            return
        }

        menu.findItem(R.id.menu_action_headline_mask)?.isVisible = true
        menu.findItem(R.id.menu_action_headline_mask)
            ?.setTitle(if (headlineMaskVisible) R.string.app_menu_hide_mask else R.string.app_menu_show_mask)
    }

    private fun calculateStylePageOffset(offset: Int): Int {
        val size = getScreenSize(activity)
        val h1 = size.first
        val pageSize = getPageSizeOnScreen()

        val layoutW = stylePageLayout.stylePageWidth
        val layoutH = stylePageLayout.stylePageHeight
        val appbarHeight = activity.findViewById<View>(R.id.appbar).height
        // The stored page height is used only when the root view is at least as wide as the page
        // layout and wider than the on-screen page size.
        val h2 = if (rootView.width >= layoutW && rootView.width > pageSize.first) layoutH else pageSize.first
        // Worked example: with screen 1920, offset 600, page 1080, app bar 150 and h2 1080, 1320
        // exceeds 1230, so 1920 - 1080 - 150 = 690 is returned. When either check fails, the
        // offset passes through unchanged.
        return if (h1 - offset > (pageSize.first + appbarHeight) && h1 - offset > (h2 + appbarHeight))
            h1 - h2 - appbarHeight
        else
            offset
    }

    private fun openGalleryForLayer() {
        val layer = stylePageLayout.selected as LayerPhoto
        // For such a layer the panel closes and the layout resets instead of opening the gallery.
        if (layer.style.uri.isNotEmpty() && layer.style.layerIndex >= 1073741823) {
            hideFragmentPanel()
            updateLayout(0)
            pendingJob?.onFabClosed()
            return
        }

        val style = layer.style
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        val type = style.type

        val model = galleryViewModel
        if (model != null) {
            model.showVideo = canReplaceLayerImage(layer)
            model.showSimpleStyles = true
            // Without a uri, the media is selected by path and name joined directly.
            if (style.uri.isEmpty()) {
                model.selectMedia("${style.path}${style.name}", autoSelect = false)
            } else {
                model.selectMedia(uri = style.uri, autoSelect = false)
            }
        }

        // This avoids stacking a second gallery entry when the gallery is already shown.
        if (fragment !is GalleryFragment) {
            activity.supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_layout, GalleryFragment(), "GalleryFragment")
                .addToBackStack("GalleryFragment")
                .commitAllowingStateLoss()
        }

        if (type == FileType.MASKED_VIDEO) {
            stylePageLayout.prepareMaskedVideo(layer)
        }

        updateLayout(galleryPanelHeight, animationEnabled = true)
    }

    private fun canEditPhotoLayer(layer: LayerPhoto?): Boolean {
        if (layer == null) {
            return true
        }
        val files = getCurrentStyle().pages[viewPager.currentItem].files
        // A null layer, or a layer with no matching file on the current page, counts as editable.
        val file = files.firstOrNull { it.uuid == layer.style.uuid } ?: return true
        // Masked video layers are never editable. A file named with '#' and ending in "_image" is
        // editable only once its uri is set or its content index is not 0.
        return layer.style.type != FileType.MASKED_VIDEO &&
                (!file.name.contains("#") ||
                        !file.name.endsWith("_image") ||
                        layer.style.uri.isNotEmpty() ||
                        layer.contentIndex != 0)
    }

    private fun showLayerOptions(layer: SvgLayerElement) {
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        // When the options fragment is already open, it is only updated, so no back stack entry is
        // added.
        if (fragment !is ElementOptionsFragment) {
            hideFragmentPanel()
            activity.supportFragmentManager.beginTransaction()
                .replace(
                    R.id.fragment_layout,
                    ElementOptionsFragment.newInstance(layer.svgView),
                    "StickerOptionsFragment"
                )
                .addToBackStack("StickerOptionsFragment")
                .commitAllowingStateLoss()
            updateLayout(baseOffset)
        } else {
            fragment.updateUI(layer.svgView)
        }
    }

    private fun replaceLayerWithMedia(
        uri: Uri?,
        id: String?,
        layerIndex: Int,
        frameAnimation: Boolean,
        frameAnimationRandom: Boolean,
        loopCount: Int,
        oldStyle: StyleBase?
    ) {
        // lifecycleScope runs on the main thread, so both callbacks reach the UI thread while the
        // replacement runs on IO. If the scope is cancelled first, onConfirm is not called.
        activity.lifecycleScope.launch {
            callbacks?.onCancel()
            withContext(Dispatchers.IO) {
                replaceLayerWithMediaAsync(uri, id, layerIndex, frameAnimation, frameAnimationRandom, loopCount, oldStyle)
            }
            callbacks?.onConfirm()
        }
    }

    private fun showGifDuration() {
        val layer = stylePageLayout.selected
        // Any selection other than a gif layer is ignored.
        if (layer == null || layer !is GifLayer2) {
            return
        }
        val selected = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        if (selected !is GifDurationFragment) {
            hideFragmentPanel()
            activity.supportFragmentManager.beginTransaction()
                .replace(
                    R.id.fragment_layout,
                    GifDurationFragment.newInstance(layer.gifComponent.duration.toInt()),
                    "AnimationDurationFragment"
                )
                .addToBackStack("AnimationDurationFragment")
                .commitAllowingStateLoss()

            // The FAB is dismissed only when the duration fragment is newly shown.
            pendingJob?.onFabDismissed()
        } else {
            selected.updateDurationValue(layer.gifComponent.duration.toInt())
        }
        // The panel height is applied in both branches.
        val h = activity.resources.getDimensionPixelSize(R.dimen.animation_fragment_height)
        updateLayout(h)
    }

    companion object {
        private fun findBottomBar(activity: AppCompatActivity): BottomBar? =
            activity.findViewById(R.id.bottom_bar)

        private fun showFontsHelp(controller: StyleController) {
            val fm = controller.activity.supportFragmentManager
            val fragment = fm.findFragmentById(R.id.fragment_layout)
            if (fragment is FontsFragment) {
                fragment.showHelpForFonts()
            }
        }

        private fun refreshSelectedLayer(controller: StyleController) {
            val layer = controller.stylePageLayout.selected
            controller.refreshLayer(layer)
        }
    }
}
