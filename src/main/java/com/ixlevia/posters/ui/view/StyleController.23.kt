package com.ixlevia.posters.ui.view

import android.view.View
import android.view.ViewConfiguration
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.ui.callbacks.ActionListener
import app.ui.callbacks.FabListener
import app.ui.callbacks.ViewProgressListener
import com.ixlevia.photostudio.utils.SoftKeyboardWatcher
import com.ixlevia.photostudio.visual.components.CustomEditText
import com.ixlevia.posters.R
import com.ixlevia.posters.data.style.ShapeType
import com.ixlevia.posters.data.style.StyleBackground
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.HistoryManager
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.FillLayer
import com.ixlevia.posters.ui.layer.GifLayer2
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.layer.ShapeLayer
import com.ixlevia.posters.ui.layer.StyleLayer
import com.ixlevia.posters.ui.layer.StyleTextLayer
import com.ixlevia.posters.ui.layer.SvgLayerElement
import com.ixlevia.posters.ui.layer.TextListLayer
import com.ixlevia.posters.ui.layer.WatermarkLayer
import com.ixlevia.posters.ui.listener.ValueType
import events.MoveLayerEvent
import events.PositionChangeEvent
import events.TextSizeChangeEvent
import org.greenrobot.eventbus.Subscribe

class StyleController : BaseStyleController<StylePageLayout>(), ViewProgressListener,
    HistoryManager.HistoryListener<BaseStyleHistoryItem>, HistoryManager.UndoRedoAvailabilityListener, TextView.OnEditorActionListener, SoftKeyboardWatcher.KeyboardListener {

    private var pendingJob: FabListener? = null
    private var isRestoring = false
    private var lastHistoryItem: BaseStyleHistoryItem? = null
    private var editText: CustomEditText? = null
    private var lastUpdateTime = 0L
    private var lastUpdateTime2 = 0L
    private var isAvailable = false
    private lateinit var toolbar: Toolbar

    companion object

    @Subscribe
    fun onLayerPositionEvent(event: PositionChangeEvent) {
        val layer = getStyleLayout().getSelected()
        if (layer is StyleTextLayer<*> || layer is SvgLayerElement) {
            // Event coordinates are multiplied by the layout ratio to get view coordinates before
            // moving the layer.
            val x = event.x * getStyleLayout().getRatio()
            val y = event.y * getStyleLayout().getRatio()
            // The state before the move is pushed first and the synced state after it, so undo
            // returns the layer to where it stood before this event.
            pushHistoryItem(layer!!.createHistoryItem("COMMON"))
            if (layer is StyleTextLayer<*>) {
                layer.component.moveTo(x, y, true)
            } else if (layer is SvgLayerElement) {
                layer.svgView.moveTo(x, y)
            }
            refreshLayerParams()
            pushSyncHistoryItem(layer.createHistoryItem("COMMON"))
        }
    }

    @Subscribe
    fun onLayerTextSizeEvent(event: TextSizeChangeEvent) {
        val layer = getStyleLayout().getSelected()
        if (layer is StyleTextLayer<*>) {
            val textSize = event.textSize
            // The current size is divided by the ratio to match the event's units; when they are
            // equal, no history items are pushed.
            if (textSize != layer.component.textSize / getStyleLayout().getRatio()) {
                pushHistoryItem(layer.createHistoryItem("COMMON"))
                // The event size is converted through scaleFactor and baseSize; for example, 30
                // with scaleFactor 2 and baseSize 1.5 gives 22.5.
                layer.component.setTextSize(event.textSize / layer.component.scaleFactor * layer.component.baseSize, true, false)
                refreshLayerParams()
                pushSyncHistoryItem(layer.createHistoryItem("COMMON"))
            }
        }
    }

    @Subscribe
    fun onMoveLayerEvent(event: MoveLayerEvent) {
        refreshLayerParams()
    }

    override fun onSoftKeyboardOpened(height: Int) {
        // The offset excludes bars that already cover the bottom and top; for example, 800 - 120 -
        // 100 gives 580.
        if (hasStyleLayout() && getStyleLayout().getSelected() is WatermarkLayer && editText != null) {
            adjustForKeyboard(height - getBottomBar().height - toolbar.height)
        }
    }

    override fun onViewClick(view: View) {
        // Ignore clicks that follow the previous one within 500 ms
        val currentTime = System.currentTimeMillis()
        // Only accepted clicks reset the timer: with clicks at 0, 400 and 800 ms, the first and
        // third run.
        if (currentTime - lastUpdateTime < 500) {
            return
        }
        lastUpdateTime = currentTime

        when (view.id) {
            R.id.flip_horizontal -> getStyleLayout().applyCommonOption()
            R.id.flip_vertical -> getStyleLayout().clearCommonOption()
            R.id.rotate -> rotateSelected()
            R.id.previous_page -> {
                // Pending selection and panels are settled before the page changes, so they act on
                // the page being left.
                applyPendingSelection()
                resetBottomBar()
                hideFragmentPanel()
                changePage(false)
            }
            R.id.next_page -> {
                applyPendingSelection()
                resetBottomBar()
                hideFragmentPanel()
                changePage(true)
            }
            R.id.add_text -> addText()
            R.id.add_text_list -> addTextList()
            R.id.text_fonts -> openFontsPage()
            R.id.shift_menu -> showShiftMenu()
            R.id.text_options_shift_menu -> showShiftMenu()
            R.id.style_ratio -> showRatioOptions()
            R.id.keyboard -> {
                val layer = getStyleLayout().getSelected()
                if (layer != null && (layer is StyleTextLayer<*> || layer is WatermarkLayer)) {
                    showKeyboard(layer)
                }
            }
            R.id.text_border -> showTextBorder()
            R.id.text_shadow -> showTextShadow()
            R.id.text_background -> showTextBackground()
            R.id.text_color -> openTextColor()
            R.id.text_alignment -> showTextAlignment()
            R.id.add_color -> addColor()
            R.id.select_fill_photo -> {
                val layer = getStyleLayout().getSelected()
                selectFillPhoto(layer)
            }
            R.id.add_gif -> addGif()
            R.id.gif_duration -> showGifDuration()
            R.id.textListFonts -> openFontsPage()
            R.id.text_change_case -> changeTextCase()
            R.id.textListChangeCase -> changeTextListCase()
            R.id.changeTextList -> {
                val layer = getStyleLayout().getSelected()
                if (layer is TextListLayer) changeTextList(layer)
            }
            R.id.background_color -> showBackgroundOptions(ValueType.FILL)
            R.id.background_texture -> showBackgroundOptions(ValueType.TEXTURE)
            R.id.background_gradient -> showBackgroundGradient()
            R.id.background_ratio -> showRatioOptions()
            R.id.add_rectangle -> addShape()
            R.id.add_circle -> addShape(ShapeType.CIRCLE)
            R.id.shape_color -> showShapeOptions(ValueType.FILL)
            R.id.shape_border -> showShapeOptions(ValueType.BORDER)
            R.id.shape_corner -> showShapeCorner()
            R.id.element_color -> showElementOptions(ValueType.ELEMENT_FILL)
            R.id.simple_styles -> showSimpleStyles()
            R.id.align_horizontal -> alignHorizontal()
            R.id.align_vertical -> alignVertical()
            R.id.select_photo -> {
                // Every matching layer is selected in turn, so the last PhotoLayer without a photo
                // delegate ends up selected.
                for (layer in getStyleLayout().getTouchableLayers() as Iterable<StyleLayer<*, *>>) {
                    if (layer is PhotoLayer && !layer.usesPhotoDelegate()) {
                        getStyleLayout().setSelected(layer)
                    }
                }
            }
            R.id.select_background_photo -> selectBackgroundPhoto()
            R.id.add_picture -> {
                val listener = getActivity() as? ActionListener
                listener?.onAction()
            }
            R.id.add_sticker -> addSticker()
            R.id.watermark_color -> showWatermarkColor()
            R.id.element_photo -> {
                val layer = getStyleLayout().getSelected()
                if (layer is SvgLayerElement) selectElementPhoto(layer)
            }
            R.id.element_shadow -> showElementShadow()
            R.id.photo_shadow -> showPhotoShadow()
            R.id.filters -> showFilters()
            R.id.fill_alpha -> showFillAlpha()
            R.id.seekbar_apply_btn -> {
                val layer = getStyleLayout().getSelected()
                // Only a ShapeLayer is committed; for other layers the click does nothing and the
                // panel stays open.
                if (layer != null && layer is ShapeLayer) {
                    pushSyncHistoryItem(layer.createHistoryItem("COMMON"))
                    getActivity().supportFragmentManager.popBackStackImmediate()
                    setControlsVisible(true)
                }
            }
            R.id.seekbar_remove_btn -> {
                val layer = getStyleLayout().getSelected()
                if (layer != null && layer is ShapeLayer) {
                    // The shape is put back to lastHistoryItem, dropping the changes made in the
                    // seekbar panel.
                    layer.applyHistory(lastHistoryItem)
                    layer.shapeComponent.invalidate()
                    resetEditState()
                    getActivity().supportFragmentManager.popBackStackImmediate()
                    setControlsVisible(true)
                }
            }
            R.id.otherStyles -> {
                if (isRestoring) {
                    hideOtherStyles()
                    getActivity().supportFragmentManager.popBackStack()
                } else {
                    showOtherStyles()
                    setOtherStylesSelected(!isRestoring)
                }
            }
            R.id.firstColumnFonts -> openFontsPage()
            R.id.secondColumnFonts -> openFontsPage(isSecondColumn = true)
            R.id.border -> showElementOptions(ValueType.BORDER)
            R.id.glow -> showElementOptions(ValueType.GLOW)
            R.id.add_page -> addPage()
            R.id.segmentation -> showSegmentation()
            R.id.shift_apply_btn -> {
                getStyleLayout().getSelected()?.let { layer ->
                    pushSyncHistoryItem(layer.createHistoryItem("COMMON"))
                    getActivity().supportFragmentManager.popBackStackImmediate()
                }
            }
            R.id.bottom_bar_cross_button -> onCrossButtonClick()
            R.id.textListWithDots, R.id.textListWithUnderline, R.id.textListWithBorder -> {
                when (view.id) {
                    // The view's current selected state is passed as the new on/off value for the
                    // list option.
                    R.id.textListWithDots -> setTextListDots(view.isSelected)
                    R.id.textListWithUnderline -> setTextListUnderline(view.isSelected)
                    R.id.textListWithBorder -> setTextListBorder(view.isSelected)
                }
            }
            R.id.textListColor -> openTextListColor()
            R.id.textListAlignment -> showTextListAlignment()
            R.id.textListBorder -> showTextListBorder()
            R.id.bottom_bar_forward_button -> onForwardButtonClick()
        }
    }

    override fun onRedoAvailableChanged(isAvailable: Boolean) {
        this.isAvailable = isAvailable
        // The options menu is rebuilt so that items depending on redo availability reflect the new
        // value.
        getActivity().invalidateOptionsMenu()
    }

    fun selectLayer(previous: StyleLayer<*, *>?) {
        val currentTime = System.currentTimeMillis()
        // Calls within the tap timeout of the last accepted call are dropped. This timer is
        // separate from the click timer, so clicks and selections do not suppress each other.
        if (currentTime - lastUpdateTime2 < ViewConfiguration.getTapTimeout()) {
            return
        }

        lastUpdateTime2 = currentTime

        runOnUiThread { onSelectionStarted() }

        // Without a style layout, only the panel is hidden and no layer handling follows.
        if (!hasStyleLayout()) {
            hideFragmentPanel()
            return
        }

        // The filter is applied to the previously selected layer before the new selection is
        // processed.
        applyFilterToLayer(previous)
        getStyleLayout().resetTopMargin()
        val fragment = getActivity().supportFragmentManager.findFragmentById(R.id.fragment_layout)
        // The fragment is looked up before posting, so the posted call sees the fragment present
        // when selection started.
        runOnUiThread { recordCommonItemIfNeeded(this, fragment, previous) }

        // The selection is refreshed only when the previous layer's style is a video StyleFile or
        // a video StyleBackground.
        if ((previous?.getStyle() as? StyleFile)?.isVideo() != true) {
            if ((previous?.getStyle() as? StyleBackground)?.isVideo() == true) {
                getStyleLayout().refreshLayerSelection()
            }
        } else {
            getStyleLayout().refreshLayerSelection()
        }

        val selectedLayer = getStyleLayout().getSelected()
        val layers = getStyleLayout().getLayers()

        // Every text layer other than the selected one leaves its reversed state
        val layersToCancel = layers
            .filterIsInstance<StyleTextLayer<*>>()
            .filter { it != selectedLayer }

        // Reversed state is cleared on every text layer except the selected one.
        layersToCancel.forEach { it.isReversed = false }

        getStyleLayout().updateSelectedLayer(selectedLayer)
        getActivity().invalidateOptionsMenu()

        runOnUiThread { refreshHistoryState(this, selectedLayer) }

        if (selectedLayer is StyleTextLayer<*>) {
            if (selectedLayer != previous) {
                // A reversed text layer that was just selected returns here, so neither the COMMON
                // history push nor the pendingJob closing below runs for it.
                if (selectedLayer.isReversed) {
                    runOnUiThread { applyTextLayerChange(this, selectedLayer) }
                    return
                }

                // A text layer already in edit mode is left as it is.
                if (!selectedLayer.component.isInEditMode) {
                    onTextLayerSelected(selectedLayer)
                }
            }
        } else {
            if (selectedLayer is PhotoLayer) {
                onPhotoLayerSelected(selectedLayer)
            } else if (selectedLayer is FillLayer) {
                onFillLayerSelected(selectedLayer)
            } else if (selectedLayer is SvgLayerElement) {
                onSvgLayerSelected(selectedLayer)
            } else if (selectedLayer is GifLayer2) {
                onGifLayerSelected()
            } else if (selectedLayer is WatermarkLayer) {
                onWatermarkLayerSelected(selectedLayer)
            } else if (selectedLayer is BackgroundLayer) {
                onBackgroundLayerSelected(selectedLayer)
            } else if (selectedLayer is TextListLayer) {
                onTextListLayerSelected(selectedLayer)
            } else if (selectedLayer is ShapeLayer) {
                onShapeLayerSelected()
            } else {
                hideFragmentPanel()
                resetBottomBar()
            }

            // Text layers are handled above and never reach this push; a color-filled FillLayer is
            // also left without a COMMON history item.
            if ((selectedLayer != null) && !(selectedLayer is FillLayer && selectedLayer.isColorFill)) {
                pushSyncHistoryItem(selectedLayer.createHistoryItem("COMMON"))
            }
        }

        // This also runs when nothing is selected; only a color-filled FillLayer keeps pendingJob
        // open.
        if (selectedLayer !is FillLayer || !selectedLayer.isColorFill) {
            pendingJob?.onFabClosed()
        }
    }
}
