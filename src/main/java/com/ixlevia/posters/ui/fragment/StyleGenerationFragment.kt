/*
 * Builds a screen where the user starts poster style generation from photos passed in as arguments
 * and sees the results in a two-column grid. The generate button locks itself, the adapter shows
 * placeholders, and a single task is launched with the photos and one of two built-in background
 * prompts. Task callbacks fill the first placeholder with the finished pack, or clear it on
 * failure, always on the main thread. Once the adapter reports only placeholders, the button is
 * unlocked and relabelled for regeneration. Tapping a finished style opens its preview dialog.
 */
package com.ixlevia.posters.ui.fragment

import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager

import app.binding.FragmentStyleGenerationBinding
import app.context.StudioLib
import app.ui.adapters.GeneratedStyleAdapter

import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.posters.R
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.generation.Task
import com.ixlevia.posters.generation.TaskLauncher
import com.ixlevia.posters.generation.Text2Image
import com.ixlevia.posters.utils.GridSpacingDecoration
import com.ixlevia.posters.utils.SpacedDividerDecoration

import kotlin.random.Random

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import viewutil.getScreenSize

class StyleGenerationFragment : Fragment(), GeneratedStyleAdapter.StyleSelectListener {
  private var _binding : FragmentStyleGenerationBinding? = null
  /**
   * Valid only between onCreateView and onDestroyView; reading it outside that window throws.
   */
  private val binding get() = _binding!!

  companion object {
    const val TAG = "StyleGenerationFragment"
    private const val PHOTOS_ARGUMENTS = "PHOTOS_ARGUMENTS"
    private const val TEXTS_ARGUMENTS = "TEXTS_ARGUMENTS"
    private const val DESC_ARGUMENTS = "DESC_ARGUMENTS"

    private const val GENERATED_STYLES_AMOUNT = 1

    /**
     * Copies both lists into ArrayLists because Bundle only stores that concrete type.
     */
    fun newInstance(photos: List<Uri>, texts: List<String>, description: String): StyleGenerationFragment {
      val args = Bundle().apply {
        @Suppress("DEPRECATION")
        getParcelableArrayList<Parcelable>("")

        val photoList = ArrayList<Uri>()
        photoList.addAll(photos)
        putParcelableArrayList(PHOTOS_ARGUMENTS, photoList)

        val textList = ArrayList<String>()
        textList.addAll(texts)
        putStringArrayList(TEXTS_ARGUMENTS, textList)

        putString(DESC_ARGUMENTS, description)
      }
      return StyleGenerationFragment().apply {
        arguments = args
      }
    }
  }

  lateinit var adapter: GeneratedStyleAdapter

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    _binding = FragmentStyleGenerationBinding.inflate(inflater, container, false)
    return binding.root
  }

  override fun onDestroyView() {
    super.onDestroyView()
    _binding = null
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    val size = requireContext().getScreenSize()
    // Sizes each grid cell by subtracting three gaps (two edges plus the middle) from the first
    // screen dimension and halving. For example, 1080 and a 24 px gap give (1080 - 72) / 2 = 504.
    val mainSpaceSize = (size.first - 3 * resources.getDimensionPixelSize(R.dimen.generated_styles_space_size)) / 2
    adapter = GeneratedStyleAdapter(GENERATED_STYLES_AMOUNT, mainSpaceSize, this)

    binding.stylesList.layoutManager = GridLayoutManager(requireContext(), 2)
    binding.stylesList.adapter = adapter
    binding.stylesList.addItemDecoration(
      GridSpacingDecoration(
        2, resources.getDimensionPixelSize(R.dimen.generated_styles_space_size), true
      )
    )
    // Uses half the grid gap for the divider spacing, so a 24 px gap gives 12 px.
    binding.stylesList.addItemDecoration(
      SpacedDividerDecoration(
        requireContext(), resources.getDimensionPixelSize(R.dimen.generated_styles_space_size) / 2, R.drawable.line_divider
      )
    )

    binding.generateButton.setOnClickListener {
      // Locks and dims the button so a second task cannot start. Only activateRegenerateButton,
      // called from the task callbacks, unlocks it.
      it.isEnabled = false
      it.alpha = 0.6f

      // Arguments are read on each click. A missing list becomes empty and a missing description
      // becomes an empty string.
      val photos = requireArguments().getParcelableArrayList<Uri>(PHOTOS_ARGUMENTS)?.toList() ?: emptyList()
      val defaultTexts = requireArguments().getStringArrayList(TEXTS_ARGUMENTS)?.toList() ?: emptyList()
      val desc = requireArguments().getString(DESC_ARGUMENTS).orEmpty()
      generateStyles(photos, defaultTexts, desc)
    }
  }

  private fun generateStyles(photosUri: List<Uri>, texts: List<String>, description: String) {
    // Placeholders go in before the task starts, so the callbacks always have one to replace.
    adapter.addPlaceholders()
    binding.stylesList.layoutManager?.scrollToPosition(0)

    val photos: ArrayList<PhotoPath> = ArrayList()
    // Each Uri is stored by its string form, with null as the first argument.
    photosUri.forEach { photos.add(PhotoPath.of(null, it.toString())) }

    val defaultPrompts = listOf(
      "Christmas background",
      "Bright abstract background for a birthday or festive celebration, soft pastel colors, blurred dreamy bokeh effect, cheerful and light atmosphere",
    )

    // The list has exactly two entries, so first and last cover both choices with equal odds.
    val prompt = if (Random.nextBoolean()) defaultPrompts.first() else defaultPrompts.last()
    val config = TaskLauncher.TextGenConfig(prompt, Text2Image.Model.FLUX, Text2Image.Format.PORTRAIT)
    val params = TaskLauncher.TaskParamsBuilder.newBuilder().setTexts(emptyList()).setPhotos(photos)
      .setTextGenConfig(config)

    val viewScope = viewLifecycleOwner.lifecycleScope
    TaskLauncher.launchSingleTask(params, object : Task.StyleTaskListener{
      override fun onStyleCreated(styleId: Int) {
        println("::::task started: $styleId")
      }

      override fun onStyleCompleted(styleId: Int) {
        println("::::task finished: $styleId")
        // The adapter is always updated on the main thread. Because the view's lifecycleScope is
        // used, updates arriving after the view is destroyed are dropped.
        viewScope.launch(Dispatchers.Main) {
          // A pack that is not an AppPackage is passed on as null, like a failure.
          adapter.updateFirstPlaceholder(StudioLib.getPacksStore().getPack(styleId) as? AppPackage)
          if (adapter.isPlaceholderOnly()) activateRegenerateButton()
        }
      }

      override fun onStyleFailed(styleId: Int, exception: Exception) {
        println("::::task error: $styleId error: $exception")
        viewScope.launch(Dispatchers.Main) {
          adapter.updateFirstPlaceholder(null)
          // The exception message is shown as is and may be null.
          Toast.makeText(requireContext(), exception.message, Toast.LENGTH_LONG).show()
          if (adapter.isPlaceholderOnly()) activateRegenerateButton()
        }
      }
    })
  }

  fun activateRegenerateButton() {
    binding.generateButton.isEnabled = true
    binding.generateButton.alpha = 1f
    binding.generateButton.text = "Regenerate"
  }

  override fun styleSelected(style: AppPackage?) {
    // Null entries are ignored; only a real style opens the preview keyed by its packId.
    if (style != null) {
      val dialog = StylePreviewDialogFragment.newInstance(style.packId)
      dialog.show(parentFragmentManager, StylePreviewDialogFragment.TAG)
    }
  }
}
