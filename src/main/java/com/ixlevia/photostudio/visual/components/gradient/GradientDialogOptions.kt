/*
 * Shows a dialog of options for one stored gradient, whose id reaches it through the arguments set
 * by the companion show(). It draws a preview of that gradient, and its three buttons either just
 * close it, report action 3 to the parent through the fragment result, or, after a confirm dialog,
 * delete the gradient through the activity-scoped view model. Deletion runs in the background
 * while a non-cancelable progress dialog is shown; the next unhandled event on resultData is
 * forwarded as the fragment result, and then both dialogs are dismissed.
 */
package com.ixlevia.photostudio.visual.components.gradient

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResult
import com.ixlevia.posters.R
import ui.binding.ToolbarButtonsBinding as GradientOptionsDialogBinding
import com.ixlevia.photostudio.utils.GradientManager
import com.ixlevia.photostudio.utils.SimpleDialogHelper
import com.ixlevia.photostudio.utils.extensions.FilteredLiveData
import com.ixlevia.photostudio.visual.components.ProgressDialogFragment
import com.ixlevia.photostudio.visual.fragments.SimpleDialog
import app.context.StudioLib
import gradient.ColorPosition
import gradient.GradientUtils
import viewutil.viewBinding

class GradientDialogOptions : DialogFragment(R.layout.gradient_options_dialog) {
  private val binding by viewBinding(GradientOptionsDialogBinding::bind)
  /**
   * Scoped to the activity, so the same instance and its LiveData are shared with other dialogs
   * and outlive this one.
   */
  private val viewModel: GradientDialogsViewModel by activityViewModels()

  private fun setGradientPreview(
    imageView: ImageView,
    angle: Float,
    colors: Array<ColorPosition>
  ) {
    // The angle is widened to Double and the colors are spread as varargs.
    imageView.background = GradientUtils.createGradientDrawable(angle.toDouble(), *colors)
  }

  private fun setResult(action: Int, gradientId: Int) {
    // The parent reads the action and gradient id from this bundle under the request key.
    setFragmentResult("REQUEST_KEY_GRADIENT_DIALOG", bundleOf(
      "RESULT_KEY_GRADIENT_ACTION" to action,
      "RESULT_KEY_GRADIENT_ID" to gradientId
    ))
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    binding.toolbar.visibility = View.VISIBLE
    binding.toolbar.title = StudioLib.getContext().resources.getString(R.string.gradient_options_title)

    // requireArguments() throws if no arguments were set; show() always sets them.
    val gradientId = requireArguments().getInt(ARG_GRADIENT_ID)
    val gradient = GradientManager.getInstance().getTexture(gradientId).gradient
    binding.apply {
      val angle = gradient.defaultAngle
      val colors = gradient.colors
      setGradientPreview(imageView, angle.toFloat(), colors)
    }

    binding.button3.setOnClickListener {
      val context = requireActivity()
      SimpleDialogHelper.showConfirmDialog(context,
        object : SimpleDialog.ButtonsListener() {
          override fun onNegative() {
            progressDialog.show(this@GradientDialogOptions)

            viewModel.removeGradient(gradientId)
            // only events that have not been handled yet reach the observer
            FilteredLiveData(viewModel.resultData) { !it.isHandled }.observe(viewLifecycleOwner) { event ->
              event.consume()
              val result = event.peekContent()
              setResult(result.action, result.gradientId)
              progressDialog.dismiss()
              dismiss()
            }
          }
        }
      )
    }

    binding.button2.setOnClickListener {
      // Only reports action 3 with this gradient's id; no view-model work is started here.
      setResult(3, gradientId)
      dismiss()
    }

    binding.button1.setOnClickListener { dismiss() }
  }

  companion object {
    private const val ARG_GRADIENT_ID = "ARG_GRADIENT_ID"

    fun show(fragmentManager: FragmentManager, gradientId: Int) {
      val args = Bundle().apply {
        putInt(ARG_GRADIENT_ID, gradientId)
      }

      val dialog = GradientDialogOptions().apply {
        arguments = args
      }

      dialog.show(fragmentManager, GradientDialogOptions::class.simpleName)
    }
  }

  /**
   * Non-cancelable, so the user cannot dismiss it while the delete is still running.
   */
  internal val progressDialog = ProgressDialogFragment().apply { isCancelable = false }
}
