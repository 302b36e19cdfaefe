package com.ixlevia.posters.ui.view

import android.view.Menu
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.ui.callbacks.DialogListener
import app.ui.callbacks.FabListener
import app.ui.callbacks.ViewProgressListener
import com.ixlevia.photostudio.utils.SoftKeyboardWatcher
import com.ixlevia.photostudio.utils.extensions.awaitPageSelected
import com.ixlevia.posters.R
import com.ixlevia.posters.data.history.PageHistoryItem
import com.ixlevia.posters.data.style.EmptyStyleItem
import com.ixlevia.posters.history.BaseHistoryItem
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.HistoryManager
import com.ixlevia.posters.ui.fragment.FontsFragment
import com.ixlevia.posters.ui.fragment.SimpleStylesCoreFragment
import com.ixlevia.posters.ui.layer.BaseTextComponent
import com.ixlevia.posters.ui.layer.GifLayer
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.layer.PosterTextLayer2
import com.ixlevia.posters.ui.layer.ShapeLayer
import com.ixlevia.posters.ui.layer.StyleTextLayer
import com.ixlevia.posters.ui.layer.WatermarkLayer
import com.ixlevia.posters.ui.listener.PhotoOptionsFragmentListener.Option
import com.ixlevia.posters.utils.PosterPackManager
import com.ixlevia.posters.utils.TextSizeScaleHelper
import com.ixlevia.posters.utils.showDefaultErrorDialog
import com.ixlevia.posters.utils.showDownloadError
import app.context.StudioLib
import events.DownloadEvent
import kotlinx.coroutines.launch

