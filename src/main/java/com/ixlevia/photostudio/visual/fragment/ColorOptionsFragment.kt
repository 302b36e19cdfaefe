/*
 * A color-choosing screen that shows a palette and a full color picker, optionally with a value
 * scroll bar, and signals Apply through a fragment result. Palette, picker and preview callbacks
 * all feed one shared set of fields: color is the live choice, prevColor is the color restored on
 * cancel, and scrollBarProgress is the bar value. The palette controller is created on first
 * access, which must come after the view exists. The bottom bar is rebuilt whenever the mode
 * changes between normal and preview. Back, Apply and the cross button all check the open picker
 * first, then the preview, and only then close.
 */
package com.ixlevia.photostudio.visual.fragment

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import app.context.StudioLib
import app.listeners.ColorActionHandler
import app.listeners.ColorEditListener
import app.listeners.ColorSelectionListener
import app.listeners.CustomScrollBarListener
import app.listeners.ScrollBarTrackingListener
import app.listeners.ScrollBarValueListener
import app.listener.SizeListener
import app.ui.callbacks.ActionListener
import app.ui.callbacks.ResetListener
import app.ui.callbacks.ToggleVisibilityListener
import app.ui.callbacks.ValueListener
import app.ui.callbacks.VisibilityListener
import com.ixlevia.posters.R
import com.ixlevia.photostudio.lazyNone
import com.ixlevia.photostudio.visual.components.BottomBar
import com.ixlevia.photostudio.visual.components.ColorPicker
import com.ixlevia.photostudio.visual.components.ColorPickerLayout
import com.ixlevia.photostudio.visual.components.PaletteView
import com.ixlevia.photostudio.visual.components.CustomScrollBar
import com.ixlevia.photostudio.visual.components.CustomScrollBarGroup
import com.ixlevia.photostudio.visual.components.PaletteController

