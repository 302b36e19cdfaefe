/*
 * Shows a pack preview in a dialog, as a looping video when the view model's packUri emits or as
 * an image when its sampleUri emits, and on the button tap logs the style start before running the
 * caller's action or opening EditorActivity. newInstance stores the pack id, choice, category and
 * whether an action was given in the arguments, which initViewModel reads to start loading the
 * pack. The ExoPlayer lives only between resume and pause: onPause saves its position and item
 * index into the view model and releases it, and onResume rebuilds it from the latest packUri.
 * Views are bound in initViews before the view model is loaded or observed, since both paths touch
 * them.
 */
package com.ixlevia.posters.ui.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView
import com.ixlevia.photostudio.algorithm.NDKBridge
import com.ixlevia.photostudio.utils.AppConstants
import com.ixlevia.photostudio.utils.packs.KeyStreamCipher
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.activity.EditorActivity
import com.ixlevia.posters.utils.PackAvailability
import com.ixlevia.posters.utils.PosterPackManager
import com.ixlevia.posters.utils.Statistics
import com.ixlevia.posters.utils.loadImageDimensions
import com.ixlevia.posters.viewmodel.PackUriViewModel
import media.playback.EncryptedDataSource
import androidx.media3.datasource.DataSpec

@SuppressLint("UnsafeOptInUsageError")
class StylePreviewDialogFragment : DialogFragment() {

    /**
     * Kept only in this field, so it is lost when the system recreates the fragment; onCreate uses
     * ARG_HAS_ACTION to detect that case.
     */
    private var actionOnUseBtn: (() -> Unit)? = null

    /**
     * Null before the first packUri and after onPause; initializePlayer builds it lazily and
     * onPause releases and clears it.
     */
    private var player: ExoPlayer? = null

    private val viewModel: PackUriViewModel by viewModels()

    private lateinit var exoPlayerView: PlayerView
    private lateinit var imageView: ImageView
    private lateinit var placeholder: ImageView
    private lateinit var useTemplateBtn: Button

    private fun initListeners() {
        useTemplateBtn.setOnClickListener {
            dismiss()

            // Log the style use together with its category
            val category = requireArguments().getString(ARG_CATEGORY, "")
            // getString with a default turns both a missing and a null category into "", so
            // newInstance(category = null) logs an empty category.
            Statistics.logStyleStart(viewModel.packId, category)

            // A caller's action takes the place of the editor; without one the editor receives the
            // same PACK_ID and choice_v3 keys this dialog was given.
            if (actionOnUseBtn != null) {
                actionOnUseBtn?.invoke()
            } else {
                Intent(requireContext(), EditorActivity::class.java).apply {
                    putExtras(
                        Bundle().apply {
                            putInt("PACK_ID", viewModel.packId)
                            putString("choice_v3", viewModel.firstChoiceParamName)
                        }
                    )
                }.let {
                    startActivity(it)
                }
            }
        }
    }

    private fun initViewModel() {
        requireArguments().apply {
            val packId = getInt("PACK_ID")
            val firstChoiceParamName = getString("choice_v3")
            // For packs that are neither video nor photobook, the placeholder stays visible until
            // the sample image finishes loading and onLoadingFinished hides it.
            if (!PackAvailability.isVideoOrPhotobookPack(packId)) {
                placeholder.isVisible = true
            }

            // Results arrive through packUri and sampleUri; LiveData hands an observer its latest
            // value on registration, so observing after this call still sees them.
            viewModel.loadPack(packId, firstChoiceParamName)
        }
    }

    private fun initViews(view: View) {
        exoPlayerView = view.findViewById(R.id.exo_player_view)
        imageView = view.findViewById(R.id.image_view)
        placeholder = view.findViewById(R.id.placeholder)
        context?.resources?.let {
            exoPlayerView.setShutterBackgroundColor(it.getColor(R.color.white))
        }
        useTemplateBtn = view.findViewById(R.id.useTemplateBtn)

        // Called last because the listener needs useTemplateBtn bound.
        initListeners()
    }

