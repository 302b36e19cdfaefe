/*
 * Shows a looping video preview of a style pack in a full-width dialog and lets the user start
 * using that pack. The pack id and choice arrive as arguments and are handed to the view model,
 * which supplies the preview URI and keeps the playback position. A player is built on each
 * resume, seeking to the saved index and position, and released on pause after saving them, so
 * playback picks up where it stopped. The use button dismisses the dialog, logs the start, then
 * runs the supplied action or opens the editor with the pack id and source name.
 */
package com.ixlevia.posters.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView
import com.ixlevia.photostudio.algorithm.NDKBridge
import com.ixlevia.photostudio.utils.AppConstants
import com.ixlevia.photostudio.utils.packs.KeyStreamCipher
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.activity.EditorActivity
import com.ixlevia.posters.utils.Statistics
import com.ixlevia.posters.viewmodel.VideoPreviewViewModel as StyleVideoPreviewViewModel
import media.playback.EncryptedDataSource

class StyleVideoPreviewDialogFragment : DialogFragment() {
    private val viewModel: StyleVideoPreviewViewModel by viewModels()
    private lateinit var exoPlayerView: PlayerView
    private lateinit var placeholder: ImageView
    private var player: ExoPlayer? = null
    /**
     * Held only in the instance and not in the arguments, so a fragment recreated by the system
     * has no action and takes the editor path.
     */
    private var actionOnUseBtn: (() -> Unit)? = null
    private lateinit var useTemplateBtn: Button

    companion object {
        val TAG: String = StyleVideoPreviewDialogFragment::class.java.simpleName

        fun newInstance(packId: Int, choice: String? = null, actionOnUseBtn: (() -> Unit)? = null): StyleVideoPreviewDialogFragment {
            val fragment = StyleVideoPreviewDialogFragment()
            fragment.actionOnUseBtn = actionOnUseBtn
            val args = Bundle().apply {
                putInt("PACK_ID", packId)
                putString("choice_v3", choice)
            }
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return layoutInflater.inflate(R.layout.dialog_fragment_style_video_preview, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewModel()
        initViews(view)
    }

    override fun onResume() {
        super.onResume()
        initializePlayer()
    }

    override fun onPause() {
        super.onPause()
        player?.let {
            // The position is saved before release so that initializePlayer can seek back to it on
            // the next resume.
            viewModel.sourceIndex = it.currentMediaItemIndex
            viewModel.timeMillis = it.currentPosition
            it.release()
        }
        // Nulling the field lets the next onResume build a fresh player.
        player = null
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            // Width is stretched to the screen while height follows the content.
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    private fun initListeners() {
        useTemplateBtn.setOnClickListener {
            dismiss()
            Statistics.logStyleStart(viewModel.packId, null)

            // A supplied action replaces the editor launch; otherwise the editor gets the same
            // PACK_ID key plus the view model's source name.
            actionOnUseBtn?.invoke() ?: startActivity(Intent(activity, EditorActivity::class.java).apply {
                putExtras(Bundle().apply {
                    putInt("PACK_ID", viewModel.packId)
                    putString("choice_v3", viewModel.sourceName)
                })
            })
        }
    }

    private fun initViewModel() {
        val args = requireArguments()
        val packId = args.getInt("PACK_ID")
        val choiceId = args.getString("choice_v3")

        viewModel.setPack(packId, choiceId)
    }

    private fun initViews(view: View) {
        exoPlayerView = view.findViewById(R.id.exo_player_view)
        placeholder = view.findViewById(R.id.placeholder)

        context?.resources?.also { exoPlayerView.setShutterBackgroundColor(it.getColor(R.color.white)) }

        useTemplateBtn = view.findViewById(R.id.useTemplateBtn)

        initListeners()
    }


    private fun initializePlayer() {
        if (player == null) {
            player = ExoPlayer.Builder(requireContext()).build().apply {
                playWhenReady = true
                // Restores the item index and position saved in onPause.
                seekTo(viewModel.sourceIndex, viewModel.timeMillis)
                // repeat mode: all
                repeatMode = Player.REPEAT_MODE_ALL

            }
            exoPlayerView.player = player
        }

        player?.let {
            val mediaItem = MediaItem.fromUri(viewModel.videoPreviewUri)
            // Encrypted previews are read through a key-based data source
            val keySource =  if (AppConstants.isNotProBuild) KeyStreamCipher(NDKBridge().getKey(viewModel.packId).toByteArray()) else null
            val dataSource: DataSource = keySource?.let { EncryptedDataSource(DataSpec(viewModel.videoPreviewUri), it) } ?: DefaultDataSource(requireContext(), true)
            // The factory hands back this one data source instance on every request.
            val dataSourceFactory = DataSource.Factory { dataSource }
            val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(mediaItem)

            // Passing false keeps the seek done at build time instead of resetting the position.
            it.setMediaSource(mediaSource, false)
            it.prepare()
        }

        // One listener is added per player, because each player built here is released and
        // replaced after a pause; any playback error hides the video and shows the placeholder
        // with a toast.
        player?.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                placeholder.visibility = View.VISIBLE
                exoPlayerView.visibility = View.GONE
                Toast.makeText(activity, R.string.no_internet_connection, Toast.LENGTH_LONG).show()
            }
        })
    }
}
