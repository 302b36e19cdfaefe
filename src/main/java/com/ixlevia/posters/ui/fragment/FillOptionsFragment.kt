/*
 * Shows the fill options toolbar and forwards taps on its three option views to the host's
 * ViewProgressListener. The factory stores two flags in the arguments. onViewCreated reads them
 * through requireArguments, which throws if the fragment was built without arguments. On view
 * creation the fragment reports a fixed height to the host's SizeListener. Both listeners are held
 * only between onAttach and onDetach.
 */
package com.ixlevia.posters.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.Fragment
import app.ui.callbacks.SizeListener
import app.ui.callbacks.ViewProgressListener
import com.ixlevia.posters.R

/**
 * A simple [Fragment] subclass.
 * Use the [FillOptionsFragment.create] factory method to
 * create an instance of this fragment.
 */
class FillOptionsFragment : Fragment(), View.OnClickListener {
  private var onScreenSizeChangeListener: SizeListener? = null

  private var listener: ViewProgressListener? = null

  /**
   * Each listener is kept only when the host context implements that interface.
   */
  override fun onAttach(context: Context) {
    super.onAttach(context)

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

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    val view = inflater.inflate(R.layout.fragment_fill_options, container, false)

    // Set click listeners for all option views
    view.findViewById<View>(R.id.fill_alpha).setOnClickListener(this)

    val selectFillPhoto = view.findViewById<View>(R.id.select_fill_photo)

    selectFillPhoto.setOnClickListener(this)

    view.findViewById<View>(R.id.style_ratio).setOnClickListener(this)

    return view
  }

  override fun onDetach() {
    super.onDetach()
    listener = null
    onScreenSizeChangeListener = null
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Reports the animation_fragment_height dimension in pixels, the same value
    // ElementOptionsFragment reports.
    onScreenSizeChangeListener?.let {
      it.onSizeChanged(
        resources.getDimensionPixelSize(R.dimen.animation_fragment_height),
      )
    }

    // Configure style ratio visibility
    val styleRatio = view.findViewById<View>(R.id.style_ratio)
    // style_ratio is shown only when SHOW_DIMENSION is true; a missing key counts as false.
    styleRatio.visibility = if (requireArguments().getBoolean(SHOW_DIMENSION, false)
      )
      View.VISIBLE
    else
      View.GONE

    // Configure fill photo title
    val selectFillPhotoTitle = view.findViewById<TextView>(R.id.select_fill_photo_title)
    // When ADD_VIDEO is true, the photo and video strings are joined with a slash; otherwise only
    // the photo string is used.
    val title = if (requireArguments().getBoolean(ADD_VIDEO, false)
      ) getString(R.string.photo) + "/" + getString(R.string.video) else getString(R.string.photo)
    selectFillPhotoTitle.text = title

    // Apply selected state to all option items
    val rootConstraint = view.findViewById<ViewGroup>(R.id.rootConstraint)
    // Only the selected state is set on the first TextView of each LinearLayout; unlike
    // ElementOptionsFragment, the widths are left unchanged.
    for (child in rootConstraint.children) {
      if (child is LinearLayout) {
        val textView: View? = child.children.firstOrNull { it is TextView }
        textView?.isSelected = true
      }
    }
  }

  companion object {
    const val TAG = "FillOptionsFragment"

    private const val ADD_VIDEO = "ADD_VIDEO"
    private const val SHOW_DIMENSION = "SHOW_DIMENSION"


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment FillOptionsFragment.
     */
    fun create(
      addVideo: Boolean,
      showDimension: Boolean,
    ): FillOptionsFragment {
      // These keys are read back in onViewCreated.
      val args = Bundle().apply {
            putBoolean(ADD_VIDEO, addVideo)
            putBoolean(SHOW_DIMENSION, showDimension)
        }


      val fragment = FillOptionsFragment()
      fragment.arguments = args
      return fragment
    }
  }
}