    private fun initializePlayer(uri: Uri) {
        // Built only once per resume cycle. The seek restores the index and position saved in
        // onPause, so a resumed video continues where it stopped.
        if (player == null) {
            player = ExoPlayer.Builder(requireContext()).build().also { exoPlayer ->
                exoPlayer.playWhenReady = true
                exoPlayer.seekTo(viewModel.index, viewModel.position)
                exoPlayer.repeatMode = Player.REPEAT_MODE_ALL // repeat the playback when playback has finished

                exoPlayerView.player = exoPlayer
            }
        }

        player?.apply {
            val mediaItem = MediaItem.fromUri(uri)

            // pack content is decrypted with a key from the native bridge
            val cipher = if (AppConstants.isNotProBuild) {
                KeyStreamCipher(NDKBridge().getKey(viewModel.packId).toByteArray())
            } else null

            // Without a cipher the default source reads the uri with cross-protocol redirects
            // allowed; with one, EncryptedDataSource wraps a DataSpec for the same uri.
            val dataSource: DataSource = if (cipher == null) {
                DefaultDataSource(requireContext(), true)
            } else {
                EncryptedDataSource(DataSpec(uri), cipher)
            }
            // The factory hands back this one dataSource instance on every request instead of
            // creating a new one.
            val progressivMediaSource = ProgressiveMediaSource.Factory(DataSource.Factory { dataSource })
                .createMediaSource(mediaItem)
            // Passing false keeps the position set by the earlier seekTo rather than resetting to
            // the start.
            setMediaSource(progressivMediaSource, false)
            prepare()
        }

        player?.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                super.onPlayerError(error)
                // Any playback error swaps the video for the placeholder and shows the
                // no-connection message.
                placeholder.isVisible = true
                exoPlayerView.isGone = true

                Toast.makeText(activity, R.string.no_internet_connection, Toast.LENGTH_LONG)
                    .show()
            }
        })
    }

    private fun observeViewModel() {
        viewModel.packUri.observe(viewLifecycleOwner) { packUri ->
            packUri?.let { uri ->
                exoPlayerView.isVisible = true
                // A packUri means video content, so the image view is hidden and the player is
                // started or given the new source.
                imageView.isGone = true
                initializePlayer(uri)
            }
        }

        viewModel.sampleUri.observe(viewLifecycleOwner) { previewUri ->
            previewUri?.let { uri ->
                exoPlayerView.isGone = true
                imageView.isVisible = true

                // Loads the sample into imageView with ic_ps_placeholder as its placeholder
                // drawable, passing the isBizStyleId result as the signature flag.
                imageView.loadImageDimensions(
                    uri.toString(),
                    R.drawable.ic_ps_placeholder,
                    signature = PosterPackManager.isBizStyleId(viewModel.packId),
                    onLoadingFinished = { _, _ ->
                        placeholder.isGone = true
                    },
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system (rotation, process restore), the dialog has lost its caller's
        // action: it closes rather than open the editor in its place.
        if (actionOnUseBtn == null && requireArguments().getBoolean(ARG_HAS_ACTION)) dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return layoutInflater.inflate(R.layout.dialog_fragment_style_preview, null)
    }

    override fun onPause() {
        super.onPause()
        player?.apply {
            // Position and index go to the view model before release so initializePlayer can seek
            // back to them.
            viewModel.position = currentPosition
            viewModel.index = currentMediaItemIndex
            release()
        }
        player = null
    }

    override fun onResume() {
        super.onResume()
        if (player == null) {
            // Only packs that emitted a packUri get a player again; image-only previews have
            // nothing to rebuild.
            viewModel.packUri.value?.let { uri -> initializePlayer(uri) }
        }
    }

    override fun onStart() {
        super.onStart()
        // Full width, height fitting the content; set in onStart because the dialog window exists
        // by then.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Views first, then loading and observing, which both write to those views.
        initViews(view)
        initViewModel()
        observeViewModel()
    }

    companion object {
        private const val ARG_CATEGORY = "ARG_CATEGORY"
        private const val ARG_HAS_ACTION = "ARG_HAS_ACTION"

        val TAG: String = StylePreviewDialogFragment::class.java.simpleName
        fun newInstance(
            packId: Int,
            firstChoiceParamName: String? = null,
            category: String? = null,
            actionOnUseBtn: (() -> Unit)? = null,
        ): StylePreviewDialogFragment {
            val fragment = StylePreviewDialogFragment()
            fragment.actionOnUseBtn = actionOnUseBtn
            val args = Bundle()
            args.putInt("PACK_ID", packId)
            args.putString("choice_v3", firstChoiceParamName)
            args.putString(ARG_CATEGORY, category)
            // The action is held only in a field, so the arguments note whether one was given.
            args.putBoolean(ARG_HAS_ACTION, actionOnUseBtn != null)
            fragment.arguments = args
            return fragment
        }
    }
}
