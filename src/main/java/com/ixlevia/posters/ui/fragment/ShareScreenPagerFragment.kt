/*
 * Shows one shared item in a pager page, either as an image preview or as a video played by an
 * ExoPlayer. onViewCreated reads the uri and video flag that newInstance packed into the
 * arguments, hands them to the view model, builds and restores the player, then subscribes to the
 * view model's LiveData. Play and pause clicks become PlaybackState events, and
 * playerEventsObserver applies them to the player while saving its state in viewModel.playerState.
 * The player lives only from onViewCreated until onDestroyView releases it.
 */
package com.ixlevia.posters.ui.fragment

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import app.binding.FragmentPageShareScreenBinding
import com.ixlevia.photostudio.utils.ConsumableEvent
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.PermissionUtils
import com.ixlevia.photostudio.utils.ScopedStorageUtils
import com.ixlevia.photostudio.utils.activity_result_api.StoragePermissionHandler
import com.ixlevia.posters.R
import com.ixlevia.posters.utils.showToast
import com.ixlevia.posters.viewmodel.PlaybackState
import com.ixlevia.posters.viewmodel.PlayerState
import com.ixlevia.posters.viewmodel.ShareScreenViewModel
import viewutil.viewBinding

class ShareScreenPagerFragment : Fragment(R.layout.fragment_page_share_screen) {
    private val binding by viewBinding(FragmentPageShareScreenBinding::bind)
    private val viewModel by viewModels<ShareScreenViewModel>()

    /**
     * Null before createPlayer and after releasePlayer; every use goes through ?. so events that
     * arrive with no player do nothing to playback.
     */
    private var player: ExoPlayer? = null

    private val requestPermissionsForUri =
        StoragePermissionHandler(this, 11_000) {
            viewModel.styleUriData.value?.let { uri ->
                if (FileIOTools.checkUriAvailable(requireContext(), uri)) {
                    binding.imagePreview.setImageURI(uri)
                } else {
                    requireContext().showToast(R.string.cant_open_file)
                }
            }
        }

    private val playerEventsObserver = Observer<ConsumableEvent<PlaybackState>> {
        // The event is read with peekContent and marked consumed after the branch has run.
        when (val playbackStateData = it.peekContent()) {
            is PlaybackState.PlaybackStateChange -> {
                val playbackState = playbackStateData.playbackState
                viewModel.updatePlaybackVisibility(isPlaying = player?.isPlaying == true)
                // On end, playback stops and rewinds to 0, so the saved state below becomes
                // playWhenReady false at position 0 and the next Play starts from the beginning.
                if (playbackState == Player.STATE_ENDED) {
                    player?.playWhenReady = false
                    player?.seekTo(0)
                }
                // This snapshot is what initPlayer restores when the view is created again.
                viewModel.playerState = PlayerState(
                    playWhenReady = player?.playWhenReady ?: false,
                    playbackPosition = player?.currentPosition ?: 0,
                )
            }

            is PlaybackState.PlayWhenReady -> {
                viewModel.playerState = PlayerState(
                    playWhenReady = playbackStateData.playWhenReady,
                    playbackPosition = player?.currentPosition ?: 0,
                )
            }

            is PlaybackState.Pause -> {
                player?.playWhenReady = false
            }

            is PlaybackState.Play -> {
                player?.playWhenReady = true
            }
        }
        it.consume()
    }

    private fun createPlayer(context: Context, videoPreview: PlayerView) {
        // Each call after releasePlayer has cleared the field builds a fresh player and attaches
        // it to the given PlayerView.
        if (player == null) {
            player = ExoPlayer.Builder(context).build()
            player?.let {
                videoPreview.player = it
            }
        }
    }

