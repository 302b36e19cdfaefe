/*
 * Lets the user gather up to four photo Uris, from a picker or the camera, into a horizontal list
 * and hands them out through getPhotosList. Both result handlers are built along with the
 * fragment. Each feeds its results into the adapter and then refreshes the add buttons, so they
 * lock once the list is full. The adapter and view binding exist only between onViewCreated and
 * onDestroyView, and the callbacks and getPhotosList depend on that window.
 */
package com.ixlevia.posters.ui.fragment

import app.ui.adapters.SelectedPhotosAdapter
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixlevia.photostudio.utils.activity_result_api.PickPictureHandler
import com.ixlevia.photostudio.utils.activity_result_api.TakePhotoHandler
import app.binding.AddPhotoGenerationBinding

class AddPhotoGenerationFragment : Fragment() {

    private val pickPicture: PickPictureHandler = PickPictureHandler(this, 102) {
        // An empty result is ignored, so a pick that returns nothing leaves the list and the
        // button state alone.
        if (it.isNotEmpty()) {
            adapter.addPhotos(it)
            notifyButtonsEnable()
        }
    }

    private val takePhoto: TakePhotoHandler = TakePhotoHandler(this, 100) {
        adapter.addPhotos(listOf(it))
        notifyButtonsEnable()
    }

    private var _binding: AddPhotoGenerationBinding? = null

    private val binding: AddPhotoGenerationBinding
        get() {
            // Throws if read before onCreateView or after onDestroyView clears the backing field.
            return _binding!!
        }

    private lateinit var adapter: SelectedPhotosAdapter

    private val maxItemsCount = 4

    // Dims and disables the add buttons once the photo limit is reached
    private fun notifyButtonsEnable() {
        // With 3 photos both buttons stay enabled at full alpha; at 4 both are disabled and drawn
        // at 0.6.
        val isEnabled = adapter.itemCount < maxItemsCount
        binding.apply {
            val alpha = if (isEnabled) 1.0f else 0.6f
            browsePhotoButton.isEnabled = isEnabled
            cameraButton.isEnabled = isEnabled
            browsePhotoButton.alpha = alpha
            cameraButton.alpha = alpha
        }
    }

    private fun setListeners() {
        binding.browsePhotoButton.setOnClickListener { pickPicture.pickWithoutPermissionCheck() }
        binding.cameraButton.setOnClickListener { takePhoto.requestTakePhoto() }
    }

    /**
     * Drops null entries the adapter may hold, so callers get only real Uris.
     */
    fun getPhotosList(): List<Uri> = adapter.photos.filterNotNull()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = AddPhotoGenerationBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setListeners()
        // Built with the same limit that notifyButtonsEnable checks against.
        adapter = SelectedPhotosAdapter(maxItemsCount)
        binding.photosList.layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        binding.photosList.adapter = adapter
    }

    companion object {
        const val TAG = "AddPhotoGenerationFragment"
    }

}
