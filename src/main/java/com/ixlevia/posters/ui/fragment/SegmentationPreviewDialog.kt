/*
 * Runs background removal on the current layer photo through a remote service and shows the result
 * in a full-screen dialog for the user to accept. When the activity-scoped LayerPhotoViewModel's
 * photo path arrives, the original is drawn into the preview and, if no result exists yet,
 * applySegmentation starts. That job decodes the bitmap on IO, segments it, saves the output to
 * the cache directory, keeps its URI string in the fragment-scoped SegmentationViewModel and loads
 * it with Glide over the original. Because the URI string lives in the view model, a recreated
 * dialog reloads the saved result instead of segmenting again. The positive button hands that URI
 * back to LayerPhotoViewModel, or retries when there is no result.
 */
package com.ixlevia.posters.ui.fragment

import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentDialog
import androidx.activity.OnBackPressedCallback
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.net.toUri
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.BitmapUtils
import com.ixlevia.photostudio.utils.extensions.FilteredLiveData
import com.ixlevia.posters.R
import com.ixlevia.posters.utils.PresetKeyResolver
import com.ixlevia.posters.utils.ShareHelper
import com.ixlevia.posters.utils.segmentation.RemoteSegmentation
import com.ixlevia.posters.utils.segmentation.RemoteSegmentationUtils
import com.ixlevia.posters.viewmodel.LayerPhotoViewModel
import app.context.StudioLib as StudioCore
import java.io.IOException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.binding.SegmentationPreviewBinding

class SegmentationPreviewDialog : DialogFragment(R.layout.fragment_segmentation_preview) {
    /**
     * Non-null only between onCreateView and onDestroyView; the binding getter throws outside that
     * window.
     */
    private var _binding: SegmentationPreviewBinding? = null
        
    private val binding get() = _binding!!
    
    private val layerPhotoViewModel: LayerPhotoViewModel by activityViewModels()
    private val viewModel: SegmentationViewModel by viewModels()
    
    /**
     * Shown by onStartLoading and closed by onStopLoading, so each segmentation run opens and
     * closes it exactly once.
     */
    private val progressDialog = ProgressDialogWithAd()
    /**
     * Kept so that onDestroyView and dismiss can cancel a segmentation that is still running.
     */
    private var applySegmentationJob: Job? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Called in onCreate because the style must be set before the dialog is built.
        setStyle(STYLE_NO_TITLE, R.style.FragmentDialogThemeFullScreen)
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        
        _binding = SegmentationPreviewBinding.inflate(inflater, container, false)
        