    private fun hasStoragePermission(uri: Uri): Boolean {
        // True only when the uri can be opened now. Under scoped storage without
        // manage-external-storage access it returns false without asking; otherwise it launches
        // the request, whose callback loads the image later.
        return if (FileIOTools.checkUriAvailable(requireContext(), uri)) {
            true
        } else {
            if (ScopedStorageUtils.isScopedStorage() && !PermissionUtils.hasManageExternalStorage(requireContext())) return false
            requestPermissionsForUri.launchWithoutPermissionCheck()
            false
        }
    }

    private fun initPlayer() {
        if (viewModel.isVideo()) {
            // Does nothing for images. The view model is registered as a listener, and the saved
            // position is used both as the media item's start and in seekTo, so a snapshot of 5000
            // ms with playWhenReady true resumes at 5 s and plays.
            player?.apply {
                addListener(viewModel)
                viewModel.getStyleUri()?.let {
                    setMediaItem(MediaItem.fromUri(it), viewModel.playerState.playbackPosition)
                }
                playWhenReady = viewModel.playerState.playWhenReady
                seekTo(viewModel.playerState.playbackPosition)
                prepare()
                viewModel.updatePlaybackVisibility(isPlaying = isPlaying)
            }
        }
    }

    private fun observeViewModel() {
        // Bound to viewLifecycleOwner, so these observers stop at onDestroyView, the same point
        // where the player is released.
        viewModel.dataEvents.observe(viewLifecycleOwner, playerEventsObserver)
        viewModel.styleUriData.observe(viewLifecycleOwner, Observer { uri ->
            if (uri != null && hasStoragePermission(uri)) {
                binding.imagePreview.setImageURI(uri)
            }
        })
        // photoViewVisible sets the play button's visibility and videoViewVisible sets the pause
        // button's, not the previews themselves.
        viewModel.photoViewVisible.observe(viewLifecycleOwner, Observer { isVisible ->
            binding.play.visibility = if (isVisible) View.VISIBLE else View.GONE
        })
        viewModel.videoViewVisible.observe(viewLifecycleOwner, Observer { isVisible ->
            binding.pause.visibility = if (isVisible) View.VISIBLE else View.GONE
        })
        viewModel.videoViewVisibleData.observe(viewLifecycleOwner, Observer { isVisible ->
            binding.videoPreview.visibility = if (isVisible) View.VISIBLE else View.GONE
        })
    }

    private fun onMediaControlsClick(view: View) {
        // Clicks never touch the player directly; they post a Play or Pause event that
        // playerEventsObserver handles.
        when (view.id) {
            R.id.play -> {
                viewModel.postData(PlaybackState.Play)
            }
            R.id.pause -> {
                viewModel.postData(PlaybackState.Pause)
            }
        }
    }

    private fun releasePlayer() {
        player?.apply {
            // The listener is removed before release, and the field is cleared so createPlayer
            // builds a new player.
            removeListener(viewModel)
            release()
        }
        player = null
    }

    private fun setClickListeners() {
        binding.play.setOnClickListener { onMediaControlsClick(it) }
        binding.pause.setOnClickListener { onMediaControlsClick(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        releasePlayer()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.setVideoMode(requireArguments().getBoolean("ARGS_IS_VIDEO", false))
        // API 33 and later uses the typed getter; older versions use the untyped one with a safe
        // cast, giving null for anything that is not a Uri.
        val uri: Uri? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireArguments().getParcelable("ARGS_URI", Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            requireArguments().getParcelable<Parcelable>("ARGS_URI") as? Uri
        }
        uri?.let {
            viewModel.setStyleUri(it)
        }
        // The player must exist before initPlayer runs, and observers are registered last.
        createPlayer(requireActivity(), binding.videoPreview)
        initPlayer()
        setClickListeners()
        observeViewModel()
    }

    companion object {
        fun newInstance(uri: Uri, isVideo: Boolean) = ShareScreenPagerFragment().apply {
            // These keys must match the ones read in onViewCreated.
            arguments = Bundle().apply {
                putParcelable("ARGS_URI", uri)
                putBoolean("ARGS_IS_VIDEO", isVideo)
            }
        }
    }
}