class StyleController : BaseStyleController<StylePageLayout>(), ViewProgressListener, HistoryManager.HistoryListener<BaseStyleHistoryItem>,
    HistoryManager.UndoRedoAvailabilityListener, TextView.OnEditorActionListener, SoftKeyboardWatcher.KeyboardListener {

    private val currentPosition: Int
    private var gridItemSize: Int = 0
    private var isEditing = false

    private val historyManager: HistoryManager<BaseHistoryItem>

    private var pendingJob: FabListener? = null
    private var pendingJob2: DialogListener? = null
    private var alignEnabled = false
    private var isAnimationRefreshNeeded = false
    private var customWatermarkStyle = false
    private var isTouchEnabled = false
    private var isShareVisible = false
    private var available = false
    private var isAvailable = false

    // Repeats a mask move or scale of a global item on its copies on the other pages
    fun applySelectedTransform(deltaX: Int?, deltaY: Int?, deltaScale: Float?) {
        // && binds tighter than ||, so this runs when both deltaX and deltaY are given or when
        // deltaScale is given. A lone deltaX or deltaY with no scale does nothing.
        if (deltaX != null && deltaY != null || deltaScale != null) {
            val selected = styleLayout.selected
            if (selected != null) {
                // Only global items (pageIndex -1) are mirrored. A null style also returns here,
                // since null != -1.
                if (selected.style?.pageIndex != -1) return
                val adapter = pagerAdapter ?: return

                for (index in 0 until adapter.itemCount) {
                    // Pages whose fragment or layout is not created are skipped and do not receive
                    // the delta.
                    val fragment = adapter.getFragmentAt(index) ?: continue
                    val layout = fragment.styleLayout ?: continue
                    val layers = layout.globalLayers
                    for (layer in layers) {
                        // Copies are matched by style id. The selected layer itself is skipped
                        // because it has already been moved.
                        if (selected.style?.id == layer.style?.id && selected.id != layer.id) {
                            if (deltaX != null && deltaY != null) {
                                (layer as? PhotoLayer)?.translateMask(deltaX, deltaY)
                            }
                            if (deltaScale != null) {
                                (layer as? PhotoLayer)?.scaleMask(deltaScale)
                            }
                            layout.invalidate()
                        }
                    }
                }
            }
        }
    }


    fun onOptionSelected(option: Option) {
        when (option) {
            Option.DISMISSED -> {
                setMenuEnabled2(true)
                setNavigationVisible(true)
                applyPanelHeight(currentPosition)
            }
            Option.DEFAULT -> {
                setNavigationVisible(true)
                setMenuEnabled2(true)
                applyPanelHeight(activity.resources.getDimensionPixelSize(R.dimen.photo_options_fragment_height))
            }
            Option.GALLERY -> {
                setMenuEnabled2(false)
                setNavigationVisible(false)
                applyPanelHeight(gridItemSize, isGallery = true)
            }
            Option.TUNE -> {
                setMenuEnabled2(false)
                setNavigationVisible(false)
                applyPanelHeight(activity.resources.getDimensionPixelSize(R.dimen.tune_fragment_height))
            }
            Option.FILTERS -> {
                setMenuEnabled2(false)
                setNavigationVisible(false)
                applyPanelHeight(activity.resources.getDimensionPixelSize(R.dimen.filters_fragment_height))
            }
            Option.SHADOW -> {
                setMenuEnabled2(false)
                setNavigationVisible(false)
                (styleLayout.selected as? PhotoLayer)?.autoAlignEnabled = true
                applyPanelHeight(gridItemSize, isGallery = true)
            }
        }
    }

    fun setAnimationDuration(durationMultiplier: Int) {
        val layer = styleLayout.selected
        if (layer is GifLayer) {
            // The state before the change is pushed first and the state after it is pushed as the
            // synced item, so undo can restore the previous multiplier.
            val oldHistory = layer.createHistoryItem("COMMON")
            pushHistoryItem(oldHistory)
            layer.component.durationMultiplier = durationMultiplier
            val newHistory = layer.createHistoryItem("COMMON")
            pushSyncHistoryItem(newHistory)
        }
    }

    fun runWithAnimation(animate: Boolean) {
        // This may be called off the main thread, so the view work is posted to the UI thread.
        runOnUiThread { applyAnimate(this, animate) }
    }

    fun onDismissSegmentationDialog() {
        activity.lifecycleScope.launch {
            if (!hasStyleLayout()) {
                // With no style layout yet, this suspends until a page is selected so styleLayout
                // can be read.
                viewPager.awaitPageSelected()
            }
            val selected = styleLayout.selected as? PhotoLayer ?: return@launch
            val style = selected.style

            // With no uri, path plus name is used as the lookup key. galleryViewModel must be set
            // here, or !! throws.
            if (style.uri.isEmpty()) {
                val name = style.path + style.name
                galleryViewModel!!.getGalleryImageAsync(name)
            } else {
                galleryViewModel!!.getGalleryImageAsync(uri = style.uri)
            }
        }
    }

    fun updateMenuItems(menu: Menu) {

        menu.findItem(R.id.menu_action_animation)?.isVisible = isAnimationRefreshNeeded
        menu.findItem(R.id.menu_action_resize)?.isVisible = isHistoryEnabled()

        if (hasStyleLayout()) {
            // With a photo layer present but nothing selected, the UI state is reset.
            if (styleLayout.selected == null && styleLayout.hasPhotoLayer()) {
                resetUiState()
            }

            menu.findItem(R.id.menu_action_aligning)?.isVisible = isTransformable(styleLayout.selected)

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

            // The FAB is shown only when aligning is enabled, nothing is selected and there is
            // nothing to undo.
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
        }

        updateMaskMenuItem(menu)
        updateMenuItems2(menu)
    }

    override fun onViewProgressChanged(viewId: Int, progress: Int) {
        styleLayout.selected?.let {
            if (it is StyleTextLayer) {
                when (viewId) {
                    R.id.letters_number_picker, R.id.letters_progress_bar -> {
                        it.component.applyTextSize(BaseTextComponent.seekToScale(progress), true)
                    }
                    R.id.lines_number_picker, R.id.lines_progress_bar -> {
                        // Progress is shifted by 50 so the seekbar midpoint maps to seekToSize(0).
                        // For example, progress 30 gives seekToSize(-20).
                        it.component.applyLetterSpacing(BaseTextComponent.seekToSize(progress - 50), true)
                    }
                    R.id.text_size_number_picker, R.id.text_size_progress_bar -> {
                        it.component.setTextSizeFull(TextSizeScaleHelper.scaleToTextSize(progress), true, true, true)
                    }
                }
            } else if (it is WatermarkLayer) {
                when (viewId) {
                    R.id.watermark_scale_progress_bar -> {
                        it.applyScalePercent(progress)
                    }
                }
            } else if (it is PosterTextLayer2) {
                when (viewId) {
                    R.id.lettersNumberPicker, R.id.lettersProgressBar -> {
                        it.component.applyTextSize(BaseTextComponent.seekToScale(progress))
                    }
                    R.id.linesNumberPicker, R.id.linesProgressBar -> {
                        it.component.applyLetterSpacing(BaseTextComponent.seekToSize(progress - 50))
                    }
                    R.id.textSizeNumberPicker, R.id.textSizeProgress -> {
                        it.component.setTextSizeFull(TextSizeScaleHelper.scaleToTextSize(progress, 20))
                    }
                }
            } else if (it is ShapeLayer) {
                when (viewId) {
                    // Progress is scaled by 100. For example, progress 75 becomes 0.75.
                    R.id.seekbar -> it.component.applyProgress(progress / 100.0f)
                }
            }
        }
    }

    fun onDownloadEvent(event: DownloadEvent) {
        // Download events are ignored while SimpleStylesCoreFragment fills fragment_layout.
        if (activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) is SimpleStylesCoreFragment) return
        val styleId = event.getPackId()
        val poster = PosterPackManager
        // Only events for app style packs are handled, and only when the current style is not a
        // biz style.
        if (poster.isAppStyleId(styleId) && !poster.isBizStyleId(this.styleId)) {
            org.greenrobot.eventbus.EventBus.getDefault().removeStickyEvent(event)
            pendingJob2?.onConfirm()
            when (event.getErrorCode()) {
                -100 -> showDefaultErrorDialog(R.string.connection_error, activity)
                1006 -> showDefaultErrorDialog(R.string.not_enough_space_error, activity)
                1008 -> showDefaultErrorDialog(R.string.some_download_error, activity)
                else -> showDownloadError(
                    event.getErrorCode().toString(),
                    event.getPackId(),
                    event.getErrorCode(),
                    event.getErrorDetails(),
                    activity
                )
            }
        }
    }

    fun removeCurrentPage() {
        val currentPageIndex = viewPager.currentItem
        // Pages are copied before removeAt so the history items hold the state as it was before
        // the removal.
        val prevPages = style.pages.map { it.copy() }

        val prevHistoryId = pagerAdapter?.getItemId(currentPageIndex) ?: nextHistoryId()
        // The !! requires the style to have at least one page. The highest existing page id is
        // reused for the empty item.
        val newPageId = prevPages.maxByOrNull { it.id }!!.id
        val emptyStyleItem = EmptyStyleItem(newPageId)
        // Pushed before the removal and paired with the synced REMOVE_PAGE item pushed after it.
        // Both share the history id and the removed page's snapshot.
        pushHistoryItem(
            PageHistoryItem(
                "ADD_PAGE",
                prevHistoryId,
                emptyStyleItem,
                prevPages[currentPageIndex],
                currentPageIndex + 1
            )
        )

        style.pages.removeAt(currentPageIndex)
        val newPages = style.pages.map { it.copy() }
        // Keeping every page offscreen keeps all page fragments alive, which the cross-page loops
        // over adapter fragments rely on.
        viewPager.offscreenPageLimit = newPages.size
        pagerAdapter?.removeFragmentArgs(currentPageIndex)
        // If the last page was removed, select the new last page. For example, with 3 pages,
        // removing index 2 leaves 2 pages and selects index 1. Otherwise the same index now shows
        // the page that followed.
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
                // The fragment may have been detached while waiting for page selection, so it is
                // checked again.
                if (fragment.isAdded) {
                    val layer = styleLayout.selected
                    if (layer is StyleTextLayer) {
                        fragment.updateFontFragment(layer.component.backgroundColor)
                    }
                }
            }
        }
    }

    companion object

}
