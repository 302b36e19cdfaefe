/*
 * Shows a dialog that loops a pack's preview video and offers an action button that either uses
 * the pack or starts downloading it. onViewCreated starts a job that loads the pack into the view
 * model and then sets up the button. Each onResume builds a player, waits for that job, and
 * prepares the media source on the IO dispatcher. That source may decrypt the stream and may first
 * fill the disk cache. onPause saves the playback position and frees the player, EventBus download
 * events drive the progress UI, and dismissal posts a fragment result saying whether the dialog
 * was canceled.
 */
package com.ixlevia.photostudio.visual.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.ComponentDialog
import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.ixlevia.posters.R
import ui.binding.PlayerPanelBinding as DialogFragmentPackageVideoPreviewBinding
import com.ixlevia.photostudio.algorithm.NDKBridge
import com.ixlevia.photostudio.utils.AppConstants
import com.ixlevia.photostudio.utils.CommonUtils
import com.ixlevia.photostudio.utils.VideoPreviewCache
import com.ixlevia.photostudio.utils.extensions.FragmentArgumentDelegate
import com.ixlevia.photostudio.utils.packs.KeyStreamCipher
import com.ixlevia.photostudio.utils.packs.PackDownloadFacade
import com.ixlevia.photostudio.visual.PackageVideoPreviewViewModel
import com.ixlevia.photostudio.visual.components.AppToast
import app.context.StudioLib
import crypto.EncryptingDataSource
import viewutil.viewBinding
import events.DownloadEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.IOException

