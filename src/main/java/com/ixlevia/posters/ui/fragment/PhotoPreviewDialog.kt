/*
 * Shows a chosen photo in a dialog, can send it for remote background segmentation, and reports
 * the user's choice to a view model shared with the host activity. The original URI and request
 * code come in as arguments. The first press of apply decodes a screen-fitted bitmap on IO, runs
 * the remote segmentation and caches the result as a file. It then shows the result in an overlay
 * and stores its URI string in a fragment-scoped view model, so the result survives recreation. A
 * second press of apply copies that file to files storage and posts ApplySegmentation, later posts
 * Skip, and close or back post Dismissed, each followed by dismiss.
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
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.net.toUri
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import binding.FragmentPhotoPreviewBinding
import app.context.StudioLib
import app.posters.model.SegmentationAction
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.github.chrisbanes.photoview.PhotoView
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.BitmapUtils
import com.ixlevia.posters.R
import com.ixlevia.posters.utils.ShareHelper
import com.ixlevia.posters.utils.segmentation.RemoteSegmentation
import com.ixlevia.posters.utils.segmentation.RemoteSegmentationUtils
import com.ixlevia.posters.viewmodel.LayerPhotoViewModel
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The screen has two states, chosen by whether viewModel.resultUriStr is non-empty: while it is
 * empty the original is shown and apply starts segmentation, and once it is set the result is
 * shown and apply commits it.
 */
class PhotoPreviewDialog : DialogFragment(R.layout.fragment_photo_preview) {

    /**
     * Set in onCreateView. The binding getter asserts non-null, so it suits code that runs while
     * the view exists, while the Glide listener reads _binding with a null check instead.
     */
    private var _binding: FragmentPhotoPreviewBinding? = null
    private val binding get() = _binding!!

    /**
     * Scoped to the activity, so the SegmentationAction values posted here reach whoever opened
     * this dialog.
     */
    private val layerPhotoViewModel: LayerPhotoViewModel by activityViewModels()
    /**
     * Scoped to this fragment, so resultUriStr outlives configuration changes and onViewCreated
     * can restore the result screen from it.
     */
    private val viewModel: ResultUriViewModel by viewModels()

    /**
     * Falls back to Uri.EMPTY when the argument is absent, so the later non-null assertions hold
     * once onCreate has run.
     */
    private var originalUri: Uri? = null
    /**
     * Kept so onDestroyView can cancel a segmentation still in flight.
     */
    private var applySegmentationJob: Job? = null

    /**
     * Shown by onStartLoading and dismissed by onStopLoading around one segmentation run.
     */
    val progressDialog = ProgressDialogWithAd()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Drops the dialog title and uses the app theme rather than a dialog theme.
        setStyle(STYLE_NO_TITLE, R.style.AppTheme)

