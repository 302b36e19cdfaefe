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
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.m1_2
import com.google.android.exoplayer2.r1_2
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.z0_2
import com.ixlevia.photostudio.algorithm.NDKBridge
import com.ixlevia.photostudio.utils.ContentSettings
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.activity.EditorActivity
import com.ixlevia.posters.utils.Statistics
import com.ixlevia.posters.viewmodel.StyleVideoPreviewViewModel
import datasource.EncodedDataSource
import n5.i_2
import n5.p_2
import packs.EncryptionKey

class StyleVideoPreviewDialogFragment : DialogFragment() {
    private val viewModel: StyleVideoPreviewViewModel by viewModels()
    private lateinit var exoPlayerView: PlayerView
    private lateinit var placeholder: ImageView
    private var player: r1_2? = null
    /**
     * Kept only in this field, not in the arguments, so a recreated fragment has null here and
     * opens the editor instead.
     */
    private var actionOnUseBtn: (() -> Unit)? = null
    private lateinit var useTemplateBtn: Button

    companion object {
        val TAG: String = StyleVideoPreviewDialogFragment::class.java.simpleName

        fun newInstance(packId: Int, choice: String? = null, actionOnUseBtn: (() -> Unit)? = null): StyleVideoPreviewDialogFragment {
            val fragment = StyleVideoPreviewDialogFragment()
            fragment.actionOnUseBtn = actionOnUseBtn
            val args = Bundle().apply {
                // These keys must match the ones read in initViewModel and sent to EditorActivity.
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
        // The player is created here and released in onPause, so it exists only between these two
        // callbacks.
        initializePlayer()
    }

    override fun onPause() {
        super.onPause()
        // Window and position are saved before release, so onResume can rebuild the player from
        // the view model. Nulling player lets initializePlayer create a new one.
        player?.let {
            viewModel.currentWindow = it.E()
            viewModel.playbackPosition = it.f1()
            it.release()
        }
        player = null
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            // Runs in onStart, once the dialog window exists, to stretch it to full width.
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    private fun initListeners() {
        useTemplateBtn.setOnClickListener {
            dismiss()
            Statistics.onTemplateUsed(viewModel.packId)

            // invoke() yields Unit only when a callback is set, so the editor opens only when
            // actionOnUseBtn is null.
            actionOnUseBtn?.invoke() ?: startActivity(Intent(activity, EditorActivity::class.java).apply {
                putExtras(Bundle().apply {
                    putInt("PACK_ID", viewModel.packId)
                    putString("choice_v3", viewModel.choice)
                })
            })
        }
    }

    private fun initViewModel() {
        val args = requireArguments()
        // getInt returns 0 when PACK_ID is missing.
        val packId = args.getInt("PACK_ID")
        val choiceId = args.getString("choice_v3")

        viewModel.setup(packId, choiceId)
    }

    private fun initViews(view: View) {
        exoPlayerView = view.findViewById(R.id.exo_player_view)
        placeholder = view.findViewById(R.id.placeholder)

        context?.resources?.also { exoPlayerView.setShutterBackgroundColor(it.getColor(R.color.white)) }

        useTemplateBtn = view.findViewById(R.id.useTemplateBtn)

        initListeners()
    }


    private fun initializePlayer() {
        // Creates a player only when none exists, so a second onResume without onPause reuses the
        // current one.
        if (player == null) {
            player = r1_2.a_2(requireContext()).b().apply {
                v0(true)
                // Passes back the values saved in onPause.
                N(viewModel.currentWindow, viewModel.playbackPosition)
                // repeat mode: all
                J0(2)

            }
            exoPlayerView.player = player
        }

        player?.let {
            val mediaItem = z0_2.d(viewModel.videoPreviewUri)
            // Encrypted previews are read through a key-based data source
            val keySource =  if (ContentSettings.isEncrypted) EncryptionKey(NDKBridge().getKey(viewModel.packId).toByteArray()) else null
            val dataSource: i_2 = keySource?.let { EncodedDataSource.Builder().setKey(it).build() } ?: p_2(requireContext(), true)
            // The factory returns the same data source instance on every request.
            val dataSourceFactory = i_2.a_2 { dataSource }
            val mediaSource = com.google.android.exoplayer2.source.r_2.b_2(dataSourceFactory)
                            .b(mediaItem)

            it.t1(mediaSource)
            it.j()
        }

        // Any playback error, whatever its cause, hides the player, shows the placeholder and
        // reports no internet connection.
        player?.y0(object : m1_2.d_2 {
            override fun W(error: PlaybackException) {
                placeholder.visibility = View.VISIBLE
                exoPlayerView.visibility = View.GONE
                Toast.makeText(activity, R.string.no_internet_connection, Toast.LENGTH_LONG).show()
            }
        })
    }
}
