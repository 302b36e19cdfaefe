/*
 * Runs a dialog for choosing a clip's audio (none, a music-store track or a user-picked file),
 * with fade-in, fade-out, repeat and volume options and a preview player. The selection lives in a
 * mutable AudioCookie that is read from the arguments, changed by the radio buttons, checkboxes,
 * seek bar and activity results, and handed to the host listener when the value view is clicked.
 * checkUI rebuilds the visible state from that cookie and the player after each change, so the
 * cookie is the single source the views follow. onViewCreated runs onInit, which creates the
 * player before the cookie is read, so setAudioCookies and preparePlayer have a player to
 * configure.
 */
package com.ixlevia.clipstudio.ui.dialogues

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RadioGroup
import android.widget.SeekBar
import androidx.annotation.IdRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.view.children
import androidx.core.widget.CompoundButtonCompat
import androidx.fragment.app.DialogFragment
import app.context.StudioLib
import com.ixlevia.clipstudio.data.AudioCookie
import com.ixlevia.clipstudio.data.ClipAudioType
import com.ixlevia.clipstudio.data.Interval
import com.ixlevia.clipstudio.ui.activities.MusicStoreActivity
import com.ixlevia.posters.R
import ui.binding.OptionsPanelBinding as FragmentDialogSetAudioBinding
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.ContentUriUtils
import com.ixlevia.photostudio.utils.MusicPackManager
import com.ixlevia.photostudio.utils.activity_result_api.PickAudioHandler
import logging.Logger
import media.playback.AudioFadePlayer
import viewutil.viewBinding
import java.io.File
import java.util.Locale
import kotlin.math.min