class ColorOptionsFragment : Fragment(R.layout.fragment_color_options), ColorActionHandler, ColorEditListener,
    ColorSelectionListener, ScrollBarValueListener, View.OnClickListener, ColorPicker.ColorPickerListener,
    PaletteView.Listener, CustomScrollBarListener {

  companion object {
    /**
     * ARG_COLOR and ARG_SCROLL_BAR_PROGRESS serve both as argument keys and as saved-state keys,
     * so onCreate reads the same names from either bundle.
     */
    private const val ARG_COLOR = "ARG_COLOR"
    private const val ARG_SCROLL_BAR_PROGRESS = "ARG_PROGRESS"
    private const val ARG_ADD_BACK_CALLBACK = "ARG_ADD_BACK_CALLBACK"
    private const val ARG_SHOW_SCROLL_BAR = "ARG_SHOW_SCROLL_BAR"
    private const val ARG_OPERATION_TYPE = "ARG_OPERATION_TYPE"
    private const val ARG_SHOW_CROSS_BUTTON = "ARG_SHOW_CROSS_BUTTON"
  }

  /**
   * Receives every scroll bar change after scrollBarProgress is updated; onDetach clears it.
   */
  var onValueChangeListener: ScrollBarValueListener? = null
  /**
   * Read only in setupBottomBar during onViewCreated, so assigning it after the view is created
   * does not reach the current bottom bar.
   */
  var customScrollBarListener: ScrollBarTrackingListener? = null

  /**
   * Casting view to ViewGroup means the first access must happen once the view exists;
   * showColorPicker in onViewCreated makes that first access. The palette's last color is seeded
   * with the color held at that moment.
   */
  private val colorPickerComponent: PaletteController by lazyNone {
    PaletteController(activity, colorPickerParams, this, view as ViewGroup, false).apply {
      setColorViewListener(this@ColorOptionsFragment)
      colorPalette.setLastColor(this@ColorOptionsFragment.color)
    }
  }

  internal var bottomBar: BottomBar? = null

  /**
   * Looked up in the activity, not in this fragment's view; its isPreviewEnabled flag decides
   * whether preview mode is active.
   */
  private var colorPickerLayout: ColorPickerLayout? = null
  private var color: Int = 0
  /**
   * Restore point for cancel paths; live picker changes leave it untouched so cancel can revert to
   * it.
   */
  private var prevColor: Int = 0
  private var scrollBarProgress: Int = 0

  private var scrollBarContainer: CustomScrollBarGroup? = null

  /**
   * Saves the current color as the restore point before the default picker opens, and registers
   * this fragment so the palette's hide callbacks arrive here.
   */
  override fun onAddColor() {
    prevColor = color
    colorPickerComponent.setPaletteListener(this)
    colorPickerComponent.showDefault()
  }

  override fun onTouchApplyColor() {
    onApplyClick()
  }

  fun deselectCurrentItem() {
    colorPickerComponent.colorPalette.refreshAllPalettes()
  }

  /**
   * Returns true only in the closing branch; closing the picker or the preview returns false.
   */
  override fun onBackPressed(): Boolean {
    when {
      colorPickerComponent.isPickerVisible() -> {
        colorPickerComponent.hidePicker()
        fillBottomBar()
      }

      isColorPickerPreviewVisible() -> hideColorPickerPreview(false)
      else -> {
        val arg = arguments?.get(ARG_COLOR) as? Int ?: 0
        if (arg != color || arguments?.get(ARG_SCROLL_BAR_PROGRESS) as? Int ?: 0 != scrollBarProgress) {

        }
        // Pops only when ARG_ADD_BACK_CALLBACK is true, so otherwise this branch returns true
        // while the fragment stays.
        popBackStack()
        return true
      }
    }
    return false
  }

  override fun onClick(v: View) {
    when (v.id) {
      R.id.btn_apply -> onApplyClick()
      R.id.btn_add -> onAddColor()
      R.id.btn_extended_cross -> onCrossButtonClick()
      R.id.btn_color_picker -> showColorPickerPreview()
    }
  }

  /**
   * Only color changes here, so a later cancel can still restore prevColor.
   */
  override fun onColorPickerColorChanged(color: Int) {
    this.color = color
    colorPickerComponent.setPreviewColor(color)
  }

  /**
   * On confirm, the committed color is read from colorPickerLayout, which must have been found in
   * the activity. On cancel, the palette reselects prevColor and colorSelected resets the preview
   * to it.
   */
  override fun onColorPickerHide(isSelected: Boolean) {
    colorPickerComponent.setPaletteVisibility(true)
    if (isSelected) {
      prevColor = color
      colorPickerComponent.applyColor(colorPickerLayout!!.color)
      colorPickerComponent.clearSelection()
    } else {
      colorPickerComponent.colorPalette.setSelectedColor(prevColor)
      colorSelected(prevColor)
    }
  }

  /**
   * Saved state takes priority over arguments. With no arguments and no saved state, color is 0
   * and progress is 255. After recreation, the saved values are used even if the arguments differ.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (savedInstanceState != null) {
      color = savedInstanceState.getInt(ARG_COLOR)
      scrollBarProgress = savedInstanceState.getInt(ARG_SCROLL_BAR_PROGRESS)
    } else {
      color = arguments?.get(ARG_COLOR) as? Int ?: 0
      scrollBarProgress = arguments?.get(ARG_SCROLL_BAR_PROGRESS) as? Int ?: 255
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  override fun onDetach() {
    super.onDetach()
    onValueChangeListener = null
  }

  /**
   * Opens the picker preloaded with the palette entry's color and its position.
   */
  override fun onEditColor(oldColor: Int, position: Int) {
    colorPickerComponent.setPaletteListener(this)
    colorPickerComponent.showWithColors(oldColor, position)
  }

  /**
   * A direct selection also becomes the new restore point, because prevColor is set together with
   * color.
   */
  override fun colorSelected(color: Int) {
    this.color = color
    prevColor = color
    colorPickerComponent.setPreviewColor(color)
  }

  override fun onPaletteViewColorChanged(color: Int) {
    colorSelected(color)
  }

  /**
   * The listener is removed on every hide, so later palette events no longer reach this fragment
   * until onAddColor or onEditColor sets it again.
   */
  override fun onPaletteViewHide(isSelected: Boolean) {
    colorPickerComponent.setPaletteListener(null)
    if (isSelected) {
      prevColor = color
    } else {
      colorPickerComponent.colorPalette.setSelectedColor(prevColor)
      colorSelected(prevColor)
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putInt(ARG_COLOR, color)
    outState.putInt(ARG_SCROLL_BAR_PROGRESS, scrollBarProgress)
  }

  /**
   * Keeping the field in step matters because fillBottomBar rebuilds the bar from it and
   * onSaveInstanceState stores it.
   */
  override fun onValueChanged(scrollBar: CustomScrollBar) {
    scrollBarProgress = scrollBar.progress
    onValueChangeListener?.onValueChanged(scrollBar)
  }

  /**
   * setupBottomBar attaches the listeners before fillBottomBar adds the buttons, and
   * showColorPicker creates the controller that later calls depend on.
   */
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    colorPickerLayout = requireActivity().findViewById(R.id.color_picker_layout)
    bottomBar = view.findViewById(R.id.bottom_bar)

    setupBottomBar()
    showColorPicker(color)
    fillBottomBar()

    val addBackCallback = arguments?.get(ARG_ADD_BACK_CALLBACK) as? Boolean ?: false
    if (addBackCallback) {
      registerBackCallback()
    }
  }

  /**
   * Clears the bar first so repeated calls do not stack buttons. It then adds, in order, Add, the
   * picker button, an optional reset, either the scroll bar or a spacer, and Apply.
   */
  private fun fillBottomBar() {
    bottomBar?.apply {

      removeAllViews()

      addAddButton {
        onAddColor()
      }
      addColorPickerButton()

      if (arguments?.get(ARG_SHOW_CROSS_BUTTON) as? Boolean ?: false){
        addResetButton {
          onClickResetAndClose()
        }
      }

      if (arguments?.get(ARG_SHOW_SCROLL_BAR) as? Boolean ?: false) {
        val operationType = arguments?.get(ARG_OPERATION_TYPE) as? Int ?: 0
        // Replaces the stored group each time the bar is rebuilt, so setScrollBarProgress always
        // targets the newest bar. The operation type defaults to 0.
        scrollBarContainer = addScrollBar(operationType, 0, scrollBarProgress)
      } else {
        addEmptyLayout()
      }
      addApplyButton {
        onApplyClick()
      }
    }
  }

  private fun onClickResetAndClose() {
    popBackStack()
  }

  /**
   * Preview-mode bar holds only cross, spacer and Apply, so Add and the scroll bar are absent
   * while previewing.
   */
  private fun fillBottomBarColorPickerPreview() {
    bottomBar?.apply {

      removeAllViews()

      addCrossButton {
        onCrossButtonClick()
      }
      addEmptyLayout()
      addApplyButton {
        onApplyClick()
      }
    }
  }

  private fun setupBottomBar() {
    bottomBar?.apply {
      setOnClickListener(this@ColorOptionsFragment)
      setOnValueChangeListener(this@ColorOptionsFragment)
      setCustomScrollBarListener(this@ColorOptionsFragment.customScrollBarListener)
    }
  }

  /**
   * Does nothing unless ARG_ADD_BACK_CALLBACK is true, so Apply and reset then send their result
   * but leave the fragment in place.
   */
  private fun popBackStack(){
    val addBackCallback = arguments?.get(ARG_ADD_BACK_CALLBACK) as? Boolean ?: false
    if (addBackCallback) {
      parentFragmentManager.popBackStack()
    }
  }

  /**
   * Registered with the fragment as lifecycle owner, so the dispatcher calls it only while the
   * fragment is at least started and removes it when the fragment is destroyed.
   */
  private fun registerBackCallback() {
    requireActivity().onBackPressedDispatcher.addCallback(this) {
      this@ColorOptionsFragment.onBackPressed()
    }
  }

  /**
   * With the picker open, Apply commits the picker color and returns to the normal bar. In preview
   * it keeps the previewed color. Otherwise it posts an empty result under "APPLY_REQUEST_CODE"
   * and closes.
   */
  private fun onApplyClick() {
    when {
      colorPickerComponent.isPickerVisible() -> {
        colorPickerComponent.updateFromPicker()
        colorPickerComponent.clearSelection()
        fillBottomBar()
      }

      isColorPickerPreviewVisible() -> hideColorPickerPreview(true)
      else -> {
        val bundle = Bundle.EMPTY
        setFragmentResult("APPLY_REQUEST_CODE", bundle)
        popBackStack()
      }
    }
  }

  /**
   * In preview, the cross discards the previewed color in favor of prevColor; otherwise it behaves
   * like a plain close.
   */
  private fun onCrossButtonClick() {
    when {
      isColorPickerPreviewVisible() -> {
        hideColorPickerPreview(false)
        fillBottomBar()
      }

      else -> popBackStack()
    }
  }

  /**
   * Registers this fragment for palette color events, selects the given color, and shows the
   * palette scrolled back to the start.
   */
  private fun showColorPicker(selectedColor: Int) {

    colorPickerComponent.colorPalette.apply {
      addColorListener(this@ColorOptionsFragment)
      setSelectedColor(selectedColor)
    }
    colorPickerComponent.setPaletteVisibility(true)
    colorPickerComponent.resetScroll()

    notifyColorViewSizeChanged()
  }

  private fun isColorPickerPreviewVisible(): Boolean {
    return colorPickerLayout?.isPreviewEnabled ?: false
  }

  /**
   * Saves the restore point first, then routes the layout's picker events to this fragment and
   * swaps in the preview bar.
   */
  private fun showColorPickerPreview() {
    prevColor = color
    colorPickerComponent.showPalette()
    colorPickerLayout?.setListener(this)
    colorPickerLayout?.showHint()
    fillBottomBarColorPickerPreview()

    notifyColorViewSizeChanged()
  }

  /**
   * With isSelected false, colorSelected(prevColor) reverts both color and the preview. Clearing
   * isPreviewEnabled is what makes isColorPickerPreviewVisible return false afterwards.
   */
  private fun hideColorPickerPreview(isSelected: Boolean) {
    if (isSelected) {
      prevColor = color
    } else {
      colorSelected(prevColor)
    }
    colorPickerComponent.hidePalette()
    colorPickerLayout?.apply {
      isPreviewEnabled = false
    }
    fillBottomBar()

    notifyColorViewSizeChanged()
  }

  /**
   * Rebuilt on each read from resources, so it needs an attached fragment. In landscape the panel
   * is a fixed-width full-height strip pinned to the end. In portrait it is a full-width
   * fixed-height strip placed above bottom_bar.
   */
  private val colorPickerParams: ViewGroup.LayoutParams
    get() {
      val width: Int
      val height: Int

      if (StudioLib.isLandscape()) {
        width = resources.getDimensionPixelSize(R.dimen.color_picker_size)
        height = ViewGroup.LayoutParams.MATCH_PARENT
      } else {
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = resources.getDimensionPixelSize(R.dimen.color_picker_size)
      }

      return ConstraintLayout.LayoutParams(width, height).apply {
        if (StudioLib.isLandscape()) {
          endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
          topToTop = ConstraintLayout.LayoutParams.PARENT_ID
          bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        } else {
          bottomToTop = R.id.bottom_bar
          startToStart = ConstraintLayout.LayoutParams.PARENT_ID
          endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        }
      }
    }

  /**
   * Updates the field even when no bar exists yet, so the next fillBottomBar builds the bar at
   * this value.
   */
  fun setScrollBarProgress(scrollBarProgress: Int) {
    this.scrollBarProgress = scrollBarProgress
    scrollBarContainer?.setValueByIndex(scrollBarProgress)
  }

  var paletteVisibilityChangeListener: VisibilityListener?
    get() = null
    set(value) {}
  var onSelectItemListener: ValueListener?
    get() = null
    set(value) {}
  var onDiscardChangesListener: ResetListener?
    get() = null
    set(value) {}
  var onCrossButtonClickListener: ActionListener?
    get() = null
    set(value) {}
  var onViewSizeChangedCallback: SizeListener?
    get() = null
    set(value) {}
  var colorPickerPreviewVisibilityChangeListener: ToggleVisibilityListener?
    get() = null
    set(value) {}


  // Visible children are measured, but the size callback getter always yields null
  private fun notifyColorViewSizeChanged() {
    // Returns quietly if the layout id is not in this view.
    val view = requireView().findViewById<View>(R.id.color_options_layout) ?: return
    // Child sizes are valid only after a finished layout pass; otherwise the work waits for the
    // next layout change.
    if (view.isLaidOut && !view.isLayoutRequested) {
      (view as ViewGroup).children.filter(VisibleChildPredicate).forEach {
        if (StudioLib.isLandscape())
          it.measuredWidth
        else
          it.measuredHeight
      }
      onViewSizeChangedCallback
    } else {
      view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(
          v: View, left: Int, top: Int, right: Int, bottom: Int,
          oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
        ) {
          // Removing itself first makes the listener run for one layout pass per call.
          v.removeOnLayoutChangeListener(this)
          (v as ViewGroup).children.filter(VisibleChildPredicate).forEach {
            if (StudioLib.isLandscape())
              it.measuredWidth
            else
              it.measuredHeight
          }

          onViewSizeChangedCallback
        }
      })
    }
  }

}

/**
 * Keeps only children whose visibility is VISIBLE, so both INVISIBLE and GONE children are
 * skipped.
 */
private object VisibleChildPredicate : (View) -> Boolean {
  override fun invoke(child: View): Boolean {
    return child.visibility == View.VISIBLE
  }
}
