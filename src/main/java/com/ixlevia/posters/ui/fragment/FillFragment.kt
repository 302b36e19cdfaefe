/*
 * Runs an editing screen that changes one visual property family of a poster element, such as fill
 * color, alpha, border, shadow, background shape, texture, gradient or photo style, chosen by
 * valueType. The newInstance factories pack a component's current values into arguments, and
 * onCreate turns them into `state`, the baseline that stays fixed, and `newState`, the working
 * copy. Palette, color picker, seek bar and grid events edit `newState` and push each change at
 * once to host listeners collected in onAttach. Discarding calls resetToState, which compares
 * `newState` with a target and sends the target values back. `colorPickerState` snapshots
 * `newState` whenever the picker or preview opens, so cancelling the picker undoes only picker
 * edits, and the bottom bar is rebuilt from scratch whenever the editing mode changes.
 */
package com.ixlevia.posters.ui.fragment

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.RelativeLayout
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.whenResumed
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dalrotec.list.GradientListAdapter
import app.dalrotec.list.SelectableAdapter
import app.ui.callbacks.AlphaListener
import app.ui.callbacks.ProgressListener
import app.ui.callbacks.ShadowListener
import app.ui.callbacks.ShapeListener
import app.ui.callbacks.SizeListener
import app.ui.callbacks.StepListener
import app.ui.callbacks.StyleListener
import app.ui.callbacks.ValueChangeListener
import app.ui.callbacks.ValueListener
import app.ui.callbacks.VisibilityActionListener
import com.ixlevia.photostudio.data.Miniature
import com.ixlevia.photostudio.utils.DrawFigureBgHelper.ShapeType
import com.ixlevia.photostudio.utils.GradientManager
import com.ixlevia.photostudio.utils.TextureRepository
import com.ixlevia.photostudio.visual.components.ColorPicker
import com.ixlevia.photostudio.visual.components.ColorPickerLayout
import com.ixlevia.photostudio.visual.components.ColorPickerView
import com.ixlevia.photostudio.visual.components.PaletteView
import com.ixlevia.photostudio.visual.components.OnRecyclerViewItemClickListener
import com.ixlevia.posters.R
import app.binding.ScrollBarsBinding as FragmentFillBinding
import com.ixlevia.posters.ui.layer.BackgroundComponent
import com.ixlevia.posters.ui.layer.BaseTextComponent
import com.ixlevia.posters.ui.layer.FillLayer
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.layer.TextListComponent
import com.ixlevia.posters.ui.layer.ShapeComponent
import com.ixlevia.posters.ui.listener.ValueType
import com.ixlevia.posters.ui.view.PosterColorStripPanel
import com.ixlevia.posters.utils.ColorUtils
import app.texture.control.LayerTouchController
import app.context.StudioLib
import app.ui.decor.GridItemDecoration
import app.ui.adapters.GalleryItemAdapter
import app.imagecache.TexThumbnailCache
import kotlinx.coroutines.launch
import app.listeners.ColorActionHandler
import app.listeners.ColorEditListener
import app.listeners.ColorSelectionListener
import viewutil.viewBinding
import java.util.Vector

/**
 * One object receives clicks, palette and picker callbacks, seek bar changes, back key events and
 * grid item clicks, so every input path ends in the shared `newState` and the same set of host
 * listeners.
 */