class AudioSettingsDialogFragment : DialogFragment(R.layout.fragment_dialog_set_audio),
    View.OnClickListener,
    RadioGroup.OnCheckedChangeListener,
    AudioFadePlayer.PlayEndedListener {

    /**
     * Current selection; null until arguments supply one, and cleared by onCheckedChanged before
     * onClick replaces it with a NONE cookie when the third radio button is tapped.
     */
    private var cookie: AudioCookie? = null
    /**
     * Resolved once in onInit from the activity or parent fragment; stays null if neither
     * implements the interface, and then the choice is never delivered.
     */
    private var listener: AudioCookieListener? = null
    /**
     * Created in onInit and released in onDestroy; every other use is null-safe, so calls before
     * onInit do nothing.
     */
    private var mediaPlayer: AudioFadePlayer? = null
    /**
     * Set only by newInstance and held as a plain field rather than in the arguments, so a
     * fragment re-created by the system has it null.
     */
    private var onChooseMusicOptionClicked: (() -> Unit)? = null

    private val binding by viewBinding(FragmentDialogSetAudioBinding::bind)

    var colorStateList: ColorStateList? = null
    /**
     * Shared volume for the seek bar, the player's maxVolume and every cookie built here; 50 until
     * a cookie from the arguments replaces it.
     */
    private var volume = 50

    interface AudioCookieListener {
        fun onAudioCookieSelected(audioCookie: AudioCookie)
    }

    /**
     * Request code 121 is used for the picker; picked uris arrive in onPickAudioResult.
     */
    private val pickAudio = PickAudioHandler(this, 121) { uris ->
        onPickAudioResult(uris)
    }

    /**
     * With no cookie the type is treated as NONE, so the dialog shows its compact, no-audio
     * layout.
     */
    private fun checkUI() {
        val clipAudioType = cookie?.clipAudioType ?: ClipAudioType.NONE

        // A content uri takes precedence over a plain file path
        val fileName = if (!cookie?.audioPath?.uri.isNullOrEmpty()) {
            // getDisplayName may give null; the isNullOrEmpty check below then hides the summary.
            ContentUriUtils.getDisplayName(Uri.parse(cookie?.audioPath?.uri))
        } else if (!cookie?.audioPath?.path.isNullOrEmpty()) {
            cookie?.audioPath?.path?.let { File(it).name }
        } else {
            ""
        }

        binding.summaryView.apply {
            // The summary needs both a file name and a type other than NONE; INVISIBLE keeps its
            // space in the layout.
            if (!fileName.isNullOrEmpty() && clipAudioType != ClipAudioType.NONE) {
                visibility = View.VISIBLE
                text = fileName.capitalize(Locale.getDefault())
            } else {
                text = ""
                visibility = View.INVISIBLE
            }
        }

        binding.optionGroup.apply {
            // Detached so this programmatic check does not reach onCheckedChanged, which would
            // null the cookie when radio_button_three is checked for a NONE selection.
            setOnCheckedChangeListener(null)
            when (clipAudioType) {
                ClipAudioType.THEME -> check(R.id.radio_button_one)
                // The else branch covers both NONE and a missing cookie.
                ClipAudioType.CUSTOM -> check(R.id.radio_button_two)
                else -> check(R.id.radio_button_three)
            }
            setOnCheckedChangeListener(this@AudioSettingsDialogFragment)
        }
        binding.apply {
            // Full-screen layout while audio is selected, compact window otherwise.
            setScreenSizeMode(clipAudioType != ClipAudioType.NONE)
            if (clipAudioType != ClipAudioType.NONE) {
                thirdRow.visibility = View.VISIBLE
                firstRow.visibility = View.VISIBLE
                // A null repeat shows as unchecked here, unlike setupAudioCheckBox, which defaults
                // to checked.
                thirdCheckBox.isChecked = cookie?.repeat == true
                seekBar.visibility = View.VISIBLE
                previewImage.visibility = View.VISIBLE
                // iconFirst is shown during playback and iconSecond (play) when idle; onPlayEnded
                // restores the idle pair.
                if (mediaPlayer?.isPlaying == true) {
                    iconFirst.visibility = View.VISIBLE
                    iconSecond.visibility = View.INVISIBLE
                } else {
                    iconFirst.visibility = View.INVISIBLE
                    iconSecond.visibility = View.VISIBLE
                }
            } else {
                thirdRow.visibility = View.GONE
                firstRow.visibility = View.GONE
                seekBar.visibility = View.GONE
                previewImage.visibility = View.GONE
                iconFirst.visibility = View.GONE
                iconSecond.visibility = View.GONE
                // Clearing the audio also pauses any running preview.
                stop()
            }
        }
    }

    private fun createColorStateList(): ColorStateList {
        val states = arrayOf(
            intArrayOf(-android.R.attr.state_checked),
            intArrayOf(android.R.attr.state_checked)
        )
        val colors = intArrayOf(
            ContextCompat.getColor(requireContext(), R.color.color_unchecked),
            ContextCompat.getColor(requireContext(), R.color.color_checked)
        )
        return ColorStateList(states, colors)
    }

    private fun createMediaPlayer() {
        // maxVolume starts from the current volume, which is still 50 here because the cookie is
        // read afterwards.
        mediaPlayer = AudioFadePlayer(requireContext(), playEndedListener = this).apply { maxVolume = volume }
    }

    private fun onInit() {
        // The activity is checked first, so it wins when both it and the parent fragment implement
        // the listener.
        if (activity is AudioCookieListener) {
            listener = activity as AudioCookieListener
        } else if (parentFragment is AudioCookieListener) {
            listener = parentFragment as AudioCookieListener
        }
        StudioLib.logEventPairs("Add audio dialog", arrayOf("event", "open"))
        setRadioButtonsTint()
        // The player must exist before readAudioCookies, because setAudioCookies sets its
        // maxVolume and preparePlayer returns early without it.
        createMediaPlayer()
        readAudioCookies()
        preparePlayer()
        // Runs after the cookie is read so the checkboxes start from its fade and repeat values.
        setupAudioCheckBox()
        setClickListeners()
        // Attached last, after setAudioCookies has already moved the seek bar, so that initial
        // move never reached this listener.
        setupVolumeBar()
        updateVolumeIcon()
    }

    /**
     * An empty list leaves the previous cookie in place, but checkUI still runs so the radio group
     * returns to the option matching that cookie.
     */
    private fun onPickAudioResult(uris: List<Uri>) {
        if (uris.isNotEmpty()) {
            // Fade and repeat come from the checkboxes and volume from the dialog, so options set
            // before picking carry over; packId -1 marks no store pack.
            cookie = AudioCookie(
                clipAudioType = ClipAudioType.CUSTOM,
                audioPath = PhotoPath.of("", uris.first().toString()),
                interval = null,
                fadeStart = binding.secondCheckBox.isChecked,
                fadeEnd = binding.firstCheckBox.isChecked,
                volume = volume,
                packId = -1,
                repeat = binding.thirdCheckBox.isChecked,
            )
            preparePlayer()
        }
        checkUI()
    }

    /**
     * Does nothing without a cookie, for the NONE type or without a path; null fade flags count as
     * off.
     */
    private fun play() {
        cookie?.let {
            if (it.clipAudioType != ClipAudioType.NONE && it.audioPath != null) {
                mediaPlayer?.apply {
                    setFadeIn(it.fadeStart == true)
                    setFadeOut(it.fadeEnd == true)
                    startPlayback(1500L)
                }
                // The icons switch to the playing pair even when no player exists.
                binding.iconFirst.visibility = View.VISIBLE
                binding.iconSecond.visibility = View.INVISIBLE
            }
        }
    }

    private fun preparePlayer() {
        val path = cookie?.audioPath
        val clipAudioType = cookie?.clipAudioType
        // A null cookie gives a null type, not NONE, but its null path still ends here.
        if (clipAudioType == ClipAudioType.NONE || path == null) {
            return
        }
        val player = mediaPlayer ?: return
        val filePath = path.path
        // An empty uri string is passed as null, leaving only the file path to the player.
        val fileUri = path.uri?.takeIf { it.isNotEmpty() }?.toUri()
        // The last argument is true only for store (THEME) tracks.
        player.prepareSource(filePath, fileUri, clipAudioType == ClipAudioType.THEME)
    }

    private fun readAudioCookies() {
        // A missing bundle or a null fromBundle result leaves the cookie null; the stored copy is
        // what the dialog's controls then change.
        arguments?.getBundle(EXTRA_AUDIO_COOKIE_BUNDLE)?.apply {
            AudioCookie.fromBundle(this)?.let { setAudioCookies(it.copy()) }
        }
        checkUI()
    }

    /**
     * Errors from releasing are logged rather than thrown, so onDestroy still reaches
     * super.onDestroy.
     */
    private fun release() {
        try {
            mediaPlayer?.release()
        } catch (e: Exception) {
            Logger.logError(e)
        }
    }

    private fun setAudioCookies(cookie: AudioCookie) {
        this.cookie = cookie
        // The cookie's volume replaces the dialog's volume, so a new store track keeps the volume
        // that was passed in from the current selection.
        volume = cookie.volume
        // This is set before setupVolumeBar attaches its listener, so the player's maxVolume is
        // set here too.
        binding.seekBar.progress = volume
        mediaPlayer?.maxVolume = volume
        checkUI()
    }

    /**
     * Radio buttons get click listeners for their actions; the group's checked listener only
     * clears the cookie.
     */
    private fun setClickListeners() {
        binding.apply {
            labelView.setOnClickListener(this@AudioSettingsDialogFragment)
            valueView.setOnClickListener(this@AudioSettingsDialogFragment)
            iconSecond.setOnClickListener(this@AudioSettingsDialogFragment)
            iconFirst.setOnClickListener(this@AudioSettingsDialogFragment)
            optionGroup.setOnCheckedChangeListener(this@AudioSettingsDialogFragment)
            radioButtonThree.setOnClickListener(this@AudioSettingsDialogFragment)
            radioButtonOne.setOnClickListener(this@AudioSettingsDialogFragment)
            thirdRow.setOnClickListener(this@AudioSettingsDialogFragment)
            radioButtonTwo.setOnClickListener(this@AudioSettingsDialogFragment)
        }
    }

    private fun setRadioButtonsTint() {
        colorStateList = createColorStateList()
        // Each child of optionGroup is cast to CompoundButton, so any other child type would throw
        // here.
        binding.optionGroup.children.forEach { button ->
            CompoundButtonCompat.setButtonTintList(button as CompoundButton, colorStateList)
        }
    }

    private fun setScreenSizeMode(show: Boolean) {
        dialog?.let {
            if (show) {
                // The listener removes itself on its first call, so it adjusts the margins once
                // per call with show set to true.
                binding.root.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View?,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        v?.removeOnLayoutChangeListener(this)
                        // Move the buttons to the bottom of the screen when the content is shorter than it
                        if (binding.secondRow.height < resources.displayMetrics.heightPixels) {
                            val endMargin = resources.getDimensionPixelSize(R.dimen.dimenEndMargin)
                            binding.labelView.apply {
                                (layoutParams as ConstraintLayout.LayoutParams).setMargins(
                                    0,
                                    resources.displayMetrics.heightPixels -
                                            binding.secondRow.height -
                                            binding.labelView.height,
                                    endMargin,
                                    0
                                )
                                requestLayout()
                            }
                            binding.valueView.apply {
                                (layoutParams as ConstraintLayout.LayoutParams).setMargins(
                                    0,
                                    resources.displayMetrics.heightPixels -
                                            binding.secondRow.height -
                                            binding.labelView.height,
                                    endMargin,
                                    0
                                )
                                requestLayout()
                            }
                        }
                    }
                })
                // MATCH_PARENT in both directions is what gives heightPixels meaning for the
                // margin sum above.
                it.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            } else {
                val displayMetrics = requireContext().resources.displayMetrics
                // The width follows the shorter side, so it does not change with rotation: a
                // 1080×2400 display gives 918 px.
                val width = min(displayMetrics.widthPixels, displayMetrics.heightPixels) * 0.85f
                val top = resources.getDimensionPixelSize(R.dimen.dimenTopMargin)
                val end = resources.getDimensionPixelSize(R.dimen.dimenEndMargin)
                // Restores the fixed top and end margins that the full-screen mode replaced.
                binding.labelView.apply {
                    (layoutParams as ConstraintLayout.LayoutParams).setMargins(
                        0,
                        top,
                        end,
                        0
                    )
                    requestLayout()
                }
                binding.valueView.apply {
                    (layoutParams as ConstraintLayout.LayoutParams).setMargins(
                        0,
                        top,
                        end,
                        0
                    )
                    requestLayout()
                }
                it.window?.setLayout(width.toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }
    }

    private fun setupAudioCheckBox() {
        binding.thirdCheckBox.apply {
            // Defaults to checked when there is no cookie or its repeat value is null.
            isChecked = cookie?.repeat ?: true
            // With a null cookie these listeners store nothing; the checkbox state is read when
            // the next cookie is built.
            setOnCheckedChangeListener { _, isChecked ->
                cookie?.repeat = isChecked
            }
        }
        binding.secondCheckBox.apply {
            isChecked = cookie?.fadeStart == true
            setOnCheckedChangeListener { _, isChecked ->
                cookie?.fadeStart = isChecked
            }
        }
        binding.firstCheckBox.apply {
            isChecked = cookie?.fadeEnd == true
            setOnCheckedChangeListener { _, isChecked ->
                cookie?.fadeEnd = isChecked
            }
        }
    }

    /**
     * Every progress change after this point, including setAudioCookies moving the bar after a
     * store result, updates the volume, the cookie, the player and the icon together.
     */
    private fun setupVolumeBar() {
        binding.seekBar.setProgress(volume)
        binding.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                volume = progress
                cookie?.volume = progress
                mediaPlayer?.maxVolume = volume
                updateVolumeIcon()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    private fun stop() {
        // Pauses rather than releases, so play can start the same prepared source again.
        mediaPlayer?.takeIf { it.isPlaying }?.pausePlayback()
    }

    /**
     * Ranges: 0 is mute, 1–24 one bar, 25–49 two bars, 50 and above three; a volume of 30 shows
     * two bars.
     */
    private fun updateVolumeIcon() {
        when {
            volume == 0 -> binding.previewImage.setImageResource(R.drawable.ic_volume_mute)
            volume < 25 -> binding.previewImage.setImageResource(R.drawable.ic_volume_bar_1)
            volume < 50 -> binding.previewImage.setImageResource(R.drawable.ic_volume_bar_2)
            else -> binding.previewImage.setImageResource(R.drawable.ic_volume_bar_3)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 120 matches the request code used to open MusicStoreActivity in onClick.
        if (requestCode == 120) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // -1 doubles as the missing-extra default and a "no track" result, both of which
                // leave the cookie unchanged.
                val musicId = data.getIntExtra("EXTRA_MUSIC_ID", -1)
                if (musicId != -1) {
                    val packOperation = MusicPackManager.instance.getPack(musicId)
                    try {
                        // The local path is where the track was downloaded: folder + file name + ".mp3".
                        val selectedLocalPath = packOperation.path + packOperation.fileName + ".mp3"
                        // Built like the picker's cookie but with the store pack id and an
                        // Interval of -1 values; an exception while building it is logged and the
                        // previous cookie stays.
                        setAudioCookies(
                            AudioCookie(
                                clipAudioType = ClipAudioType.THEME,
                                audioPath = PhotoPath.ofPath(selectedLocalPath),
                                interval = Interval(-1L, -1L),
                                fadeStart = binding.secondCheckBox.isChecked,
                                fadeEnd = binding.firstCheckBox.isChecked,
                                volume = volume,
                                packId = musicId,
                                repeat = binding.thirdCheckBox.isChecked
                            )
                        )
                        // setAudioCookies has already run checkUI; the player is then pointed at
                        // the new track.
                        preparePlayer()
                    } catch (e: Exception) {
                        Logger.logError(e)
                    }
                }
            } else {
                // A cancelled store visit refreshes the UI so the radio group matches the
                // unchanged cookie again.
                checkUI()
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCheckedChanged(group: RadioGroup, @IdRes checkedId: Int) {
        // Only the third button is handled here; checking the others leaves the cookie alone until
        // a store or picker result replaces it.
        if (checkedId == R.id.radio_button_three) {
            cookie = null
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Closes without delivering anything to the listener.
            R.id.label_view -> dismiss()
            R.id.value_view -> {
                // With no cookie, nothing is sent to the listener before dismissing.
                cookie?.let {
                    listener?.onAudioCookieSelected(it)
                }
                dismiss()
            }
            R.id.icon_second -> {
                // Pausing first makes a repeated tap restart the preview with the current fade
                // settings.
                stop()
                play()
            }
            R.id.radio_button_three -> {
                cookie = AudioCookie(
                    clipAudioType = ClipAudioType.NONE,
                    audioPath = null,
                    interval = null,
                    fadeStart = binding.secondCheckBox.isChecked,
                    fadeEnd = binding.firstCheckBox.isChecked,
                    volume = volume,
                    packId = -1,
                    repeat = binding.thirdCheckBox.isChecked
                )
                StudioLib.logEventPairs("Add audio dialog", arrayOf("event", "set none"))
                checkUI()
            }
            R.id.radio_button_one -> {
                StudioLib.logEventPairs("Add audio dialog", arrayOf("event", "set theme"))
                onChooseMusicOptionClicked?.invoke()
                val intent = Intent(context, MusicStoreActivity::class.java)
                cookie?.let {
                    // The current pack id is sent only when the current selection is a store
                    // track, so the store can open on it.
                    if (it.clipAudioType == ClipAudioType.THEME) {
                        intent.putExtra("EXTRA_MUSIC_ID", it.packId)
                    }
                }
                startActivityForResult(intent, 120)
            }
            R.id.radio_button_two -> {
                StudioLib.logEventPairs("Add audio dialog", arrayOf("event", "set custom"))
                onChooseMusicOptionClicked?.invoke()
                pickAudio.pick()
            }
            R.id.icon_first -> {
                // Switching to the idle icons; the pause itself comes from the stop call after
                // this when-block.
                binding.iconSecond.visibility = View.VISIBLE
                binding.iconFirst.visibility = View.INVISIBLE
            }
            R.id.third_row -> {
                binding.thirdCheckBox.isChecked = !binding.thirdCheckBox.isChecked
            }
        }
        // Every click except play pauses the preview, including dismissing and opening the store
        // or picker.
        if (v.id != R.id.icon_second) stop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing theme gives 0, which lets setStyle use its default theme.
        setStyle(STYLE_NO_TITLE, arguments?.getInt(EXTRA_THEME) ?: 0)
    }

    override fun onDestroy() {
        release()
        super.onDestroy()
    }

    override fun onPause() {
        // Pausing here stops the preview while the store or picker is in front.
        stop()
        super.onPause()
    }

    override fun onPlayEnded() {
        // Called by the player when playback finishes, so the play icon returns without a tap.
        binding.iconFirst.visibility = View.INVISIBLE
        binding.iconSecond.visibility = View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        // Runs after onStart's compact sizing, so checkUI can switch to full screen when audio is
        // selected, and after results from the store or picker.
        checkUI()
    }

    override fun onStart() {
        super.onStart()
        dialog?.let {
            val displayMetrics = requireContext().resources.displayMetrics
            // Same compact size as setScreenSizeMode(false); applied on each start and possibly
            // replaced in onResume.
            val width = min(displayMetrics.widthPixels, displayMetrics.heightPixels) * WIDTH_PERCENT
            it.window?.setLayout(width.toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // onInit runs here because every step it takes needs the view binding.
        onInit()
    }

    companion object {
        const val EXTRA_AUDIO_COOKIE_BUNDLE = "EXTRA_AUDIO_COOKIE_BUNDLE"
        const val EXTRA_THEME = "EXTRA_THEME"
        private const val WIDTH_PERCENT = 0.85f

        /**
         * The bundle is stored unchanged and parsed later by AudioCookie.fromBundle; the callback
         * goes on the instance, not in the arguments.
         */
        fun newInstance(
            audioCookieBundle: Bundle,
            theme: Int,
            onChooseMusicOptionClicked: (() -> Unit)?
        ): AudioSettingsDialogFragment {

            val fragment = AudioSettingsDialogFragment()
            fragment.onChooseMusicOptionClicked = onChooseMusicOptionClicked

            val arguments = Bundle().apply {
                putBundle(EXTRA_AUDIO_COOKIE_BUNDLE, audioCookieBundle)
                putInt(EXTRA_THEME, theme)
            }
            fragment.arguments = arguments
            return fragment
        }
    }
}
