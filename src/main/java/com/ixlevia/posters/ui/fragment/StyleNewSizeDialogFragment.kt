/*
 * Previews a style resized to new save parameters and lets the user accept or reject the result.
 * Two mutually exclusive toggles choose between centered and whole-style resizing. Each choice
 * deep-copies the original style, resizes it on a background thread behind a progress dialog, and
 * shows a preview bitmap. Confirming passes the resized pages and parameters to the host activity,
 * if it implements SizeDialogListener.
 */
package com.ixlevia.posters.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import app.binding.FragmentStyleNewSizeDialogBinding

import com.ixlevia.photostudio.visual.components.ProgressDialogFragment
import com.ixlevia.posters.data.style.SaveParams
import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.data.style.StylePage
import com.ixlevia.posters.utils.StylePreviewGenerator
import com.ixlevia.posters.utils.style.transform.ResizeAlgorithm

class StyleNewSizeDialogFragment: DialogFragment() {
  @Suppress("ConstPropertyName")
  companion object {
    private const val NEW_SAVE_PARAMS = "NEW_SAVE_PARAMS"

    fun newInstance(saveParams: SaveParams, style: Style): StyleNewSizeDialogFragment {
      val args = Bundle().apply {
        putParcelable(NEW_SAVE_PARAMS, saveParams)
      }

      return StyleNewSizeDialogFragment().apply {
        // The style is held only in a field, not in the arguments, so a dialog the system
        // recreates has none and closes itself in onCreate.
        this.style = style
        arguments = args
      }
    }
  }

  private var _binding : FragmentStyleNewSizeDialogBinding? = null
  private val binding get() = _binding!!

  /**
   * Shown for every resize and dismissed when the preview is ready or the dialog stops.
   */
  private val progressDialogFragment: ProgressDialogFragment = ProgressDialogFragment()

  private lateinit var style: Style
  /**
   * Replaced on each initStyle call. useButton sends it only when it is not null.
   */
  private var newStyle: Style? = null

  private var listener: SizeDialogListener? = null

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // Without a listening host, both buttons simply dismiss the dialog.
    if (context is SizeDialogListener) {
      listener = context
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Recreated by the system (rotation, process restore), the dialog has no style: it closes
    // rather than preview a style it does not hold.
    if (!::style.isInitialized) dismissAllowingStateLoss()
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    _binding = FragmentStyleNewSizeDialogBinding.inflate(inflater, container, false)
    return binding.root
  }

  override fun onDestroyView() {
    super.onDestroyView()
    _binding = null
  }

  override fun onDetach() {
    super.onDetach()
    listener = null
  }

  override fun onStart() {
    super.onStart()
    dialog?.window?.setLayout(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    )
  }

  override fun onStop() {
    super.onStop()
    progressDialogFragment.dismiss()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Matches the CENTERED mode used for the first preview below.
    binding.centerType.isChecked = true
    setListeners()
    initStyle(ResizeAlgorithm.ResizeMode.CENTERED)
  }

  private fun setListeners() {
    // Each handler acts only when the other toggle is on. Turning the other one off then fires its
    // handler with false, which does nothing, so the handlers do not loop.
    binding.centerType.setOnCheckedChangeListener { _, isChecked ->
      if (isChecked && binding.widthType.isChecked) {
        binding.widthType.isChecked = false
        initStyle(ResizeAlgorithm.ResizeMode.CENTERED)
      }
    }

    binding.widthType.setOnCheckedChangeListener { _, isChecked ->
      if (isChecked && binding.centerType.isChecked) {
        binding.centerType.isChecked = false
        initStyle(ResizeAlgorithm.ResizeMode.WHOLE_STYLE)
      }
    }

    binding.changeButton.setOnClickListener {
      listener?.onCancelled()
      dismiss()
    }

    binding.useButton.setOnClickListener {
      newStyle?.let { style ->
        listener?.onSizeConfirmed(style.pages, style.saveParams!!)
      }
      dismiss()
    }
  }

  private fun initStyle(mode: ResizeAlgorithm.ResizeMode) {
    progressDialogFragment.show(this)

    Thread {
      // Copying keeps the original untouched, so each mode resizes from the original dimensions
      // rather than from the previous result.
      newStyle = style.deepCopy()
      val newSaveParams = requireArguments().getParcelable<SaveParams>(NEW_SAVE_PARAMS)
      // Missing save parameters are passed on as a 0 by 0 size.
      ResizeAlgorithm.resizeStyle(newStyle, newSaveParams?.width ?: 0, newSaveParams?.height ?: 0, mode)
      newStyle?.saveParams = newSaveParams

      val bitmap = StylePreviewGenerator.createPreviewBitmap(newStyle!!, 1000)

      // A dialog closed meanwhile has no activity or view left to show the preview in.
      activity?.runOnUiThread {
        progressDialogFragment.dismiss()
        _binding?.preview?.setImageBitmap(bitmap)
      }
    }.start()
  }

  interface SizeDialogListener {
    fun onSizeConfirmed(stylePages: List<StylePage>, saveParams: SaveParams)

    fun onCancelled()
  }
}