class FillFragment : FragmentWithTopAdBanner(R.layout.fragment_fill), View.OnClickListener,
        ColorEditListener, OnRecyclerViewItemClickListener, ColorActionHandler, ColorSelectionListener,
        SeekBar.OnSeekBarChangeListener, PaletteView.Listener, View.OnKeyListener,
        ColorPicker.ColorPickerListener {

    /**
     * Each host listener is set in onAttach only if the context implements that interface, and
     * every call uses ?., so events for an interface the host lacks are dropped without error.
     */
    private var onValueChangedListener: ValueChangeListener? = null
    private var onAlphaChangedListener: AlphaListener? = null
    private var onBorderChangedListener: ValueListener? = null
    private var onShadowChangedListener: ShadowListener? = null
    private var onShapeChangedListener: ShapeListener? = null
    private var onShaderScaleProgressChangedListener: ProgressListener? = null
    private var onApplyChangesListener: ApplyChangesListener? = null
    private var onClickListener: View.OnClickListener? = null
    private var onDiscardChangesListener: StyleListener? = null
    private var onPaletteShowListener: StepListener? = null
    private var onScreenSizeChangeListener: SizeListener? = null

    /**
     * Public so that callers can also set it; onAttach overwrites it when the host implements
     * VisibilityActionListener.
     */
    var onColorPickerShowListener: VisibilityActionListener? = null

    /**
     * Adapters are kept in fields so that switching between lists reuses them; only the gradient
     * pack adapter is rebuilt on every use.
     */
    private var textureAdapter: GalleryItemAdapter? = null
    private var texturePackAdapter: GalleryItemAdapter? = null
    private var gradientAdapter: GradientListAdapter? = null
    private var gradientPackAdapter: GradientListAdapter? = null

    /**
     * Baseline built once from arguments in initState; discard and back restore to it through
     * resetToState.
     */
    internal var state = FillState()
    /**
     * Working copy changed by every control; resetToState compares it with a target to decide what
     * to send back.
     */
    internal var newState = FillState()
    /**
     * Snapshot of newState taken when the picker or preview opens; cancelling the picker passes it
     * to resetToState. For fill color layers it starts with the baseline alpha.
     */
    private var colorPickerState = FillState()

    /**
     * Created in initColorPicker from a coroutine started in onViewCreated; many methods
     * dereference it with !!, so they throw if they run before that coroutine has run.
     */
    private var colorPickerComponent: PosterColorStripPanel? = null
    /**
     * Looked up in the activity by id in onViewCreated and may be null; callers use ?. except in
     * onColorPickerHide when a color is applied.
     */
    private var colorPickerLayout: ColorPickerLayout? = null

    /**
     * Decoded from an ordinal argument in readArguments; onCustomTextureAdded switches it to
     * CUSTOM_BACKGROUND for the rest of the fragment's life.
     */
    var valueType = ValueType.FILL
        private set

    /**
     * Width of one grid column in pixels, set in setupRecyclerView; the gradient adapters take it
     * at construction, so they must be created after that call.
     */
    private var miniatureSize = 0

    /**
     * Set on a back key down so that only a down followed by an up counts as a back press in
     * onKey.
     */
    private var backDownPressed = false
    private var isPackShowing = false
    private var isGradientPackShowing = false
    /**
     * When true the palette gains a no-color item in initColorPicker, and onDetach removes it
     * again.
     */
    private var showTransparentColor = false

    private var recommendedColors = intArrayOf()

    /**
     * Bound to the fragment's view, so it can be used only while that view exists.
     */
    internal val binding by viewBinding {
        FragmentFillBinding.bind(it)
    }

    /**
     * Recomputed on every read from the current view heights: full screen width, and root height
     * minus bottom bar minus scroll bars when they are visible. For example, root 1600, bar 200,
     * visible scroll bars 300 gives 1100; with the scroll bars gone it gives 1400. Read before
     * layout, the heights can still be 0.
     */
    private val layoutParams: RelativeLayout.LayoutParams
        get() {
            val scrollBarsViewVisible = if (binding.scrollBarsLayout.visibility == View.VISIBLE) {
                binding.scrollBarsLayout.height
            } else {
                0
            }
            val height = binding.root.height - binding.bottomBar.height - scrollBarsViewVisible
            return RelativeLayout.LayoutParams(resources.displayMetrics.widthPixels, height)
        }

    /**
     * When true in BORDER mode, fillBottomBar shows no seek bar and events from scroll_bar_1 set
     * the stroke alpha instead of the width.
     */
    internal var withBorderAlpha = false

    /**
     * Immutable snapshot of every editable value; all edits go through copy. A null color means a
     * non-color fill is active, and -1 for textureId or gradientId means none is selected. Each
     * has*Changed call compares the receiver, usually newState, with a target state.
     */
    internal data class FillState(
        val color: Int? = null,
        val colorAlpha: Int = 255,
        val borderSize: Int = 0,
        val textureId: Int = -1,
        val textureShaderScaleProgress: Int = 100,
        val gradientId: Int = -1,
        val gradientAlpha: Int = 255,
        val shadowSize: Int = 0,
        val shadowX: Float = 0f,
        val shadowY: Float = 0f,
        val shapeType: ShapeType = ShapeType.NONE,
        val simpleBgPath: String = "",
        val originalId: Int = 1,
        val uri: String = "",
        val simpleStyleId: Int = 0
    ) {
        fun hasBorderSizeChanged(state: FillState) = borderSize != state.borderSize

        /**
         * Never true when the target has no color, so a baseline that holds a texture, gradient or
         * path never restores through the color branch.
         */
        fun hasColorChanged(state: FillState) =
            state.color != null && (color != state.color || colorAlpha != state.colorAlpha)

        /**
         * Requires the target to hold a gradient; e.g. target -1 and newState 7 gives false, so
         * choosing a gradient where none existed is not restored here.
         */
        fun hasGradientChanged(state: FillState) = gradientId != state.gradientId && state.gradientId != -1

        fun hasShadowSizeChanged(state: FillState) = shadowSize != state.shadowSize

        fun hasSimpleBgPathChanged(state: FillState) = simpleBgPath != state.simpleBgPath

        fun hasSimpleStyleChanged(state: FillState) = simpleStyleId != state.simpleStyleId

        /**
         * Like hasGradientChanged, a target textureId of -1 makes this false whatever newState
         * holds.
         */
        fun hasTextureChanged(state: FillState) = textureId != state.textureId && state.textureId != -1

        fun hasUriChanged(state: FillState) = uri != state.uri
    }

    /**
     * Clears and rebuilds the whole bar: an optional menu button, color picker and custom color
     * buttons when a color is being edited, discard, then a seek bar or an empty placeholder, then
     * apply. `value` is turned into seek bar progress according to valueType.
     */
    private fun fillBottomBar(value: Int, showMenuIcon: Boolean = false) {
        var valueCopy = value
        binding.bottomBar.removeAllViews()
        if (showMenuIcon) {
            binding.bottomBar.addImageButton(R.id.bottom_bar_menu, R.drawable.ic_dot_menu)
        }
        // Fill color layers get the custom color button but no color picker button.
        val isFillColorLayer = requireArguments().getBoolean(ARG_IS_FILL_COLOR_LAYER, false)
        if (valueType != ValueType.TEXTURE && valueType != ValueType.CUSTOM_BACKGROUND && newState.color != null) {
            if (!isFillColorLayer) {
                binding.bottomBar.addColorPickerButton()
            }
            binding.bottomBar.addImageButton(R.id.bottom_bar_custom_color, R.drawable.ic_add_item_rounded)
        }
        binding.bottomBar.addImageButton(R.id.bottom_bar_discard_button, R.drawable.ic_discard)
        // && binds tighter than ||, so the seek bar area opens for a non-custom texture or for any
        // color, but never in CUSTOM_BACKGROUND or SHADOW mode, which uses its own two scroll
        // bars.
        if (valueType != ValueType.CUSTOM_BACKGROUND && valueType != ValueType.SHADOW &&
                (newState.textureId != -1 && !TextureRepository.isCustomId(newState.textureId) || newState.color != null)) {
            if (valueType == ValueType.TEXTURE || newState.color != null) {
                // A border that edits alpha through scroll_bar_1 gets no seek bar here, and
                // neither does texture mode with no texture selected.
                if ((valueType != ValueType.BORDER || !withBorderAlpha) &&
                        (valueType != ValueType.TEXTURE || newState.textureId != -1)) {
                    val seekBar = binding.bottomBar.addLayout(R.layout.seekbar) as AppCompatSeekBar
                    seekBar.id = R.id.bottom_bar_seek_bar
                    when (valueType) {
                        ValueType.TEXT_BORDER,
                        ValueType.TEXTURE -> Unit
                        // Border progress is five times the border size, e.g. border 4 shows
                        // progress 20; onProgressChanged divides it back.
                        ValueType.BORDER -> valueCopy *= BORDER_SCALE_FACTOR
                        else -> valueCopy = ColorUtils.alphaToPercent(valueCopy)
                    }
                    // Progress is set before the listener is attached, so showing the initial
                    // value does not fire onProgressChanged.
                    seekBar.progress = valueCopy
                    seekBar.setOnSeekBarChangeListener(this)
                } else {
                    binding.bottomBar.addEmptyLayout()
                }
            } else {
                binding.bottomBar.addEmptyLayout()
            }
        } else {
            binding.bottomBar.addEmptyLayout()
        }
        binding.bottomBar.addApplyButton()
    }

    /**
     * Picks which bar to show for the current color. Border modes show the border size. A fully
     * transparent color, 0 with alpha 0, gets the bar without a seek bar, while a null color and
     * every other color go to fillBottomBar with the alpha. The size listener is then told the
     * layout may have changed.
     */
    private fun fillBottomBarColor() {
        when (valueType) {
            ValueType.BORDER, ValueType.TEXT_BORDER -> fillBottomBar(newState.borderSize)
            else -> if (newState.color == null || newState.color != 0 || newState.colorAlpha != 0) {
                fillBottomBar(newState.colorAlpha)
            } else {
                fillBottomBarTransparentColor()
            }
        }

        onScreenSizeChangeListener?.onSizeChanged(null, true)
    }

    /**
     * Bar shown during the color picker preview; its cross and apply buttons are handled in
     * onClick while the preview is visible.
     */
    private fun fillBottomBarColorPickerPreview() {
        binding.bottomBar.apply {
            removeAllViews()
            addCrossButton()
            addEmptyLayout()
            addApplyButton()
        }
    }

    /**
     * Unlike fillBottomBar, this always adds the color picker button, even for fill color layers,
     * and it has no seek bar because alpha is 0.
     */
    private fun fillBottomBarTransparentColor() {
        binding.bottomBar.apply {
            removeAllViews()
            addColorPickerButton()
            addImageButton(R.id.bottom_bar_custom_color, R.drawable.ic_add_item_rounded)
            addImageButton(R.id.bottom_bar_discard_button, R.drawable.ic_discard)
            addEmptyLayout()
            addApplyButton()
        }
    }

    /**
     * Sizes the panel with layoutParams, so its height comes from the view heights at the moment
     * this runs; onViewCreated later resizes it after layout.
     */
    private fun initColorPicker() {
        colorPickerComponent = PosterColorStripPanel(
            requireActivity(),
            layoutParams,
            this@FillFragment,
            binding.bottomLayout,
            recommendedColors
        ).apply {
            if (showTransparentColor) {
                colorPalette.addNoColorItem()
            }
            setColorViewListener(this@FillFragment)
        }
    }

    /**
     * Missing arguments fall back to white color, no texture (-1), no gradient (-1), original id 1
     * and style 0. Alpha, border, shadow size and scale progress fall back to 0, and a missing
     * shape ordinal selects the first ShapeType constant.
     */
    private fun initState(args: Bundle) {
        val color = args.getInt(ARG_COLOR, Color.WHITE)
        val colorAlpha = args.getInt(ARG_COLOR_ALPHA)
        val borderSize = args.getInt(ARG_BORDER_SIZE)
        val textureId = args.getInt(ARG_TEXTURE_ID, -1)
        val textureShaderScaleProgress = args.getInt(ARG_TEXTURE_SHADER_SCALE_PROGRESS)
        val gradientId = args.getInt(ARG_GRADIENT_ID, -1)
        val gradientAlpha = args.getInt(ARG_GRADIENT_ALPHA)
        val shadowSize = args.getInt(ARG_SHADOW_SIZE)
        val shadowX = args.getFloat(ARG_SHADOW_X, 0f)
        val shadowY = args.getFloat(ARG_SHADOW_Y, 0f)
        val shapeType = ShapeType.values()[args.getInt(ARG_SHAPE_TYPE_ORDINAL)]
        val simpleBgPath = args.getString(ARG_SIMPLE_BG_PATH, "")
        val originalId = args.getInt(ARG_ORIGINAL_ID, 1)
        val uri = args.getString(ARG_URI, "")
        val simpleStyleId = args.getInt(ARG_SIMPLE_STYLE, 0)

        state = FillState(
            color = color,
            colorAlpha = colorAlpha,
            borderSize = borderSize,
            textureId = textureId,
            textureShaderScaleProgress = textureShaderScaleProgress,
            gradientId = gradientId,
            gradientAlpha = gradientAlpha,
            shadowSize = shadowSize,
            shadowX = shadowX,
            shadowY = shadowY,
            shapeType = shapeType,
            simpleBgPath = simpleBgPath,
            originalId = originalId,
            uri = uri,
            simpleStyleId = simpleStyleId
        )
        // Any texture, gradient or background path means the element is not color-filled, so the
        // color is cleared even though the arguments carried one.
        if (state.textureId != -1 || state.gradientId != -1 || state.simpleBgPath.isNotEmpty()) {
            state = state.copy(color = null)
        }
        // Editing starts from an equal copy, so every has*Changed check is false until a control
        // changes something.
        newState = state.copy()
    }

    /**
     * Reuses the texture adapter once created; `showOpenFolderOption` only takes effect on the
     * first creation.
     */
    private fun initTexturesAdapter(textureId: Int, miniatures: Vector<Miniature>, showOpenFolderOption: Boolean) {
        if (textureAdapter == null) {
            textureAdapter = GalleryItemAdapter(requireActivity(), showOpenFolderOption)
        }
        binding.recyclerView.apply {
            // Removes the spacing decoration added in setupRecyclerView, so texture grids have no
            // gap; later calls find none left to remove.
            if (itemDecorationCount > 0) {
                removeItemDecorationAt(0)
            }
        }
        textureAdapter?.apply {
            setItems(miniatures)
            setListener(this@FillFragment)
            setSelectedPosition(textureId)
        }

        // Throws if the adapter is still null, which the lazy creation above rules out.
        setAdapter(textureAdapter!!)
    }

    private fun onApplyChanges() {
        // While the picker is open, apply commits the picked color and returns to the palette.
        // Otherwise it closes the screen, which records the change for undo, and then reports it.
        if (colorPickerComponent!!.isPickerVisible) {
            colorPickerComponent!!.updateFromPicker()
            colorPickerComponent!!.clearSelection()
            fillBottomBarColor()
        } else {
            activity?.onBackPressed()
            onApplyChangesListener?.onChangesApplied()
        }
    }

    /**
     * Only reacts while a gradient list is shown, going back from a pack to the full gradient list
     * with the current selection.
     */
    private fun onBackClick() {
        if (binding.recyclerView.adapter is GradientListAdapter) {
            isGradientPackShowing = false
            setupGradientAdapter(newState.gradientId)
        }
    }

    /**
     * Runs [callback] once after the next layout pass of [view].
     */
    private fun onLayoutChange(view: View, callback: () -> Unit = {}) {
        view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // The listener removes itself before running the callback, so it fires exactly
                // once even if the callback causes another layout.
                view.removeOnLayoutChangeListener(this)
                callback()
            }
        })
    }

    /**
     * The listed modes turn the effect off by sending zero or ShapeType.NONE without changing
     * newState; all other modes restore the baseline and report a style restart. In every case the
     * screen is then closed through the activity's back handling.
     */
    private fun onRemove() {
        when (valueType) {
            ValueType.TEXT_BORDER -> onBorderChangedListener?.onValueChanged(0)
            ValueType.BORDER -> onBorderChangedListener?.onValueChanged(0)
            ValueType.SHADOW -> onShadowChangedListener?.onShadowBlurChanged(0)
            ValueType.BACKGROUND_COLOR -> onShapeChangedListener?.onShapeChanged(ShapeType.NONE, valueType)
            ValueType.GLOW -> onAlphaChangedListener?.onAlphaChanged(0, valueType)
            else -> {
                resetToState(state)
                onDiscardChangesListener?.onStyleStart()
            }
        }
        activity?.onBackPressed()
    }

    /**
     * A missing value type ordinal decodes to the first ValueType constant. initState must run
     * before colorPickerState copies the baseline alpha.
     */
    private fun readArguments(args: Bundle) {
        valueType = ValueType.values()[args.getInt(ARG_VALUE_TYPE_ORDINAL)]
        showTransparentColor = args.getBoolean(ARG_SHOW_TRANSPARENT_COLOR)
        recommendedColors = args.getIntArray(ARG_RECOMMENDED_COLORS) ?: intArrayOf()
        withBorderAlpha = args.getBoolean(ARG_BORDER_WITH_ALPHA, false)
        initState(args)
        if (args.getBoolean(ARG_IS_FILL_COLOR_LAYER, false)) {
            colorPickerState = colorPickerState.copy(colorAlpha = state.colorAlpha)
        }
    }

    private fun resetBorderState() {
        onValueChangedListener?.onIntValueChanged(state.color ?: Color.BLACK, ValueType.BORDER)
        onBorderChangedListener?.onValueChanged(state.borderSize / BORDER_SCALE_FACTOR)
        onAlphaChangedListener?.onAlphaChanged(state.colorAlpha, ValueType.BORDER)
    }

    /**
     * Sends the values of `state`, which here is the parameter and not the field, back to the
     * host. A mode-specific step runs first; then only the first matching change category below
     * runs, so if both color and texture changed, only color is restored. Each branch sets
     * newState to the target and rebuilds the bar.
     */
    private fun resetToState(state: FillState) {
        when (valueType) {
            ValueType.BACKGROUND_COLOR -> {
                onShapeChangedListener?.onShapeChanged(state.shapeType, valueType)
            }
            ValueType.ELEMENT_FILL -> {
                // ELEMENT_FILL restores its texture here under TEXTURE; the texture branch below
                // can send it again as CUSTOM_BACKGROUND.
                if (newState.hasTextureChanged(state)) {
                    onValueChangedListener?.onIntValueChanged(state.textureId, ValueType.TEXTURE)
                }
            }
            ValueType.TEXTURE -> {
                onShaderScaleProgressChangedListener?.onProgressChanged(state.textureShaderScaleProgress)
            }
            ValueType.SHADOW -> {
                // Shadow offsets are restored only on a full discard; while the picker or preview
                // is open the offsets stay as they are.
                if (!colorPickerComponent!!.isPickerVisible && !isColorPickerPreviewVisible()) {
                    onShadowChangedListener?.onShadowOffsetChanged(state.shadowX, state.shadowY)
                }
            }
            ValueType.FILL -> {
                if (newState.hasUriChanged(state)) {
                    // After this assignment newState equals the target, so none of the change
                    // checks below match.
                    newState = state.copy()
                    onValueChangedListener?.onTextValueChanged(newState.uri, ValueType.URI)
                }
            }
            else -> Unit
        }
        when {
            // Branch order sets priority: background path, then color/border/shadow size, texture,
            // gradient, uri and style.
            newState.hasSimpleBgPathChanged(state) -> {
                newState = state.copy()
                onValueChangedListener?.onIntValueChanged(newState.originalId, ValueType.ORIGINAL_ID)
                onValueChangedListener?.onTextValueChanged(newState.simpleBgPath, ValueType.BACKGROUND_PATH)
            }
            newState.hasColorChanged(state) || newState.hasBorderSizeChanged(state) || newState.hasShadowSizeChanged(state) -> {
                newState = state.copy()
                // A null color is sent as -1; texture and custom background modes report the color
                // as FILL.
                onValueChangedListener?.onIntValueChanged(
                    newState.color ?: -1, if (valueType == ValueType.TEXTURE || valueType == ValueType.CUSTOM_BACKGROUND) {
                        ValueType.FILL
                    } else {
                        valueType
                    }
                )
                when (valueType) {
                    ValueType.TEXT_BORDER, ValueType.BORDER -> {
                        onBorderChangedListener?.onValueChanged(newState.borderSize)
                        fillBottomBar(newState.borderSize)
                    }
                    else -> {
                        onAlphaChangedListener?.onAlphaChanged(newState.colorAlpha, if (valueType == ValueType.TEXTURE || valueType == ValueType.CUSTOM_BACKGROUND) {
                            ValueType.FILL
                        } else {
                            valueType
                        })
                        fillBottomBar(newState.colorAlpha)
                    }
                }
                if (valueType == ValueType.SHADOW) {
                    onShadowChangedListener?.onShadowBlurChanged(newState.shadowSize)
                }
                // The palette reselects the restored color with its alpha, white when the color is
                // null, and scrolls back to its start.
                colorPickerComponent!!.colorPalette.let {
                    it.setSelectedColor(ColorUtils.withAlpha(newState.color ?: Color.WHITE, newState.colorAlpha))
                    it.invalidate()
                }
                colorPickerComponent!!.resetScroll()
            }
            newState.hasTextureChanged(state) -> {
                newState = state.copy()
                // Both paths send the id as CUSTOM_BACKGROUND; only ids that are not custom,
                // provided or in pack type 7 also restore the scale and show it on the bar, while
                // the others show the bar with 0.
                if (!TextureRepository.isCustomId(newState.textureId) && !TextureRepository.isProvided(newState.textureId) &&
                        !TextureRepository.isInPackType7(newState.textureId)) {
                    onValueChangedListener?.onIntValueChanged(newState.textureId, ValueType.CUSTOM_BACKGROUND)
                    onShaderScaleProgressChangedListener?.onProgressChanged(newState.textureShaderScaleProgress)
                    fillBottomBar(newState.textureShaderScaleProgress)
                } else {
                    onValueChangedListener?.onIntValueChanged(newState.textureId, ValueType.CUSTOM_BACKGROUND)
                    fillBottomBar(0)
                }
            }
            newState.hasGradientChanged(state) -> {
                newState = state.copy()
                onValueChangedListener?.onIntValueChanged(newState.gradientId, ValueType.GRADIENT)
                onAlphaChangedListener?.onAlphaChanged(newState.gradientAlpha, ValueType.GRADIENT)
                fillBottomBar(newState.gradientAlpha)
            }
            newState.hasUriChanged(state) -> {
                newState = state.copy()
                onValueChangedListener?.onTextValueChanged(newState.uri, ValueType.URI)
            }
            newState.hasSimpleStyleChanged(state) -> {
                newState = state.copy()
                // The style restore is sent with addToHistory = false.
                onValueChangedListener?.onIntValueChanged(newState.simpleStyleId, ValueType.STYLE, addToHistory = false)
            }
        }
    }

    /**
     * The adapter is swapped only when it differs, which avoids rebinding the current list. The
     * value given to setSelectedPosition is read back and passed through getPositionOf before
     * scrolling.
     */
    private fun setAdapter(adapter: SelectableAdapter<*>) {
        val position = adapter.selectedPosition
        binding.recyclerView.apply {
            visibility = View.VISIBLE
            if (adapter != binding.recyclerView.adapter) {
                this.adapter = adapter
            }
            scrollToPosition(adapter.getPositionOf(position))
        }
    }

    /**
     * Turning on a background with no shape chooses a rectangle and reports it.
     */
    private fun setDefaultBackgroundColor() {
        if (newState.shapeType == ShapeType.NONE) {
            newState = newState.copy(shapeType = ShapeType.RECTANGLE)
            onShapeChangedListener?.onShapeChanged(newState.shapeType, valueType)
        }
    }

    /**
     * A zero border becomes 10, and a color of 0 is replaced by the first main palette color and
     * reported.
     */
    private fun setDefaultBorder() {
        if (newState.borderSize == 0) {
            newState = newState.copy(borderSize = 10)
            onBorderChangedListener?.onValueChanged(newState.borderSize)
            if (newState.color != null && newState.color == 0) {
                newState = newState.copy(color = ColorPickerView.MAIN_PALETTE_COLORS[0])
                onValueChangedListener?.onIntValueChanged(newState.color!!, valueType)
            }
        }
    }

    /**
     * A zero shadow becomes 50, and scroll bar 2 is moved so that it shows the new size.
     */
    private fun setDefaultShadow() {
        if (newState.shadowSize == 0) {
            newState = newState.copy(shadowSize = 50)
            binding.scrollBar2.progress = newState.shadowSize
            onShadowChangedListener?.onShadowBlurChanged(newState.shadowSize)
        }
    }

    /**
     * Unlike setDefaultBorder, the color is replaced whenever it is 0, even if the border size was
     * already set.
     */
    private fun setDefaultTextBorderSizeAndColor() {
        if (newState.borderSize == 0) {
            newState = newState.copy(borderSize = 50)
            onBorderChangedListener?.onValueChanged(newState.borderSize)
        }
        if (newState.color != null && newState.color == 0) {
            newState = newState.copy(color = ColorPickerView.MAIN_PALETTE_COLORS[0])
            onValueChangedListener?.onIntValueChanged(newState.color!!, valueType)
        }
    }

    /**
     * Only the four listed modes have defaults; every other mode leaves newState as it is.
     */
    internal fun setDefaults() {
        when (valueType) {
            ValueType.TEXT_BORDER -> setDefaultTextBorderSizeAndColor()
            ValueType.BACKGROUND_COLOR -> setDefaultBackgroundColor()
            ValueType.BORDER -> setDefaultBorder()
            ValueType.SHADOW -> setDefaultShadow()
            else -> Unit
        }
    }

    private fun setupBottomBar() {
        // The bar's click listener is this fragment, whose onClick dispatches on the view id of
        // the pressed button.
        binding.bottomBar.setOnClickListener(this)
    }

    /**
     * Created once from every gradient and every available type, using miniatureSize, which
     * setupRecyclerView must have set first.
     */
    private fun setupGradientAdapter(gradientId: Int) {
        isGradientPackShowing = false
        if (gradientAdapter == null) {
            gradientAdapter = GradientListAdapter(
                activity,
                GradientManager.getInstance().allGradients,
                GradientManager.getInstance().availableTypes,
                miniatureSize
            )
        }
        gradientAdapter!!.apply {
            setListener(this@FillFragment)
            setSelectedPosition(gradientId)
        }
        setAdapter(gradientAdapter!!)
    }

    /**
     * A new adapter is built on every call, limited to the gradients of `packId`.
     */
    private fun setupGradientPackAdapter(packId: Int, gradientId: Int) {
        isGradientPackShowing = true
        gradientPackAdapter = GradientListAdapter(
            activity,
            GradientManager.getInstance().getGradientsByType(packId),
            miniatureSize
        )
        gradientPackAdapter!!.apply {
            setListener(this@FillFragment)
            setSelectedPosition(gradientId)
        }
        setAdapter(gradientPackAdapter!!)
    }

    private fun setupRecyclerView() {
        // The adapter lives in a field longer than the view, so it is detached from the
        // RecyclerView when the view lifecycle is destroyed.
        viewLifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                binding.recyclerView.adapter = null
            }
        })

        val columnsCount = resources.getInteger(R.integer.grid_columns_count)
        // Gradient cells fill one grid column each.
        miniatureSize = resources.displayMetrics.widthPixels / columnsCount
        binding.recyclerView.apply {
            setHasFixedSize(true)
            layoutManager = GridLayoutManager(context, columnsCount)
            (itemAnimator as DefaultItemAnimator).supportsChangeAnimations = false
            addItemDecoration(GridItemDecoration(resources.getDimensionPixelSize(R.dimen.grid_spacing)))
        }
    }

    /**
     * Created once; the open-folder option is fixed by valueType at the first creation, while
     * items and selection are refreshed on every call.
     */
    private fun setupTexturePackAdapter(packId: Int) {
        isPackShowing = true

        if (texturePackAdapter == null) {
            texturePackAdapter = GalleryItemAdapter(requireActivity(), valueType == ValueType.CUSTOM_BACKGROUND)
        }
        texturePackAdapter!!.apply {
            setItems(TextureRepository.getInstance().getPackTextures(packId))
            setListener(this@FillFragment)
            setSelectedPosition(newState.textureId)
        }

        setAdapter(texturePackAdapter!!)
    }

    /**
     * Hides the grid and shows the palette. White counts as no selection; any other color is
     * selected with its alpha. While a texture, path, gradient, uri or style is active, the
     * palettes are refreshed and the focus is cleared so that no color appears picked.
     */
    internal fun showColorList() {
        binding.recyclerView.visibility = View.GONE
        val color = newState.color ?: Color.WHITE
        colorPickerComponent!!.colorPalette.apply {
            if (color == Color.WHITE) {
                clearSelectedPalette()
            } else {
                setSelectedColor(ColorUtils.withAlpha(color, newState.colorAlpha))
            }
            addColorListener(this@FillFragment)
            setOnColorActionListener { onApplyChanges() }
        }
        colorPickerComponent?.setPaletteVisibility(true)
        colorPickerComponent?.resetScroll()
        if (newState.textureId != -1 || newState.simpleBgPath.isNotEmpty() || newState.gradientId != -1 ||
                newState.uri.isNotEmpty() || newState.simpleStyleId != 0) {
            colorPickerComponent!!.colorPalette.apply {
                refreshAllPalettes()
                setFocusedElement(-1)
            }
        }
        fillBottomBarColor()
    }

    /**
     * In shadow mode the scroll bars are hidden and the panel is resized once after the next
     * layout, using the new height. The snapshot lets cancelling undo preview picks.
     */
    private fun showColorPickerPreview() {
        if (valueType == ValueType.SHADOW) {
            onLayoutChange(requireView()) {
                colorPickerComponent?.updateLayoutParams(layoutParams)
            }
            binding.scrollBarsLayout.visibility = View.GONE
        }
        colorPickerState = newState.copy()
        onColorPickerShowListener?.onShow()
        colorPickerComponent!!.setPaletteVisibility(false)
        colorPickerLayout?.let {
            it.setListener(this)
            it.showHint()
        }
        fillBottomBarColorPickerPreview()
    }

    /**
     * Lists textures with the open-folder option; the menu button is added only when the remote
     * config value HAS_CUSTOM_TEXTURES is above 0. The !! throws if the repository returns null.
     */
    internal fun showCustomTextureList(textureId: Int) {
        colorPickerComponent!!.setPaletteVisibility(false)
        initTexturesAdapter(textureId, TextureRepository.getInstance().getSortedTextures(
            false,
            false
        )!!, true)
        fillBottomBar(newState.textureShaderScaleProgress, StudioLib.getRemoteConfig().getInt("HAS_CUSTOM_TEXTURES") > 0)
    }

    internal fun showGradientList(gradientId: Int) {
        colorPickerComponent!!.setPaletteVisibility(false)
        // Ids below 100001150 open the full gradient list; larger ids open the pack that
        // GradientManager reports for that id.
        if (gradientId < 100001150) {
            setupGradientAdapter(gradientId)
        } else {
            setupGradientPackAdapter(GradientManager.getInstance().getTypeForId(gradientId), gradientId)
        }
        fillBottomBar(newState.gradientAlpha)
    }

    internal fun showTextureList(textureId: Int) {
        colorPickerComponent!!.setPaletteVisibility(false)
        initTexturesAdapter(textureId, TextureRepository.getInstance().getSortedTextures(
            true,
            false
        )!!, false)
        fillBottomBar(newState.textureShaderScaleProgress)
    }

    /**
     * Alpha rule: transparent forces 0, picking a color after alpha 0 restores 255, otherwise
     * alpha is kept. E.g. alpha 0 on transparent, then red is picked, gives 255. Texture, path,
     * uri and style are cleared, but gradientId is not.
     */
    override fun colorSelected(color: Int) {
        newState = newState.copy(
            color = color,
            colorAlpha = when {
                color == Color.TRANSPARENT -> 0
                newState.colorAlpha == 0 -> 255
                else -> newState.colorAlpha
            },
            textureId = -1,
            simpleBgPath = "",
            uri = "",
            simpleStyleId = 0
        )
        onValueChangedListener?.onIntValueChanged(color, valueType)
        onAlphaChangedListener?.onAlphaChanged(newState.colorAlpha, valueType)
        fillBottomBarColor()
    }

    fun hideColorPickerPreview(isColorApplied: Boolean) {
        // Closing the preview always disables it.
        colorPickerComponent!!.setPaletteVisibility(true)
        colorPickerLayout?.setPreviewEnabled(false)
        fillBottomBarColor()
    }

    /**
     * False when the activity has no color picker layout.
     */
    fun isColorPickerPreviewVisible(): Boolean {
        return colorPickerLayout?.isPreviewEnabled() ?: false
    }

    fun isPaletteVisible() = colorPickerComponent!!.isPickerVisible

    /**
     * Same shadow resizing and snapshot as the preview, then the panel is put into add-color mode
     * using the bottom bar.
     */
    override fun onAddColor() {
        if (valueType == ValueType.SHADOW) {
            onLayoutChange(requireView()) {
                colorPickerComponent?.updateLayoutParams(layoutParams)
            }
            binding.scrollBarsLayout.visibility = View.GONE
        }
        colorPickerState = newState.copy()
        onPaletteShowListener?.onNextStep()
        colorPickerComponent!!.apply {
            setPaletteListener(this@FillFragment)
            confirmColor(binding.bottomBar)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Each interface is checked on its own, so one host may supply any mix of listeners.
        if (context is ValueChangeListener) {
            onValueChangedListener = context
        }
        if (context is AlphaListener) {
            onAlphaChangedListener = context
        }
        if (context is ValueListener) {
            onBorderChangedListener = context
        }
        if (context is ShadowListener) {
            onShadowChangedListener = context
        }
        if (context is ShapeListener) {
            onShapeChangedListener = context
        }
        if (context is View.OnClickListener) {
            onClickListener = context
        }
        if (context is ProgressListener) {
            onShaderScaleProgressChangedListener = context
        }
        if (context is ApplyChangesListener) {
            onApplyChangesListener = context
        }
        if (context is VisibilityActionListener) {
            onColorPickerShowListener = context
        }
        if (context is StyleListener) {
            onDiscardChangesListener = context
        }
        if (context is StepListener) {
            onPaletteShowListener = context
        }
        if (context is SizeListener) {
            onScreenSizeChangeListener = context
        }
    }

    /**
     * Back is handled in priority order: dismiss the intro, close the preview, cancel the picker
     * by restoring the snapshot, or else discard to the baseline and close the screen. The picker
     * is hidden only after its values are restored.
     */
    fun onBackPressed() {
        colorPickerLayout?.let {
            if (it.isIntroVisible()) {
                it.dismissIntro()
                return
            }
        }
        if (isColorPickerPreviewVisible()) {
            hideColorPickerPreview(false)
            return
        }
        if (colorPickerComponent!!.isPickerVisible) {
            resetToState(colorPickerState)
        } else {
            resetToState(state)
            onDiscardChangesListener?.onStyleStart()
            requireActivity().onBackPressed()
        }

        if (colorPickerComponent!!.isPickerVisible) {
            colorPickerComponent!!.hidePicker()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.bottom_bar_apply_button -> {
                // While the preview is visible, apply only closes the preview; otherwise it runs
                // onApplyChanges.
                if (isColorPickerPreviewVisible()) {
                    hideColorPickerPreview(true)
                } else {
                    onApplyChanges()
                }
            }
            R.id.bottom_bar_cross_button -> {
                if (isColorPickerPreviewVisible()) {
                    hideColorPickerPreview(false)
                }
            }
            R.id.bottom_bar_color_picker -> showColorPickerPreview()
            R.id.bottom_bar_custom_color -> onAddColor()
            R.id.bottom_bar_discard_button -> onRemove()
            R.id.bottom_bar_menu -> {
                // After the texture menu acts, a selected texture is replaced with the first id in
                // TextureRepository.ids and the custom list is rebuilt.
                TextureRepository.showTextureMenu(context, v, newState.textureId) {
                    if (newState.textureId != -1) {
                        newState = newState.copy(textureId = TextureRepository.getIds()[0])
                        onValueChangedListener?.onIntValueChanged(newState.textureId, valueType)
                    }
                    showCustomTextureList(newState.textureId)
                }
            }
        }
    }

    /**
     * Picker color changes follow the same path as palette changes.
     */
    override fun onColorPickerColorChanged(color: Int) {
        onPaletteViewColorChanged(color)
    }

    /**
     * On apply the panel takes the layout's color, which requires colorPickerLayout to be
     * non-null; on cancel the values from before the picker are restored. In both cases the
     * palette step ends through onPaletteViewHide.
     */
    override fun onColorPickerHide(isColorApplied: Boolean) {
        if (isColorApplied) {
            colorPickerComponent!!.apply {
                applyColor(colorPickerLayout!!.getColor())
                clearSelection()
            }
        } else {
            resetToState(colorPickerState)
        }
        onPaletteViewHide(isColorApplied)
        onColorPickerShowListener?.onHide()
    }

    /**
     * Arguments are read here, before the view exists, so valueType and both states are ready in
     * onViewCreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readArguments(requireArguments())
    }

    /**
     * Switches the mode to CUSTOM_BACKGROUND and selects the added texture before the custom list
     * is rebuilt.
     */
    fun onCustomTextureAdded(textureId: Int) {
        valueType = ValueType.CUSTOM_BACKGROUND
        newState = newState.copy(textureId = textureId)
        showCustomTextureList(textureId)
    }

    override fun onDetach() {
        super.onDetach()
        onValueChangedListener = null
        onAlphaChangedListener = null
        onBorderChangedListener = null
        onShadowChangedListener = null
        onColorPickerShowListener = null
        onDiscardChangesListener = null
        onPaletteShowListener = null
        onScreenSizeChangeListener = null
        if (showTransparentColor) {
            // Undoes the no-color item that initColorPicker added when showTransparentColor is
            // true.
            colorPickerComponent!!.colorPalette?.removeNoColorItem()
        }
        TexThumbnailCache.obtain().clear2(null)
    }

    /**
     * Like onAddColor, except that the panel opens on the given color and strip.
     */
    override fun onEditColor(color: Int, colorStrip: Int) {
        if (valueType == ValueType.SHADOW) {
            onLayoutChange(requireView()) {
                colorPickerComponent?.updateLayoutParams(layoutParams)
            }
            binding.scrollBarsLayout.visibility = View.GONE
        }
        colorPickerState = newState.copy()
        onPaletteShowListener?.onNextStep()
        colorPickerComponent!!.apply {
            setPaletteListener(this@FillFragment)
            showWithColors(color, colorStrip)
        }
    }

    /**
     * Returns true only for the back key up that follows a down, so the view stops handling that
     * event.
     */
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.action == KeyEvent.ACTION_DOWN) {
            backDownPressed = true
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.action == KeyEvent.ACTION_UP && backDownPressed) {
            backDownPressed = false
            onBackPressed()
            return true
        }
        return false
    }

    /**
     * Same alpha rule as colorSelected, but only texture and path are cleared, so uri and style
     * stay. A null color is sent as white, and alpha is reported only for fill color layers.
     */
    override fun onPaletteViewColorChanged(color: Int) {
        newState = newState.copy(
            color = color,
            colorAlpha = when {
                color == Color.TRANSPARENT -> 0
                newState.colorAlpha == 0 -> 255
                else -> newState.colorAlpha
            },
            textureId = -1,
            simpleBgPath = ""
        )

        onValueChangedListener?.onIntValueChanged(newState.color ?: Color.WHITE, valueType)
        if (requireArguments().getBoolean(ARG_IS_FILL_COLOR_LAYER, false)) {
            onAlphaChangedListener?.onAlphaChanged(newState.colorAlpha, valueType)
        }
    }

    /**
     * Ends the palette step, detaches the palette listener, rebuilds the bar and shows the shadow
     * scroll bars again.
     */
    override fun onPaletteViewHide(isColorApplied: Boolean) {
        onPaletteShowListener?.onPreviousStep()
        colorPickerComponent!!.setPaletteListener(null)
        fillBottomBarColor()
        if (valueType == ValueType.SHADOW) {
            binding.scrollBarsLayout.visibility = View.VISIBLE
            binding.scrollBarsLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Maps seek bar progress to state. Border width is progress divided by 5 with integer
     * division, e.g. 23 gives 4. Shadow blur is progress + 1, so 0 gives 1. Alpha modes convert a
     * percent with ColorUtils.percentToAlpha. `fromUser` is not checked, so programmatic changes
     * also reach the listeners.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        when (valueType) {
            ValueType.TEXT_BORDER -> {
                newState = newState.copy(borderSize = progress)
                onBorderChangedListener?.onValueChanged(newState.borderSize)
            }
            ValueType.BORDER -> {
                if (withBorderAlpha && seekBar.id == R.id.scroll_bar_1) {
                    val alpha = ColorUtils.percentToAlpha(progress)
                    newState = newState.copy(colorAlpha = alpha)
                    onAlphaChangedListener?.onAlphaChanged(alpha, ValueType.BORDER)
                } else {
                    newState = newState.copy(borderSize = progress / BORDER_SCALE_FACTOR)
                    onBorderChangedListener?.onValueChanged(newState.borderSize)
                }
            }
            ValueType.SHADOW -> {
                if (seekBar.id == R.id.scroll_bar_1) {
                    val alpha = ColorUtils.percentToAlpha(progress)
                    newState = newState.copy(colorAlpha = alpha)
                    onAlphaChangedListener?.onAlphaChanged(alpha, ValueType.SHADOW)
                } else if (seekBar.id == R.id.scroll_bar_2) {
                    val shadowSize = progress + 1
                    newState = newState.copy(shadowSize = shadowSize)
                    onShadowChangedListener?.onShadowBlurChanged(shadowSize)
                }
            }
            ValueType.TEXTURE -> {
                newState = newState.copy(textureShaderScaleProgress = progress)
                onShaderScaleProgressChangedListener?.onProgressChanged(progress)
            }
            ValueType.GRADIENT -> {
                val alpha = ColorUtils.percentToAlpha(progress)
                newState = newState.copy(gradientAlpha = alpha)
                onAlphaChangedListener?.onAlphaChanged(alpha, ValueType.GRADIENT)
            }
            else -> {
                val alpha = ColorUtils.percentToAlpha(progress)
                newState = newState.copy(colorAlpha = alpha)
                // ELEMENT_FILL sends the raw color (-1 when none), while the other modes send the
                // color with the new alpha built in, white when there is no color.
                onValueChangedListener?.onIntValueChanged(
                    when (valueType) {
                        ValueType.ELEMENT_FILL -> newState.color ?: -1
                        else -> ColorUtils.withAlpha(newState.color ?: Color.WHITE, alpha)
                    }, valueType
                )
                onAlphaChangedListener?.onAlphaChanged(alpha, valueType)
            }
        }
    }

    /**
     * The item id decides the action. Special ids open the folder, open an installed texture pack
     * or go back, while other ids select a gradient or a texture. Clicking the item that is
     * already selected closes the screen. The method always returns true.
     */
    override fun onRecyclerViewItemClick(
        adapter: RecyclerView.Adapter<*>,
        view: View,
        position: Int,
        id: Long
    ): Boolean {
        when (val idInt = id.toInt()) {
            R.id.add_texture -> Unit
            R.id.folder -> onClickListener?.onClick(view)
            // The pack to open is given by the clicked view's own id.
            R.id.addon_installed -> setupTexturePackAdapter(view.id)
            R.id.addon_install -> Unit
            R.id.back_button -> onBackClick()
            else -> {
                if (adapter is GradientListAdapter) {
                    // Gradient ids below 100001100 open that pack instead of selecting a gradient.
                    if (idInt < 100001100) {
                        setupGradientPackAdapter(idInt, newState.gradientId)
                    } else if (newState.gradientId == idInt) {
                        activity?.onBackPressed()
                    } else {
                        newState = newState.copy(gradientId = idInt, simpleBgPath = "")
                        adapter.setSelectedPosition(newState.gradientId)
                        onValueChangedListener?.onIntValueChanged(
                            newState.gradientId,
                            ValueType.GRADIENT
                        )
                    }
                } else if (adapter is GalleryItemAdapter) {
                    if (newState.textureId == idInt) {
                        activity?.onBackPressed()
                    } else {
                        // Choosing a texture clears the color and background path, so later color
                        // checks see a non-color fill.
                        newState = newState.copy(color = null, textureId = idInt, simpleBgPath = "")
                        adapter.setSelectedPosition(idInt)
                        onValueChangedListener?.onIntValueChanged(
                            newState.textureId,
                            valueType
                        )
                        if (valueType == ValueType.CUSTOM_BACKGROUND) {
                            fillBottomBar(newState.textureShaderScaleProgress, StudioLib.getRemoteConfig().getInt("HAS_CUSTOM_TEXTURES") > 0)
                        } else {
                            fillBottomBar(newState.textureShaderScaleProgress)
                        }
                    }
                }
            }
        }
        return true
    }

    /**
     * Converts a scale changed elsewhere, such as by a gesture, into seek bar progress with
     * BackgroundComponent.scaleToProgress and shows it on a rebuilt bar.
     */
    fun onTextureScaleChanged(textureScale: Float) {
        newState = newState.copy(textureShaderScaleProgress = BackgroundComponent.scaleToProgress(textureScale))
        fillBottomBar(newState.textureShaderScaleProgress)
    }

    override fun onTouchApplyColor() {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The view takes focus so that back key events reach onKey.
        view.apply {
            isFocusableInTouchMode = true
            requestFocus()
            setOnKeyListener(this@FillFragment)
        }

        setupRecyclerView()
        setupBottomBar()

        colorPickerLayout = requireActivity().findViewById(R.id.color_picker_layout)
        // Shadow mode uses the two fixed scroll bars, one for alpha in percent and one for blur
        // size, instead of a seek bar in the bottom bar.
        if (valueType == ValueType.SHADOW) {
            binding.run {
                scrollBarsLayout.visibility = View.VISIBLE
                scrollBar1.setOnSeekBarChangeListener(this@FillFragment)
                scrollBar1.progress = ColorUtils.alphaToPercent(newState.colorAlpha)
                scrollBar2.progress = newState.shadowSize
                scrollBar2.setOnSeekBarChangeListener(this@FillFragment)
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // On every resume a one-shot layout listener is added, so the panel is resized to the
            // new free height after the next layout.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                onLayoutChange(view) { colorPickerComponent?.updateLayoutParams(layoutParams) }
            }
        }

        // The panel is created first, and moduleSetupValueType runs only once the lifecycle is
        // resumed, after the panel exists.
        viewLifecycleOwner.lifecycleScope.launch {
            initColorPicker()
            whenResumed {
                moduleSetupValueType()
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}

    /**
     * Notified when the changes made in this fragment are applied.
     */
    interface ApplyChangesListener {

        fun onChangesApplied()
    }

    companion object {

        const val TAG = "FillFragment"

        private const val ARG_BORDER_SIZE = "ARG_BORDER_SIZE"
        private const val ARG_BORDER_WITH_ALPHA = "ARG_BORDER_WITH_ALPHA"
        private const val ARG_COLOR = "ARG_COLOR"
        private const val ARG_COLOR_ALPHA = "ARG_COLOR_ALPHA"
        private const val ARG_GRADIENT_ALPHA = "ARG_GRADIENT_ALPHA"
        private const val ARG_GRADIENT_ID = "ARG_GRADIENT_ID"
        private const val ARG_IS_FILL_COLOR_LAYER = "ARG_IS_FILL_COLOR_LAYER"
        private const val ARG_ORIGINAL_ID = "ARG_ORIGINAL_ID"
        private const val ARG_RECOMMENDED_COLORS = "ARG_RECOMMENDED_COLORS"
        private const val ARG_SHADOW_SIZE = "ARG_SHADOW_SIZE"
        private const val ARG_SHADOW_X = "ARG_SHADOW_X"
        private const val ARG_SHADOW_Y = "ARG_SHADOW_Y"
        private const val ARG_SHAPE_TYPE_ORDINAL = "ARG_SHAPE_TYPE_ORDINAL"
        private const val ARG_SHOW_TRANSPARENT_COLOR = "ARG_SHOW_TRANSPARENT_COLOR"
        private const val ARG_SIMPLE_BG_PATH = "ARG_SIMPLE_BG_PATH"
        private const val ARG_SIMPLE_STYLE = "ARG_SIMPLE_STYLE"
        private const val ARG_TEXTURE_ID = "ARG_TEXTURE_ID"
        private const val ARG_TEXTURE_SHADER_SCALE_PROGRESS = "ARG_TEXTURE_SHADER_SCALE_PROGRESS"
        private const val ARG_URI = "ARG_URI"
        private const val ARG_VALUE_TYPE_ORDINAL = "ARG_VALUE_TYPE_ORDINAL"

        /**
         * Ratio between border seek bar progress and border size, used in both directions.
         */
        private const val BORDER_SCALE_FACTOR = 5

        /**
         * Creates a new instance of [FillFragment] for editing a shadow with the given values.
         */
        @JvmStatic
        fun newInstance(
            shadowColor: Int,
            shadowAlpha: Int,
            shadowSize: Int,
            shadowX: Float,
            shadowY: Float
        ): FillFragment {
            // No texture or gradient keys are set, so both fall back to -1 in initState.
            return FillFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_VALUE_TYPE_ORDINAL, ValueType.SHADOW.ordinal)
                    putInt(ARG_COLOR, shadowColor)
                    putInt(ARG_COLOR_ALPHA, shadowAlpha)
                    putInt(ARG_SHADOW_SIZE, shadowSize)
                    putFloat(ARG_SHADOW_X, shadowX)
                    putFloat(ARG_SHADOW_Y, shadowY)
                    putInt(ARG_SHAPE_TYPE_ORDINAL, ShapeType.NONE.ordinal)
                    putBoolean("ARG_SHOW_AD_BANNER", true)
                }
            }
        }

        /**
         * Creates a new instance of [FillFragment] associated with [BackgroundComponent].
         */
        @JvmStatic
        fun newInstance(
            component: BackgroundComponent,
            valueType: ValueType,
            originalId: Int
        ): FillFragment {
            // Color and texture, gradient and path are all passed; initState then clears the color
            // when a texture, gradient or path is present. The component's single alpha is used
            // for both color and gradient alpha.
            return FillFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_VALUE_TYPE_ORDINAL, valueType.ordinal)
                    putInt(ARG_COLOR, component.fillColor)
                    putInt(ARG_COLOR_ALPHA, component.alpha)
                    putInt(ARG_TEXTURE_ID, component.textureId)
                    putInt(ARG_TEXTURE_SHADER_SCALE_PROGRESS, BackgroundComponent.scaleToProgress(component.matrixScale))
                    putBoolean("ARG_SHOW_AD_BANNER", true)
                    putString(ARG_SIMPLE_BG_PATH, component.path)
                    putInt(ARG_ORIGINAL_ID, originalId)
                    putBoolean(ARG_SHOW_TRANSPARENT_COLOR, true)
                    putInt(ARG_GRADIENT_ID, component.gradientId)
                    putInt(ARG_GRADIENT_ALPHA, component.alpha)
                }
            }
        }

        /**
         * Creates a new instance of [FillFragment] associated with [BaseTextComponent].
         */
        @JvmStatic
        fun newInstance(
            component: BaseTextComponent<*>,
            valueType: ValueType = ValueType.FILL,
            colors: IntArray = intArrayOf()
        ): FillFragment {
            return FillFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_VALUE_TYPE_ORDINAL, valueType.ordinal)
                    // Each mode stores only its own keys; the keys left out fall back to initState
                    // defaults, and texture and gradient are always set to none.
                    when (valueType) {
                        ValueType.TEXT_BORDER -> {
                            putInt(ARG_COLOR, component.textLength)
                            putInt(ARG_COLOR_ALPHA, component.fillAlpha)
                            putInt(ARG_BORDER_SIZE, BaseTextComponent.toSpacingUnits(component.startSize))
                            putInt(ARG_SHAPE_TYPE_ORDINAL, ShapeType.NONE.ordinal)
                        }
                        ValueType.BACKGROUND_COLOR -> {
                            putInt(ARG_COLOR, component.gravity)
                            putInt(ARG_COLOR_ALPHA, component.opacity)
                            putInt(ARG_SHAPE_TYPE_ORDINAL, component.shapeType.ordinal)
                        }
                        ValueType.SHADOW -> {
                            putInt(ARG_COLOR, component.shadowColor)
                            putInt(ARG_COLOR_ALPHA, component.shadowAlpha)
                            putInt(ARG_SHADOW_SIZE, component.shadowBlur.toInt())
                            putFloat(ARG_SHADOW_X, component.offsetX)
                            putFloat(ARG_SHADOW_Y, component.offsetY)
                            putInt(ARG_SHAPE_TYPE_ORDINAL, ShapeType.NONE.ordinal)
                        }
                        else -> {
                            putInt(ARG_COLOR, component.strokeWidth)
                            putInt(ARG_COLOR_ALPHA, component.bgAlpha)
                            putInt(ARG_SHAPE_TYPE_ORDINAL, ShapeType.NONE.ordinal)
                            putIntArray(ARG_RECOMMENDED_COLORS, colors)
                        }
                    }
                    putInt(ARG_TEXTURE_ID, -1)
                    putInt(ARG_GRADIENT_ID, -1)
                    putInt(ARG_GRADIENT_ALPHA, 255)
                    putBoolean("ARG_SHOW_AD_BANNER", true)
                }
            }
        }

        /**
         * Creates a new instance of [FillFragment] associated with [FillLayer].
         */
        @JvmStatic
        fun newInstance(
            layer: FillLayer,
            colors: IntArray = intArrayOf()
        ): FillFragment {
            return FillFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_VALUE_TYPE_ORDINAL, ValueType.FILL.ordinal)
                    // A layer with a color opens on its fill color. Otherwise a non-empty photo uri
                    // is passed.
                    if (layer.color != null) {
                        // When the layer has neither a color nor a uri, no color key is set and
                        // initState falls back to white.
                        putInt(ARG_COLOR, layer.fillColor())
                    } else if (layer.style.uri.isNotEmpty()) {
                        putString(ARG_URI, layer.style.uri)
                    }
                    putInt(ARG_COLOR_ALPHA, layer.fillAlpha)
                    putIntArray(ARG_RECOMMENDED_COLORS, colors)
                    putBoolean("ARG_SHOW_AD_BANNER", true)
                    // Layers that are not color fills open on the photo uri when layerIndex is 0
                    // and on the style index otherwise; color fill layers are marked and get no
                    // texture or gradient.
                    if (!layer.isColorFill) {
                        if (layer.layerIndex == 0) {
                            putString(ARG_URI, layer.style.uri)
                        } else {
                            putInt(ARG_SIMPLE_STYLE, layer.layerIndex)
                        }
                    } else {
                        putBoolean(ARG_IS_FILL_COLOR_LAYER, true)
                        putInt(ARG_TEXTURE_ID, -1)
                        putInt(ARG_GRADIENT_ID, -1)
                    }
                }
            }
        }

        /**
         * Creates a new instance of [FillFragment] for the shadow of a [PhotoLayer].
         */
        @JvmStatic
        fun newInstance(layer: PhotoLayer): FillFragment {
            // Opens in SHADOW mode with no texture or gradient keys, so both fall back to -1.
            return FillFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_VALUE_TYPE_ORDINAL, ValueType.SHADOW.ordinal)
                    putInt(ARG_COLOR, layer.glowRadius)
                    putInt(ARG_COLOR_ALPHA, layer.glowColor)
                    putInt(ARG_SHADOW_SIZE, layer.glowAlpha)
                    putFloat(ARG_SHADOW_X, layer.shadowRadius)
                    putFloat(ARG_SHADOW_Y, layer.shadowOffset)
                    putInt(ARG_SHAPE_TYPE_ORDINAL, ShapeType.NONE.ordinal)
                    putBoolean("ARG_SHOW_AD_BANNER", true)
                }
            }
        }

        /**
         * Creates a new instance of [FillFragment] associated with [ShapeComponent].
         */
        @JvmStatic
        fun newInstance(
            component: ShapeComponent,
            valueType: ValueType,
            colors: IntArray
        ): FillFragment {
            return FillFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_VALUE_TYPE_ORDINAL, valueType.ordinal)
                    when (valueType) {
                        // Border mode turns on withBorderAlpha, so alpha is edited through
                        // scroll_bar_1 and the bottom bar has no seek bar.
                        ValueType.BORDER -> {
                            putInt(ARG_COLOR, component.strokeColor)
                            putInt(ARG_COLOR_ALPHA, component.strokeAlpha)
                            putBoolean(ARG_BORDER_WITH_ALPHA, true)
                            putInt(ARG_BORDER_SIZE, component.strokeWidth.toInt())
                            putInt(ARG_SHAPE_TYPE_ORDINAL, ShapeType.NONE.ordinal)
                        }
                        else -> {
                            putInt(ARG_COLOR, component.fillColor)
                            putInt(ARG_COLOR_ALPHA, component.fillAlpha)
                            putInt(ARG_SHAPE_TYPE_ORDINAL, ShapeType.NONE.ordinal)
                            putIntArray(ARG_RECOMMENDED_COLORS, colors)
                        }
                    }
                    putInt(ARG_TEXTURE_ID, -1)
                    putInt(ARG_GRADIENT_ID, -1)
                    putInt(ARG_GRADIENT_ALPHA, 255)
                    putBoolean("ARG_SHOW_AD_BANNER", true)
                }
            }
        }

        /**
         * Creates a new instance of [FillFragment] associated with [TextListComponent].
         */
        @JvmStatic
        fun newInstance(
            component: TextListComponent,
            valueType: ValueType,
            colors: IntArray
        ): FillFragment {
            return FillFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_VALUE_TYPE_ORDINAL, valueType.ordinal)
                    when (valueType) {
                        ValueType.TEXT_BORDER -> {
                            putInt(ARG_COLOR, component.getFirstHighlightColor())
                            // Text border mode always opens with full alpha, 255.
                            putInt(ARG_COLOR_ALPHA, 255)
                            putInt(ARG_BORDER_SIZE, BaseTextComponent.toSpacingUnits(component.getFirstOutline()))
                            putInt(ARG_SHAPE_TYPE_ORDINAL, ShapeType.NONE.ordinal)
                        }
                        else -> {
                            putInt(ARG_COLOR, component.getFirstColor())
                            putInt(ARG_COLOR_ALPHA, component.getFirstAlpha())
                            putInt(ARG_SHAPE_TYPE_ORDINAL, ShapeType.NONE.ordinal)
                            putIntArray(ARG_RECOMMENDED_COLORS, colors)
                        }
                    }
                    putInt(ARG_TEXTURE_ID, -1)
                    putInt(ARG_GRADIENT_ID, -1)
                    putInt(ARG_GRADIENT_ALPHA, 255)
                    putBoolean("ARG_SHOW_AD_BANNER", true)
                }
            }
        }

        /**
         * Creates a new instance of [FillFragment] associated with [LayerTouchController].
         */
        @JvmStatic
        fun newInstance(
            component: LayerTouchController,
            valueType: ValueType,
            colors: IntArray
        ): FillFragment {
            return FillFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_VALUE_TYPE_ORDINAL, valueType.ordinal)
                    putIntArray(ARG_RECOMMENDED_COLORS, colors)
                    putBoolean("ARG_SHOW_AD_BANNER", true)

                    // Only ELEMENT_FILL passes a texture id; in GLOW and BORDER modes no shape
                    // ordinal is stored, so initState uses the first ShapeType constant, and the
                    // other modes set no color keys at all.
                    when (valueType) {
                        ValueType.ELEMENT_FILL -> {
                            putInt(ARG_COLOR, component.cornerRadius)
                            putInt(ARG_COLOR_ALPHA, component.alpha)
                            putInt(ARG_TEXTURE_ID, component.textureId)
                        }
                        ValueType.GLOW -> {
                            putInt(ARG_COLOR, component.tint)
                            putInt(ARG_COLOR_ALPHA, component.opacity)
                        }
                        ValueType.SHADOW -> {
                            putInt(ARG_COLOR, component.shadowColor)
                            putInt(ARG_COLOR_ALPHA, component.shadowAlpha)
                            putFloat(ARG_SHADOW_X, component.shadowOffsetX)
                            putFloat(ARG_SHADOW_Y, component.shadowOffsetY)
                            putInt(ARG_SHADOW_SIZE, component.shadowSize)
                            putInt(ARG_SHAPE_TYPE_ORDINAL, ShapeType.NONE.ordinal)
                        }
                        ValueType.BORDER -> {
                            putInt(ARG_COLOR, component.strokeWidth)
                            putInt(ARG_BORDER_SIZE, component.shadowWidth)
                        }
                        else -> {}
                    }
                }
            }
        }

    }

}