        originalUri = requireArguments().getParcelable<Uri>(ARG_ORIGINAL_URI) ?: Uri.EMPTY
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                    savedInstanceState: Bundle?): View {
        _binding = FragmentPhotoPreviewBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        if (applySegmentationJob?.isActive == true) {
            applySegmentationJob?.cancel()
        }
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setListeners()
        // The back callback is bound to viewLifecycleOwner, so it is removed together with the
        // view.
        addOnBackPressedCallback()

        // While no result exists the original photo is loaded. After recreation, the result URI kept in
        // the ViewModel restores the result state: the texts, the grid and the overlay that the
        // Glide listener would otherwise set.
        if (savedInstanceState == null || viewModel.resultUriStr.isNullOrEmpty()) {
            loadUri(binding.preview, originalUri!!)
        } else {
            viewModel.resultUriStr?.let {
                if (!it.isNullOrEmpty()) {
                    with(binding) {
                        suggestionTitle.isGone = true
                        suggestionSubtitle.isGone = true
                        grid.isVisible = true
                        applyButton.setText(R.string.use_this_image)
                        laterButton.setText(R.string.maby_later)
                    }
                    loadUri(binding.overlayPreview, it.toUri())
                }
            }
        }

        // Keep the grid clipped to the visible area of the zoomed overlay
        binding.overlayPreview.setOnMatrixChangeListener {
            // The listener receives the displayed image rectangle; for an image drawn from y=200
            // to y=900 the grid is clipped to that band across the full root width.
            binding.grid.clipBounds = Rect(0, it.top.toInt(), binding.root.width, it.bottom.toInt())
        }
    }

    private fun addOnBackPressedCallback() {
        val componentDialog = dialog
        // If the dialog is not a ComponentDialog no callback is registered, and back falls to the
        // dialog's default handling without posting Dismissed.
        if (componentDialog is ComponentDialog) {
            componentDialog.onBackPressedDispatcher.addCallback(
                viewLifecycleOwner,
                object : OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() {
                        // The cancel event is logged only when a result exists, so it counts
                        // declined results and not plain closes; the close button follows the same
                        // rule.
                        if (viewModel.resultUriStr?.isNotEmpty() == true) {
                            StudioLib.logEventMap("SegmentationResult", mapOf("action" to "cancel", "where" to "photo preview dialog")
                            )
                        }
                        layerPhotoViewModel.postBitmap(SegmentationAction.Dismissed)
                        dismiss()
                    }
                }
            )
        }
    }

    private fun setListeners() {
        binding.applyButton.setOnClickListener {
            // A stored result means the user has already seen it, so this press commits it instead
            // of segmenting again.
            if (viewModel.resultUriStr?.isNotEmpty() == true) {
                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                    val newUri = withContext(Dispatchers.IO) {
                        val savedUri = Uri.parse(viewModel.resultUriStr)
                        val fileName = RemoteSegmentationUtils.segmentationFileName(UUID.randomUUID())
                        // Copies the cached result into files storage under a fresh UUID-based
                        // name, keeping the committed file apart from cache entries.
                        RemoteSegmentationUtils.saveFromCacheToFiles(savedUri, fileName)
                    }
                    StudioLib.logEventMap("SegmentationResult", mapOf("action" to "use", "where" to "photo preview dialog")
                    )
                    layerPhotoViewModel.showSegmentationButton = false
                    // If the copy yields null, the cached result URI is posted instead, and
                    // Uri.EMPTY only when even that is missing.
                    val uri = newUri ?: viewModel.resultUriStr?.toUri() ?: Uri.EMPTY
                    // The request code from the arguments is echoed back so the receiver can match
                    // the action to its request.
                    val requestCode = requireArguments().getInt(ARG_REQUEST_CODE)
                    layerPhotoViewModel.postBitmap(
                        SegmentationAction.ApplySegmentation(
                            uri = uri,
                            requestCode = requestCode
                        )
                    )
                    dismiss()
                }
            } else {
                applySegmentation(originalUri!!)
            }
        }

        // Skip always carries the original URI, even when a segmented result is showing.
        binding.laterButton.setOnClickListener {
            viewModel.resultUriStr?.let {
                if (it.isNotEmpty()) {
                    StudioLib.logEventMap("SegmentationResult", mapOf("action" to "later", "where" to "photo preview dialog")
                    )
                }
            }
            val requestCode = requireArguments().getInt(ARG_REQUEST_CODE)
            layerPhotoViewModel.postBitmap(
                SegmentationAction.Skip(
                    uri = originalUri!!,
                    requestCode = requestCode
                )
            )
            dismiss()
        }

        binding.closeButton.setOnClickListener {
            viewModel.resultUriStr?.let {
                if (it.isNotEmpty()) {
                    StudioLib.logEventMap("SegmentationResult", mapOf("action" to "cancel", "where" to "photo preview dialog")
                    )
                }
            }

            layerPhotoViewModel.postBitmap(SegmentationAction.Dismissed)
            dismiss()
        }
    }

    private fun applySegmentation(fileUri: Uri) {
        // Shows progress and disables both buttons so a second press cannot start another run
        // while this one is going.
        onStartLoading()
        applySegmentationJob = viewLifecycleOwner.lifecycleScope.launch {
            // Decoding happens on IO at screen-fitted size; a null bitmap just ends the loading
            // state, without an error dialog.
            val bitmap = withContext(Dispatchers.IO) {
                BitmapUtils.getFitToScreenBitmap(
                    requireContext(),
                    PhotoPath.of(null, fileUri.toString()),
                    null
                )
            }
            if (bitmap == null) {
                onStopLoading()
                return@launch
            }
            // The outcome is a Kotlin Result: success goes to saving and display, failure to the
            // error dialogs below.
            val segmentationResult = RemoteSegmentation.startSegmentation(bitmap)
            if (segmentationResult.isSuccess) {
                // runCatching covers saving and the UI updates. An IOException here is reported as
                // lack of storage space, and any other error gets the generic message with a share
                // button carrying the exception text.
                runCatching {
                    val resultBitmap = segmentationResult.getOrThrow()
                    val fileName = RemoteSegmentationUtils.segmentationFileName(UUID.randomUUID())
                    val outUri = RemoteSegmentationUtils.saveToCacheDir(
                        context = requireContext(),
                        bitmap = resultBitmap,
                        fileName = fileName
                    )
                    // Storing the URI before the image loads switches the apply and later buttons
                    // to result mode even if the Glide load later fails.
                    viewModel.resultUriStr = outUri.toString()
                    with(binding) {
                        applyButton.setText(R.string.use_this_image)
                        laterButton.setText(R.string.maby_later)
                    }

                    // The listener hides the original and reveals the grid only once the overlay
                    // image is ready.
                    loadUri(
                        view = binding.overlayPreview,
                        uri = outUri,
                        listener = createPreviewOverlayGlideListener()
                    )
                }.onFailure {
                    when (it) {
                        is IOException -> {
                            showSomeErrorDialog(
                                messageRes = R.string.not_enough_space_to_save_error,
                                contentMessage = it.toString()
                            )
                        }
                        else -> {
                            showSomeErrorDialog(
                                messageRes = R.string.error,
                                contentMessage = it.toString()
                            )
                        }
                    }
                }
            } else {
                val ex = segmentationResult.exceptionOrNull()
                if (ex != null) {
                    // An IOException from the segmentation call is shown as a connection error; a
                    // failure without an exception shows no dialog.
                    when (ex) {
                        is IOException -> {
                            showNetworkErrorDialog()
                        }
                        else -> {
                            showSomeErrorDialog(
                                messageRes = R.string.error,
                                contentMessage = ex.toString()
                            )
                        }
                    }
                }
            }
            // Reached after both branches; the null-bitmap path returned earlier and already
            // stopped loading itself.
            onStopLoading()
        }
    }

    /**
     * Both callbacks return false, so Glide still handles the result itself: it sets the drawable
     * into the PhotoView, or applies its own failure handling, which leaves the original preview
     * visible.
     */
    private fun createPreviewOverlayGlideListener() = object : RequestListener<Drawable> {
        override fun onResourceReady(
            resource: Drawable, model: Any, target: Target<Drawable>?,
            dataSource: DataSource, isFirstResource: Boolean
        ): Boolean {
            _binding?.apply {
                preview.isGone = true
                // The ConstraintSet clones the current constraints and applies all three
                // visibility changes to the root in one pass.
                val cs = ConstraintSet()
                cs.clone(root)
                cs.setVisibility(suggestionTitle.id, View.GONE)
                cs.setVisibility(suggestionSubtitle.id, View.GONE)
                cs.setVisibility(grid.id, View.VISIBLE)
                cs.applyTo(root)
            }
            return false
        }

        override fun onLoadFailed(
            e: GlideException?, model: Any?,
            target: Target<Drawable>, isFirstResource: Boolean
        ): Boolean {
            return false
        }
    }

    private fun loadUri(
        view: PhotoView,
        uri: Uri,
        listener: RequestListener<Drawable>? = null
    ) {
        // Glide.with(this) ties the request to the fragment's lifecycle, and
        // DiskCacheStrategy.NONE makes each load read from the URI again instead of Glide's disk
        // cache.
        Glide.with(this)
            .load(uri)
            .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
            .listener(listener)
            .into(view)
    }

    private fun onStartLoading() {
        // Without a view there is no viewLifecycleOwner to launch on, so the call does nothing.
        view ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            // The work waits until the view lifecycle is at least CREATED before touching the
            // progress dialog and the buttons.
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                progressDialog.show(requireActivity())
                binding.applyButton.isEnabled = false
                binding.laterButton.isEnabled = false
                // Run only once
                cancel()
            }
        }
    }

    private fun onStopLoading() {
        // Same guard and single-run pattern as onStartLoading; dismissAllowingStateLoss avoids a
        // state-loss exception if state is already saved.
        view ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                binding.applyButton.isEnabled = true
                binding.laterButton.isEnabled = true
                progressDialog.dismissAllowingStateLoss()
                cancel()
            }
        }
    }

    private fun showNetworkErrorDialog() {
        // Uses the fragment's lifecycleScope with RESUMED, so the alert waits until the fragment
        // is in the foreground and appears on return if the user had left.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                AlertDialog.Builder(requireContext())
                    .setTitle(R.string.error_title)
                    .setMessage(R.string.connection_error)
                    .setPositiveButton(R.string.close, null)
                    .show()
                cancel()
            }
        }
    }

    /**
     * The negative button only closes the alert; share is added only for a non-empty
     * contentMessage and sends that text through ShareHelper.sendErrorReport.
     */
    private fun showSomeErrorDialog(
        @StringRes messageRes: Int,
        contentMessage: String? = null
    ) {
        lifecycleScope.launch(Dispatchers.Main) {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                AlertDialog.Builder(requireContext())
                    .setTitle(R.string.error_title)
                    .setMessage(messageRes)
                    .setNegativeButton(R.string.close, null)
                    .apply {
                        if (!contentMessage.isNullOrEmpty()) {
                            setPositiveButton(R.string.share) { _, _ ->
                                ShareHelper.sendErrorReport(requireActivity(), contentMessage)
                            }
                        }
                    }
                    .show()
                cancel()
            }
        }
    }

    /**
     * The close, later and apply paths and back all end here, so a checked do-not-show-again box
     * writes the opt-out before the dialog closes.
     */
    override fun dismiss() {
        if (binding.doNotShowAgain.isChecked) {
            hidePreviewForever()
        }
        super.dismiss()
    }

    companion object {
        const val TAG = "PhotoPreviewDialog"
        /**
         * Bundle keys written by newInstance and read in onCreate and the click handlers.
         */
        private const val ARG_ORIGINAL_URI = "original_uri"
        private const val ARG_REQUEST_CODE = "request_code"

        /**
         * The only place here that fills the arguments that onCreate and the click handlers
         * expect.
         */
        fun newInstance(uri: Uri, requestCode: Int): PhotoPreviewDialog {
            val fragment = PhotoPreviewDialog()
            val data = Bundle().apply {
                putParcelable(ARG_ORIGINAL_URI, uri)
                putInt(ARG_REQUEST_CODE, requestCode)
            }
            fragment.arguments = data
            return fragment
        }

        /**
         * Reads the SHOW_PHOTO_PREVIEW remote config flag, the same key that hidePreviewForever
         * sets to false.
         */
        fun isPreviewEnabled() =
            StudioLib.getRemoteConfig().getBoolean("SHOW_PHOTO_PREVIEW", "1")

        fun hidePreviewForever() {
            StudioLib.getRemoteConfig().setBoolean("SHOW_PHOTO_PREVIEW", false)
        }
    }
}