@SuppressLint("UnsafeOptInUsageError")
class PackageVideoPreviewDialogFragment :
    DialogFragment(R.layout.dialog_fragment_package_video_preview) {
    /**
     * View binding for the dialog layout; it is used only while the view exists.
     */
    private val binding by viewBinding(DialogFragmentPackageVideoPreviewBinding::bind)

    /**
     * Null while the fragment is paused: initializePlayer creates it and releasePlayer sets it
     * back to null.
     */
    private var player: ExoPlayer? = null
    private val viewModel by viewModels<PackageVideoPreviewViewModel>()
    /**
     * Built on first use from VideoPreviewCache with the application context. It is read from the
     * IO dispatcher in isCached and preloadVideo.
     */
    private val simpleCache: SimpleCache by lazy(LazyThreadSafetyMode.NONE) {
        VideoPreviewCache.getCache(StudioLib.getAppContext())
    }

    /**
     * Set from fragment arguments through FragmentArgumentDelegate. It decides whether the button
     * reflects download state and whether download events are shown.
     */
    private val showDownloadProgress: Boolean by FragmentArgumentDelegate(Boolean::class.javaObjectType, ARG_SHOW_DOWNLOAD_PROGRESS, null)
    private val showUseButton: Boolean by FragmentArgumentDelegate(Boolean::class.javaObjectType, ARG_SHOW_USE_BUTTON, null)
    private val downloadEffectOnClick: Boolean by FragmentArgumentDelegate(Boolean::class.javaObjectType, ARG_DOWNLOAD_EFFECT_ON_CLICK, null)

    /**
     * Lets initializePlayer wait until the view model has loaded the pack, so packId and
     * videoPreviewUri are ready before playback starts.
     */
    private var initViewModelJob: Job? = null
    /**
     * Becomes true on any action button click, even one that only starts a download. onDismiss
     * reports canceled as its negation.
     */
    private var isUseButtonSelected = false

    interface OnVideoPackageUseSelected {
        fun onPackageUseSelected(packId: Int)
    }

    interface BackPressedCallback

    var backPressedCallback: BackPressedCallback? = null

    /**
     * Set in onAttach from the parent fragment or host, cleared in onDetach; being public, it can
     * also be assigned from outside.
     */
    var onVideoPackageUseSelectedListener: OnVideoPackageUseSelected? = null

    /**
     * The callback is always enabled and bound to the view lifecycle. When the dialog is not
     * cancelable, a back press is used up and does nothing.
     */
    private fun addOnBackPressedCallback() {
        (dialog as? ComponentDialog)?.onBackPressedDispatcher?.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (isCancelable) dismiss()
                }
            },
        )
    }

    /**
     * Returns the factory itself rather than a data source, so preloadVideo can create a writer
     * from it and later reuse it with flags.
     */
    private fun createCacheDataSourceFactory(dataSourceFactory: DataSource.Factory) =
        CacheDataSource
            .Factory()
            .setCache(simpleCache)
            .setUpstreamDataSourceFactory(dataSourceFactory)

    /**
     * Only one player is kept. Restoring index and position from the view model means a preview
     * paused at 12 s resumes at 12 s.
     */
    private fun initializePlayer() {
        if (player == null) {
            player =
                ExoPlayer.Builder(requireContext()).build().apply {
                    playWhenReady = true
                    seekTo(viewModel.index, viewModel.position)
                    repeatMode = Player.REPEAT_MODE_ALL
                }
            binding.playerView.player = player
        }

        // Runs on every resume and is cancelled with the view lifecycle.
        viewLifecycleOwner.lifecycleScope.launch {
            // Returns at once if the load job has already finished.
            initViewModelJob?.join()

            // The spinner shows only when the first byte of the video is missing from the cache.
            binding.loadingBar.isVisible = !isCached(viewModel.videoPreviewUri)

            // A new listener is added to each newly built player, so it is attached once per
            // player.
            preloadVideo(uri = viewModel.videoPreviewUri).onSuccess {
                player?.apply {
                    setMediaSource(it)
                    prepare()

                    addListener(
                        object : Player.Listener {
                            override fun onPlayerError(error: PlaybackException) = onLoadOrPlaybackError(error)

                            // The first rendered frame is the signal that loading is over.
                            override fun onRenderedFirstFrame() {
                                binding.loadingBar.isGone = true
                            }
                        },
                    )
                }
            }.onFailure { onLoadOrPlaybackError(it) }
        }
    }

    /**
     * Checks only position 0 with length 1, so a partly cached file still counts as cached.
     */
    private suspend fun isCached(uri: Uri) =
        withContext(Dispatchers.IO) {
            simpleCache.isCached(uri.toString(), 0, 1)
        }

    private suspend fun initViewModel() {
        // Bundle.getInt returns 0 when the argument is absent.
        val packId = requireArguments().getInt(ARG_PACK_ID)
        viewModel.loadVideoPreview(packId)
    }

    /**
     * Puts the button back to its download state so the user can try again.
     */
    private fun onDownloadError() {
        binding.apply {
            spacerView.isVisible = false
            progressBar.isVisible = false
            actionButton.apply {
                isEnabled = true
                setText(R.string.download)
            }
        }
    }

    private fun onDownloadInProgress(progress: Int) {
        binding.progressBar.progress = progress
    }

    private fun onDownloadStarted() {
        binding.apply {
            spacerView.isVisible = true
            progressBar.apply {
                isVisible = true
                this.progress = 0
            }
            actionButton.apply {
                isEnabled = false
                setText(R.string.downloading)
            }
        }
    }

    /**
     * The same outcome as the use path: the dialog closes and the listener gets the pack id.
     */
    private fun onDownloadStopped() {
        dismiss()
        onVideoPackageUseSelectedListener?.onPackageUseSelected(viewModel.packId)
    }

    /**
     * Swaps the player for the static image. The toast needs a context, so it is shown only while
     * the fragment is attached.
     */
    internal fun onLoadOrPlaybackError(e: Throwable) {
        Logger.e(e, "::::onLoadOrPlaybackError")

        binding.apply {
            imageView.isVisible = true
            playerView.isInvisible = true
            loadingBar.isVisible = false
        }

        if (isAdded) {
            AppToast.showFromResource(requireContext(), R.string.connection_error)
        }
    }

    /**
     * Runs on IO because the cache fill below blocks. The build flag picks the upstream source:
     * the decrypting EncryptingDataSource, or a plain DefaultDataSource with 30 s timeouts and
     * redirects across protocols allowed.
     */
    private suspend fun preloadVideo(uri: Uri): Result<MediaSource> =
        withContext(Dispatchers.IO) {
            val dataSource: DataSource =
                if (AppConstants.isNotProBuild) {
                    // Decrypt the stream with the pack key
                    val key = NDKBridge().getKey(viewModel.packId)
                    EncryptingDataSource.Factory().setCipher(KeyStreamCipher(key.toByteArray())).build()
                } else {
                    DefaultDataSource(
                        requireContext(),
                        /* userAgent = */ null,
                        /* connectTimeoutMs = */ DEFAULT_CONNECT_TIMEOUT_MILLIS,
                        /* readTimeoutMs = */ DEFAULT_READ_TIMEOUT_MILLIS,
                        /* allowCrossProtocolRedirects = */ true,
                    )
                }
            try {
                // The factory hands back the same dataSource instance on every call, so the cache
                // writer and the player share it.
                var upstreamDataSourceFactory = DataSource.Factory { dataSource }

                // When the remote flag is on, CacheWriter.cache() downloads the whole video into
                // the cache before the source is built. The player then reads through the cache,
                // and cache read errors fall back to the upstream source.
                if (StudioLib.getRemoteConfig().isFeatureEnabled("USE_CACHE3")) {
                    val cacheDataSourceFactory = createCacheDataSourceFactory(upstreamDataSourceFactory)
                    val cacheDataSource = cacheDataSourceFactory.createDataSource()
                    val cacheWriter = CacheWriter(cacheDataSource, DataSpec(uri), null, null)
                    cacheWriter.cache()
                    // setFlags changes this factory and returns it, so the player gets the same
                    // cache setup the writer used.
                    upstreamDataSourceFactory = cacheDataSourceFactory.setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
                }

                val videoSource =
                    ProgressiveMediaSource
                        .Factory(upstreamDataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(uri))

                Result.success(videoSource)
            } catch (e: IOException) {
                Result.failure(e)
            }
        }

    /**
     * The position is kept in the view model, which outlives the view, so initializePlayer can
     * resume from it.
     */
    private fun releasePlayer() {
        player?.apply {
            viewModel.position = currentPosition
            viewModel.index = currentMediaItemIndex
            release()
        }
        player = null
    }

    private fun setUseTemplateBtnText() {
        binding.actionButton.isVisible = showUseButton
        // The checks run in order. If the facade reports the pack, the UI enters the started
        // state; a pack that is not installed gets a download label; otherwise the label stays
        // unchanged.
        if (showDownloadProgress) {
            val item = StudioLib.getPacksStore().getItem(viewModel.packId)
            when {
                PackDownloadFacade.getInstance().isPackDownloaded(viewModel.packId) -> {
                    onDownloadStarted()
                }
                !item.isInstalled -> {
                    binding.actionButton.setText(R.string.download)
                }
                else -> return
            }
        }
    }

    private fun initListeners() {
        binding.actionButton.setOnClickListener {
            val item = StudioLib.getPacksStore().getItem(viewModel.packId)
            isUseButtonSelected = true

            // The download branch needs all three conditions. It never dismisses the dialog, and
            // with no connection it only shows a toast.
            if (showDownloadProgress && !item.isInstalled && downloadEffectOnClick) {
                if (!CommonUtils.isInternetAvailable(requireContext())) {
                    AppToast.showFromResource(requireContext(), R.string.connection_error)
                } else {
                    PackDownloadFacade.getInstance().download(item)
                }
                return@setOnClickListener
            }

            dismiss()
            onVideoPackageUseSelectedListener?.onPackageUseSelected(viewModel.packId)
        }

        binding.iconView.setOnClickListener {
            dismiss()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A parent fragment that implements the interface takes priority over the host context. If
        // neither does, any listener set from outside stays.
        when {
            parentFragment is OnVideoPackageUseSelected -> {
                onVideoPackageUseSelectedListener = parentFragment as OnVideoPackageUseSelected
            }
            context is OnVideoPackageUseSelected -> {
                onVideoPackageUseSelectedListener = context
            }
        }
        // Stays registered until onDetach, so download events arrive whenever the fragment is
        // attached.
        EventBus.getDefault().register(this)
    }

    override fun onDetach() {
        super.onDetach()
        EventBus.getDefault().unregister(this)
        onVideoPackageUseSelectedListener = null
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The result goes to the parent fragment manager. Closing with the icon or back gives
        // canceled = true, while a button click gives false.
        parentFragmentManager.setFragmentResult(
            VIDEO_PREVIEW_DIALOG_RESULT_KEY,
            bundleOf(IS_DIALOG_CANCELED to !isUseButtonSelected),
        )
    }

    /**
     * Delivered on the main thread because the handlers change views; event types other than 1 to
     * 4 are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadEvent(event: DownloadEvent) {
        when (event.type) {
            1 -> onDownloadStarted()
            2 -> onDownloadInProgress(event.progress)
            3 -> onDownloadStopped()
            4 -> onDownloadError()
        }
    }

    /**
     * Paired with onResume, so a player exists only while the fragment is resumed.
     */
    override fun onPause() {
        super.onPause()
        releasePlayer()
    }

    override fun onResume() {
        super.onResume()
        initializePlayer()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        initListeners()
        // The job reference is stored before onResume can run initializePlayer, which joins it.
        initViewModelJob =
            viewLifecycleOwner.lifecycleScope.launch {
                initViewModel()
                setUseTemplateBtnText()
            }
        binding.playerView.setShutterBackgroundColor(
            CommonUtils.getThemeAttributeValue(
                context,
                R.attr.colorPrimary,
            ),
        )
        binding.iconView.isVisible = requireArguments().getBoolean(ARG_SHOW_CLOSE_BUTTON, false)
        // Defaults to cancelable; the back callback added next reads this value each time back is
        // pressed.
        isCancelable = requireArguments().getBoolean(ARG_IS_CANCELLABLE, true)
        addOnBackPressedCallback()
    }

    companion object {
        const val VIDEO_PREVIEW_DIALOG_RESULT_KEY = "VIDEO_PREVIEW_DIALOG_RESULT_KEY"
        const val IS_DIALOG_CANCELED = "IS_DIALOG_CANCELED"

        private const val ARG_PACK_ID = "PACK_ID"
        private const val ARG_SHOW_DOWNLOAD_PROGRESS = "SHOW_DOWNLOAD_PROGRESS"
        private const val ARG_SHOW_USE_BUTTON = "ARG_SHOW_USE_BUTTON"
        private const val ARG_SHOW_CLOSE_BUTTON = "SHOW_CLOSE_BUTTON"
        private const val ARG_DOWNLOAD_EFFECT_ON_CLICK = "ARG_DOWNLOAD_EFFECT_ON_CLICK"
        private const val ARG_IS_CANCELLABLE = "ARG_IS_CANCELLABLE"

        val TAG: String = PackageVideoPreviewDialogFragment::class.java.simpleName

        /**
         * Used only by the DefaultDataSource branch of preloadVideo.
         */
        const val DEFAULT_CONNECT_TIMEOUT_MILLIS = 30_000
        const val DEFAULT_READ_TIMEOUT_MILLIS = 30_000
    }
}
