/*
 * Shows a row of photo-edit buttons (rotate, horizontal and vertical align, shadow, shift menu).
 * Every click is forwarded unchanged to the hosting context if it implements ViewProgressListener.
 * When the view is created, it reports a fixed panel height to a SizeListener host and marks the
 * first label of each button group as selected.
 */
package com.ixlevia.posters.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.fragment.app.Fragment
import app.ui.callbacks.SizeListener
import app.ui.callbacks.ViewProgressListener
import com.ixlevia.posters.R

class FreePhotoOptionsFragment : Fragment(), View.OnClickListener {

  private var listener: ViewProgressListener? = null
  private var onScreenSizeChangeListener: SizeListener? = null

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // Each listener is set only if the host context implements that interface, so a host may
    // support either one, both or neither.
    if (context is ViewProgressListener) {
      listener = context
    }
    if (context is SizeListener) {
      onScreenSizeChangeListener = context
    }
  }

  /**
   * The host receives the clicked view itself and must tell the buttons apart by its id.
   */
  override fun onClick(v: View) {
    listener?.onViewClick(v)
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    val view = inflater.inflate(R.layout.fragment_free_photo_options, container, false)
    view.findViewById<View>(R.id.rotate).setOnClickListener(this)
    view.findViewById<View>(R.id.align_horizontal).setOnClickListener(this)
    view.findViewById<View>(R.id.align_vertical).setOnClickListener(this)
    view.findViewById<View>(R.id.photo_shadow).setOnClickListener(this)
    view.findViewById<View>(R.id.shift_menu).setOnClickListener(this)

    return view
  }

  override fun onDetach() {
    super.onDetach()
    // The references are cleared so the detached fragment no longer holds the host context.
    listener = null
    onScreenSizeChangeListener = null
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // The height reported is the animation panel dimension, converted to whole pixels.
    onScreenSizeChangeListener?.onSizeChanged(
      resources.getDimensionPixelSize(R.dimen.animation_fragment_height)
    )
    (view as ConstraintLayout).children.forEach {
      val buttonContainer = it as? LinearLayout
      if (buttonContainer != null) {
        // Only the first TextView in each group is selected; if a group has none, it is left as it
        // is.
        buttonContainer.children.find { it is TextView }?.isSelected = true
      }
    }
  }

  companion object {
    const val TAG = "FreePhotoOptionsFragment"
  }

}