        return binding.root
    }
    
    override fun onDestroyView() {
        // Cancels the job before _binding is cleared, so the coroutine does not reach the binding
        // after it becomes null.
        applySegmentationJob?.takeIf { it.isActive }?.cancel()
        
        _binding = null
        super.onDestroyView()
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        setListeners()
        observeViewModel()
        addOnBackPressedCallback()
        
        // Only after recreation with a stored result: the saved file is shown again, and the
        // observer skips applySegmentation because resultUriStr is no longer null.
        if (savedInstanceState != null && !viewModel.resultUriStr.isNullOrEmpty()) {
            loadUri(viewModel.resultUriStr!!.toUri())
        }
        
        // Clips the grid to the vertical span of the displayed result while keeping full width,
        // e.g. a rect with top 120.7 and bottom 900.2 gives Rect(0, 120, rootWidth, 900).
        binding.overlayPreview.setOnMatrixChangeListener { rectF ->
            binding.grid.clipBounds = Rect(
                0, rectF.top.toInt(), binding.root.width, rectF.bottom.toInt()
            )
        }
    }

    /**
     * Cancels the job on every dismissal path, including the button handlers and the back
     * callback.
     */
    override fun dismiss() {
        applySegmentationJob?.cancel()
        super.dismiss()
    }


    private fun addOnBackPressedCallback() {
        (dialog as? ComponentDialog)?.apply {
            // Tied to viewLifecycleOwner so it is removed with the view; the callback is enabled
            // from the start, so back always logs a cancel and then dismisses.
            onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    StudioCore.logEventMap("SegmentationResult", mapOf("action" to "cancel", "where" to "segmentation dialog"))
                    
                    this@SegmentationPreviewDialog.dismiss()
                }
            })
        }
    }
    
    /**
     * Controls stay disabled while the job runs. On success the button reads use_this_image; after
     * a save error it reverts to remove_background so the next click retries.
     */
    private fun applySegmentation(path: PhotoPath) {
        applySegmentationJob = viewLifecycleOwner.lifecycleScope.launch {
            onStartLoading()

            val bitmap = loadBitmap(path)
            // A failed decode ends loading and shows a plain error with no share option.
            if (bitmap == null) {
                onStopLoading()
                showSomeErrorDialog(R.string.error)
                return@launch
            }

            // onFailure shows the connection dialog for an IOException; any other non-null error
            // gets a generic error with a share button.
            RemoteSegmentation.startSegmentation(bitmap)
                .onSuccess { segmentedBitmap ->
                    try {
                        // A null layerUuid throws here and is caught below by the Throwable branch
                        // as a generic error.
                        val outputFileName = RemoteSegmentationUtils.segmentationFileName(layerPhotoViewModel.layerUuid!!)
                        val resultUri = RemoteSegmentationUtils.saveToCacheDir(requireContext(), segmentedBitmap, outputFileName)
                        
                        viewModel.resultUriStr = resultUri.toString()
                        loadUri(resultUri)
                        withContext(Dispatchers.Main) {
                            binding.positiveButton.setText(R.string.use_this_image)
                        }
                    } catch (ioException: IOException) {
                        withContext(Dispatchers.Main) {
                            binding.positiveButton.setText(R.string.remove_background)
                        }
                        showSomeErrorDialog(R.string.not_enough_space_to_save_error, ioException.toString())
                    } catch (throwable: Throwable) {
                        withContext(Dispatchers.Main) {
                            binding.positiveButton.setText(R.string.remove_background)
                        }
                        showSomeErrorDialog(R.string.error, throwable.toString())
                    }
                }
                .onFailure { error ->
                    when (error) {
                        is IOException -> showNetworkErrorDialog()
                        else -> error?.let { showSomeErrorDialog(R.string.error, it.toString()) }
                    }
                }
            
            // Reached after both the success and the failure branch; only the null-bitmap path
            // returns before it.
            onStopLoading()
        }
    }
    
    // Poster images, and styled layers outside debug mode, are decoded with a style key
    private suspend fun loadBitmap(path: PhotoPath) = withContext(Dispatchers.IO) {
        val styleId = layerPhotoViewModel.simpleStyleId
        // Example: styleId 0 on a poster image uses the current style key; styleId 5 outside debug
        // uses getStyleKey(5); styleId 5 in debug mode, or styleId 0 on a non-poster image, uses
        // null.
        val sk = if (PresetKeyResolver.isPosterImage(path) || styleId != 0 && !StudioCore.isDebugMode()) {
            when {
                styleId == 0 -> PresetKeyResolver.getCurrentStyleKey()
                else -> PresetKeyResolver.getStyleKey(styleId)
            }
        } else null
        
        // Runs on the IO dispatcher and can return null, which applySegmentation checks.
        BitmapUtils.getFitToScreenBitmap(requireContext(), path, sk)
    }
    
    /**
     * The view passed in is the original preview, which fades out once the result is ready.
     */
    private fun createGlideListener(view: View) : RequestListener<Drawable> {
        return object : RequestListener<Drawable> {
            /**
             * Returning false leaves failure handling to Glide's default behaviour on the target.
             */
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable?>,
                isFirstResource: Boolean
            ): Boolean = false
            
            override fun onResourceReady(
                resource: Drawable,
                model: Any,
                target: Target<Drawable?>?,
                dataSource: DataSource,
                isFirstResource: Boolean
            ): Boolean {
                // Uses a safe call because Glide may deliver the image after the view has been
                // destroyed.
                _binding?.grid?.apply {
                    alpha = 0f
                    isVisible = true
                    
                    // Cross-fades over 300 ms: the original fades to transparent while the grid
                    // fades in.
                    view.animate().alpha(0f).setDuration(300L)
                    animate().alpha(1f).setDuration(300L)
                }
                
                return false
            }
        }
    }
    
    /**
     * Disk caching is off, so every load reads the file's current contents rather than a cached
     * copy.
     */
    private fun loadUri(uri: Uri) {
        Glide.with(this)
            .load(uri)
            .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
            .listener(createGlideListener(binding.preview))
            .into(binding.overlayPreview)
    }
    
    private fun observeViewModel() {
        // Wrapped with a non-null predicate, yet the path is still asserted with !! in both uses
        // below.
        FilteredLiveData(layerPhotoViewModel.photoPathLive) { it != null }.observe(viewLifecycleOwner) { path ->
            viewLifecycleOwner.lifecycleScope.launch {
                val size = max(binding.preview.width, binding.preview.height)
                binding.preview.setImageBitmap(loadBitmap(path!!))
            }
            
            // Segments again when explicitly flagged or when no result exists. The flag is cleared
            // first so later emissions do not start another run. The preview decode above runs
            // alongside this call.
            if (viewModel.applySegmentation || viewModel.resultUriStr == null) {
                viewModel.applySegmentation = false
                applySegmentation(path!!)
            }
        }
    }
    
    /**
     * Disables both buttons so no second run or dismissal starts while a job is active.
     */
    private fun onStartLoading() {
        progressDialog.showAsChild(this)
        binding.positiveButton.isEnabled = false
        binding.negativeButton.isEnabled = false
    }
    
    private fun onStopLoading() {
        binding.positiveButton.isEnabled = true
        binding.negativeButton.isEnabled = true
        
        // Allows state loss so the dialog can still close after the host's state is saved.
        progressDialog.dismissAllowingStateLoss()
    }
    
    private fun setListeners() {
        binding.positiveButton.setOnClickListener {
            // The button has two roles: it delivers an existing result, or it starts segmentation
            // when none is stored.
            if (!viewModel.resultUriStr.isNullOrEmpty()) {
                StudioCore.logEventMap("SegmentationResult", mapOf("action" to "use", "where" to "segmentation dialog"))
                val uri = viewModel.resultUriStr?.toUri() ?: Uri.EMPTY
                layerPhotoViewModel.postUri(uri)
                // Hides the segmentation entry point once a result has been accepted.
                layerPhotoViewModel.showSegmentationButton = false
                
                dismiss()
            } else {
                // Retries with the view model's current photo path.
                applySegmentation(layerPhotoViewModel.photoPath)
            }
        }
        binding.negativeButton.setOnClickListener {
            // Logged as "later", whereas the close button and back press log "cancel".
            StudioCore.logEventMap("SegmentationResult", mapOf("action" to "later", "where" to "segmentation dialog"))
            dismiss()
        }
        binding.closeButton.setOnClickListener {
            StudioCore.logEventMap("SegmentationResult", mapOf("action" to "cancel", "where" to "segmentation dialog"))
            dismiss()
        }
    }
    
    /**
     * Network failures give only a close button, with no error report.
     */
    private fun showNetworkErrorDialog() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.error_title)
            .setMessage(R.string.connection_error)
            .setPositiveButton(R.string.close, null)
            .show()
    }
    
    /**
     * A share button that sends shareMessage as an error report is added only when the message is
     * non-empty; close is always present.
     */
    private fun showSomeErrorDialog(@StringRes messageId: Int, shareMessage: String? = null) {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.error_title)
            .setMessage(messageId)
            .setNegativeButton(R.string.close, null)
            .apply {
                if (!shareMessage.isNullOrEmpty()) {
                    setPositiveButton(R.string.share) { _, _ ->
                        ShareHelper.sendErrorReport(requireActivity(), shareMessage.toString())
                    }
                }
            }
            .show()
    }
}
