/*
 * Shows the option toolbar for one selected layer and forwards taps on its option views to the
 * host, which must implement ViewProgressListener to receive them. The factory stores the layer id
 * and two flags (raster, composite) in the arguments, and onCreate reads them back. updateUI later
 * recomputes the same flags from a LayerTouchController, so the fragment can follow a new layer
 * without being recreated. Together the flags decide whether the colour group and the element
 * photo are visible. updateUI and onSaveInstanceState use lateinit views, so they expect
 * onCreateView to have run first.
 */
package com.ixlevia.posters.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.view.children
import androidx.fragment.app.Fragment
import app.ui.callbacks.SizeListener
import app.ui.callbacks.ViewProgressListener
import com.ixlevia.photostudio.visual.components.ImageTextView
import com.ixlevia.posters.R
import app.texture.control.LayerTouchController
import viewutil.getScreenSize

class ElementOptionsFragment : Fragment(), View.OnClickListener {
  private var onScreenSizeChangeListener: SizeListener? = null

  private var listener: ViewProgressListener? = null
  private var elementId = 0
  private var isImage = false
  private var isComposite = false
  private var group: Group? = null
  private lateinit var elementPhoto: ImageTextView
  private lateinit var rootConstraint: ConstraintLayout
  private lateinit var scrollView: HorizontalScrollView

  /**
   * Colour options apply only to layers that are neither raster nor composite; a raster layer, for
   * example, gives false and hides the group.
   */
  private fun canShowGroupWithColorOption(): Boolean = !isImage && !isComposite

  override fun onAttach(context: Context) {
    super.onAttach(context)

    // Each listener is kept only when the host context implements that interface; otherwise taps
    // and size reports are silently dropped by the safe calls.
    if (context is ViewProgressListener) {
      listener = context
    }

    if (context is SizeListener) {
      onScreenSizeChangeListener = context
    }
  }

  override fun onClick(v: View) {
    listener?.onViewClick(v)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Without arguments the defaults stay at 0 and false, so both the colour group and the element
    // photo are shown.
    arguments?.let {
      elementId = it.getInt(ELEMENT_ID)
      isImage = it.getBoolean(IS_PNG)
      isComposite = it.getBoolean(IS_COMPOSITE)
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    val view = inflater.inflate(R.layout.fragment_element_options, container, false)
    group = view.findViewById(R.id.group)
    elementPhoto = view.findViewById(R.id.element_photo)
    rootConstraint = view.findViewById(R.id.rootConstraint)
    scrollView = view.findViewById(R.id.scrollView)

    val viewIds = arrayOf(
      R.id.element_color,
      R.id.flip_horizontal,
      R.id.flip_vertical,
      R.id.border,
      R.id.glow,
      R.id.rotate,
      R.id.align_horizontal,
      R.id.align_vertical,
      R.id.element_shadow,
      R.id.shift_menu
    )

    // Every listed id must exist in the inflated layout, because the looked-up view is used
    // without a null check.
    viewIds.forEach { viewId ->
      view.findViewById<View>(viewId).setOnClickListener(this)
    }

    elementPhoto.setOnClickListener(this)

    // Update group visibility based on layer type
    group?.visibility = if (canShowGroupWithColorOption()) View.VISIBLE else View.GONE

    // Hide glow option
    val glow: View = view.findViewById(R.id.glow)
    // Glow still received a click listener above, but hiding it here means it can never be tapped.
    glow.visibility = View.GONE

    // Update element photo visibility
    elementPhoto.visibility = if (isImage) View.GONE else View.VISIBLE

    return view
  }

  override fun onDetach() {
    super.onDetach()
    listener = null
    onScreenSizeChangeListener = null
  }

  override fun onSaveInstanceState(outState: Bundle) {
    // These offsets are read back in onViewCreated under the same keys.
    outState.putInt(SCROLL_X, scrollView.scrollX)
    outState.putInt(SCROLL_Y, scrollView.scrollY)
    super.onSaveInstanceState(outState)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    onScreenSizeChangeListener?.let {
      it.onSizeChanged(resources.getDimensionPixelSize(R.dimen.animation_fragment_height))
    }

    updateToolbar()

    // Scroll is restored only on recreation from saved state; a missing key falls back to 0.
    savedInstanceState?.let {
      scrollView.scrollTo(
        it.getInt(SCROLL_X, 0),
        it.getInt(SCROLL_Y, 0)
      )
    }
  }


  private fun updateToolbar() {
    val context = requireContext()
    val size = context.getScreenSize()
    val width = size.first
    // Each LinearLayout child in the root gets a width of one 4.5th of the screen width, so about
    // four and a half buttons fit across. For example, a 1080 px wide screen gives 240 px buttons.
    // The first TextView inside each one is also marked as selected.
    val buttonWidth = width / 4.5

    for (child in rootConstraint.children) {
      if (child is LinearLayout) {
        child.layoutParams.width = buttonWidth.toInt()
        val text: View? = child.children.firstOrNull { it is TextView }
        text?.isSelected = true
      }
    }
  }

  /**
   * Resets the id and both flags for a new layer, then reapplies the same visibility rules as
   * onCreateView and resizes the toolbar.
   */
  fun updateUI(component: LayerTouchController) {
    elementId = component.templateId

    isImage = component.isRaster()
    // A null picture or a single-colour one means the layer is not a composite.
    isComposite = component.layerData.picture?.isSingleColor() == false
    // Update group visibility based on layer type

    group?.visibility = if (canShowGroupWithColorOption()) View.VISIBLE else View.GONE

    // Update element photo visibility
    elementPhoto.visibility = if (isImage) View.GONE else View.VISIBLE

    updateToolbar()
  }

  companion object {
    const val TAG = "StickerOptionsFragment"

    private const val ELEMENT_ID = "ELEMENT_ID"
    private const val IS_PNG = "IS_PNG"
    private const val IS_COMPOSITE = "IS_COMPOSITE"
    private const val SCROLL_X = "SCROLL_X"
    private const val SCROLL_Y = "SCROLL_Y"

    @JvmStatic
    fun newInstance(
      elementId: LayerTouchController,
    ) = create(elementId)

    /**
     * Derives the flags exactly as updateUI does, so a freshly created fragment and an updated one
     * agree.
     */
    fun create(component: LayerTouchController) = ElementOptionsFragment().apply {
      arguments =
        Bundle().apply {
          putInt(ELEMENT_ID, component.templateId)
          // Counts as an image when the layer is raster, as in updateUI.
          putBoolean(IS_PNG, component.isRaster())
          putBoolean(
            IS_COMPOSITE,
            component.layerData.picture?.isSingleColor() == false
          )

        }
    }
  }
}
