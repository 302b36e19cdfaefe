/*
 * Shows the app's settings screen: each checkbox and spinner starts from a value in StudioLib's
 * remote config and writes its new value back as soon as it changes. The duration, speed and fps
 * spinners start from a Clip passed in the intent's "CLIP_ARGUMENTS" bundle, or from stored values
 * when there is none. Their starting indexes are kept so that onBackPressed can detect changes. On
 * back, the activity returns a result Intent carrying a new Clip and/or an ads-update flag. The
 * save folder is picked through a document tree whose result arrives in onActivityResult, and the
 * style folder through a result launcher that moves the styles inside a coroutine while a progress
 * dialog is shown.
 */
package com.ixlevia.posters.ui.activity

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope

import app.ui.adapters.StyledArrayAdapter
import app.context.StudioLib
import app.posters.copy.DocumentCopier

import com.google.android.gms.ads.MobileAds
import com.ixlevia.photostudio.lazyNone
import com.ixlevia.photostudio.utils.ActivityTracker
import com.ixlevia.photostudio.utils.ContentUriUtils
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.activity_result_api.OpenDocumentTreeContract
import com.ixlevia.photostudio.visual.components.GridPainter
import com.ixlevia.posters.R
import com.ixlevia.posters.data.style.Clip
import com.ixlevia.posters.ui.fragment.ProgressDialogWithAd
import com.ixlevia.posters.utils.ColorTheme
import com.ixlevia.posters.utils.PosterConstants
import com.ixlevia.posters.utils.VideoQuality
import com.ixlevia.posters.utils.changeCustomStyleSavePath
import com.ixlevia.posters.utils.config.AppRemoteConfig
import com.ixlevia.posters.utils.tintToolbar

import java.io.File

import kotlinx.coroutines.launch

/**
 * Also the click handler for the settings rows: onClick maps row ids to checkbox toggles, folder
 * pickers or opening a spinner's dropdown.
 */
class SettingsActivity : AppCompatActivity(), View.OnClickListener {
    private lateinit var autoSaveCheckBox: AppCompatCheckBox
    private lateinit var pushCheckBox: AppCompatCheckBox
    private lateinit var adsSoundCheckBox: AppCompatCheckBox
    private lateinit var showGridCheckBox: AppCompatCheckBox
    private lateinit var allowAttachingCheckBox: AppCompatCheckBox
    private lateinit var centeringLinesCheckBox: AppCompatCheckBox
    private lateinit var videoQualitySpinner: AppCompatSpinner
    private lateinit var photoQualitySpinner: AppCompatSpinner
    private lateinit var themeSpinner: AppCompatSpinner
    private lateinit var updateServerInfo: TextView
    private lateinit var clipDurationSpinner: AppCompatSpinner
    private lateinit var clipSpeedSpinner: AppCompatSpinner
    private lateinit var clipFpsSpinner: AppCompatSpinner
    /**
     * Live spinner positions, updated by the spinner listeners and read by onBackPressed to build
     * the returned Clip.
     */
    private var durationIndex = 0
    private var videoQualityIndex = 0
    private var speedIndex = 0
    private var fpsIndex = 0
    /**
     * Positions the clip spinners had once setupClipSpinners finished; onBackPressed compares the
     * live indexes against them to decide whether a Clip goes into the result.
     */
    private var savedDurationIndex = 0
    private var savedSpeedIndex = 0
    private var savedFpsIndex = 0
    /**
     * Ads-sound state at creation, compared on back to decide whether to add SHOULD_UPDATE_ADS to
     * the result.
     */
    private var adsSoundInitial = false
    /**
     * Login dialog, kept so onBackPressed can check whether it is still showing.
     */
    private var currentDialog: AlertDialog? = null

    /**
     * Created on first use, which is the style-folder launcher callback.
     */
    private val progressDialog by lazyNone { ProgressDialogWithAd() }

    /**
     * Stores the chosen position itself, not a label, so a stored value is an index into
     * photo_quality_array.
     */
    class PhotoQualityListener: AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            StudioLib.getRemoteConfig().setInt("PHOTO_QUALITY_V2", position)
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    /**
     * Maps the spinner position onto a ColorTheme constant by ordinal, so theme_array must list
     * its entries in the enum's order; any constant other than DARK_THEME or LIGHT_THEME follows
     * the system setting.
     */
    class ColorThemeListener: AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            StudioLib.getRemoteConfig().setInt("COLOR_THEME", position)
            val colorTheme = ColorTheme.values()[position]
            val nightMode = when (colorTheme) {
                ColorTheme.DARK_THEME -> AppCompatDelegate.MODE_NIGHT_YES
                ColorTheme.LIGHT_THEME -> AppCompatDelegate.MODE_NIGHT_NO
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
            // Sets AppCompat's night mode for the whole app, not only for this screen.
            AppCompatDelegate.setDefaultNightMode(nightMode)
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    /**
     * For each clip setting, finds the starting index, attaches the adapter, selects that index,
     * records it as the saved baseline, and only then attaches the listener that persists later
     * picks.
     */
    private fun setupClipSpinners() {
        // The bundle may be missing; the clip == null branch below then falls back to the stored
        // settings.
        val clipArg = intent.getBundleExtra("CLIP_ARGUMENTS")
        val clip = Clip.getClip(clipArg)

        val durationStrings = resources.getStringArray(R.array.video_duration_array)
        // indexOf matches the exact string and gives -1 when no entry matches. For example, a clip
        // duration of 10 is looked up as "10".
        durationIndex = if (clip == null) {
            val settingsDuration = StudioLib.getRemoteConfig().getString("CLIP_DURATION_SETTING")
            durationStrings.indexOf(settingsDuration)
        } else {
            durationStrings.indexOf(clip.duration.toString())
        }
        clipDurationSpinner = findViewById(R.id.durations_spinner)
        val durationsAdapter = StyledArrayAdapter(
            /* context = */ this,
            /* resource = */ android.R.layout.simple_spinner_item,
            /* values = */ resources.getStringArray(R.array.video_duration_array).toList())
        durationsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        clipDurationSpinner.adapter = durationsAdapter
        clipDurationSpinner.setSelection(durationIndex)
        savedDurationIndex = durationIndex
        clipDurationSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                durationIndex = position
                val durations = resources.getStringArray(R.array.video_duration_array)
                // The duration is stored as the array's string entry, so reading it back with
                // indexOf above finds the same entry.
                StudioLib.getRemoteConfig().setString("CLIP_DURATION_SETTING", durations[durationIndex])
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // The speed comes from the clip when present, otherwise from PHOTO_BOOK_SPEED, and its
        // position in PosterConstants.cropScales (found by exact float equality) is the spinner
        // index, so video_speed_array must follow cropScales' order.
        speedIndex = PosterConstants.cropScales.indexOfFirst { it == (clip?.speed ?: StudioLib.getRemoteConfig().getFloat("PHOTO_BOOK_SPEED")) }
        clipSpeedSpinner = findViewById(R.id.speed_spinner)
        val speedAdapter = StyledArrayAdapter(
            /* context = */ this,
            /* resource = */ android.R.layout.simple_spinner_item,
            /* values = */ resources.getStringArray(R.array.video_speed_array).toList())
        speedAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        clipSpeedSpinner.adapter = speedAdapter
        clipSpeedSpinner.setSelection(speedIndex)
        savedSpeedIndex = speedIndex
        clipSpeedSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                speedIndex = position
                StudioLib.getRemoteConfig().setString("PHOTO_BOOK_SPEED", PosterConstants.cropScales[speedIndex].toString())
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Same lookup as speed: the fps comes from the clip or PHOTO_BOOK_FPS, and its position in
        // PosterConstants.fpsOptions is the spinner index, so video_fps_array must line up with
        // fpsOptions.
        fpsIndex = PosterConstants.fpsOptions.indexOfFirst { it == (clip?.fps ?: StudioLib.getRemoteConfig().getInt("PHOTO_BOOK_FPS")) }
        clipFpsSpinner = findViewById(R.id.fps_spinner)
        val fpsValuesList = resources.getStringArray(R.array.video_fps_array).toList()
        val fpsAdapter = StyledArrayAdapter(this, android.R.layout.simple_spinner_item, fpsValuesList)
        fpsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        clipFpsSpinner.adapter = fpsAdapter
        clipFpsSpinner.setSelection(fpsIndex)
        savedFpsIndex = fpsIndex
        clipFpsSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                fpsIndex = position
                StudioLib.getRemoteConfig().setString("PHOTO_BOOK_FPS", PosterConstants.fpsOptions[fpsIndex].toString())
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * Wires every control to its config key and then calls setupClipSpinners and the two
     * path-section refreshes; the row click listeners only fire after onCreate returns, so the
     * lateinit spinners they use are assigned by then.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setupToolbar()

        val consentButton = findViewById<View>(R.id.gdpr_consent)
        // The consent row appears only when ActivityTracker reports that consent is required;
        // otherwise it is removed from the layout.
        if (ActivityTracker.isConsentRequired()) {
            ActivityTracker.setupConsentButton(this, consentButton)
        } else {
            consentButton.isGone = true
        }

        autoSaveCheckBox = findViewById(R.id.auto_save_check_box)
        autoSaveCheckBox.isChecked = StudioLib.getRemoteConfig().getBoolean("AUTO_SAVE_PROJECT")
        autoSaveCheckBox.setOnCheckedChangeListener { _, isChecked ->
            StudioLib.getRemoteConfig().setBoolean("AUTO_SAVE_PROJECT", isChecked) }

        pushCheckBox = findViewById(R.id.push_check_box)
        pushCheckBox.isChecked = StudioLib.getRemoteConfig().getBoolean("IS_PUSH_ENABLED")
        pushCheckBox.setOnCheckedChangeListener { _, isChecked ->
            StudioLib.getRemoteConfig().setBoolean("IS_PUSH_ENABLED", isChecked) }

        adsSoundCheckBox = findViewById(R.id.ads_sound_check_box)
        adsSoundCheckBox.isChecked = StudioLib.getRemoteConfig().getBoolean("IS_ADS_SOUND_ENABLED")
        // Read after isChecked is set from config, so it holds the stored value and not the layout
        // default.
        adsSoundInitial = adsSoundCheckBox.isChecked
        adsSoundCheckBox.setOnCheckedChangeListener { _, isChecked ->
            StudioLib.getRemoteConfig().setBoolean("IS_ADS_SOUND_ENABLED", isChecked)
            // Any exception from the ads SDK calls is swallowed, so the stored preference stays
            // changed even when muting fails.
            try {
                MobileAds.setAppMuted(!isChecked)
                MobileAds.setAppVolume(if (isChecked) 1.0f else 0.0f)
            } catch (ignored: Exception) {}
        }

        showGridCheckBox = findViewById(R.id.show_grid_check_box)
        // Stored as an int, where 1 means shown and anything else means hidden.
        showGridCheckBox.isChecked = StudioLib.getRemoteConfig().getInt("DISPLAY_GRID") == 1
        showGridCheckBox.setOnCheckedChangeListener { _, isChecked ->
            StudioLib.getRemoteConfig().setInt("DISPLAY_GRID",if (isChecked) 1 else 0)
            // Asks GridPainter to reload its display option after DISPLAY_GRID changes.
            GridPainter.loadDisplayOption()
        }

        allowAttachingCheckBox = findViewById(R.id.allow_attaching_check_box)
        allowAttachingCheckBox.isChecked = StudioLib.getRemoteConfig().getBoolean("ALLOW_ATTACHING")
        allowAttachingCheckBox.setOnCheckedChangeListener { _, isChecked ->
            StudioLib.getRemoteConfig().setBoolean("ALLOW_ATTACHING", isChecked)
        }

        centeringLinesCheckBox = findViewById(R.id.centering_lines_check_box)
        centeringLinesCheckBox.isChecked = StudioLib.getRemoteConfig().getBoolean("SHOW_CENTERING_LINES")
        centeringLinesCheckBox.setOnCheckedChangeListener { _, isChecked ->
            StudioLib.getRemoteConfig().setBoolean("SHOW_CENTERING_LINES", isChecked)
        }

        // Tapping anywhere on the row opens the spinner's dropdown.
        findViewById<ConstraintLayout>(R.id.video_quality_layout).setOnClickListener {
            videoQualitySpinner.performClick()
        }

        findViewById<ConstraintLayout>(R.id.photo_quality_layout).setOnClickListener {
            photoQualitySpinner.performClick()
        }

        findViewById<ConstraintLayout>(R.id.theme_layout).setOnClickListener {
            themeSpinner.performClick()
        }

        videoQualitySpinner = findViewById(R.id.video_quality_spinner)
        val videoAdapter = StyledArrayAdapter(
            /* context = */ this,
            /* resource = */ android.R.layout.simple_spinner_item,
            /* values = */ resources.getStringArray(R.array.video_quality_array).toList())
        videoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        videoQualitySpinner.adapter = videoAdapter
        // The stored position is also used in onBackPressed as an index into
        // VideoQuality.values(), so video_quality_array must follow the enum order.
        videoQualityIndex = StudioLib.getRemoteConfig().getInt("VIDEO_QUALITY_V2")
        videoQualitySpinner.setSelection(videoQualityIndex)
        videoQualitySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                StudioLib.getRemoteConfig().setInt("VIDEO_QUALITY_V2", position)
                videoQualityIndex = position
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        photoQualitySpinner = findViewById(R.id.photo_quality_spinner)
        val photoAdapter = StyledArrayAdapter(
            /* context = */ this,
            /* resource = */ android.R.layout.simple_spinner_item,
            /* values = */ resources.getStringArray(R.array.photo_quality_array).toList())
        photoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        photoQualitySpinner.adapter = photoAdapter
        photoQualitySpinner.setSelection(StudioLib.getRemoteConfig().getInt("PHOTO_QUALITY_V2"))
        photoQualitySpinner.onItemSelectedListener = PhotoQualityListener()

        themeSpinner = findViewById(R.id.theme_spinner)
        val themeAdapter = StyledArrayAdapter(
            /* context = */ this,
            /* resource = */ android.R.layout.simple_spinner_item,
            /* values = */ resources.getStringArray(R.array.theme_array).toList())
        themeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        themeSpinner.adapter = themeAdapter
        themeSpinner.setSelection(StudioLib.getRemoteConfig().getInt("COLOR_THEME"))
        themeSpinner.onItemSelectedListener = ColorThemeListener()

        updateServerInfo = findViewById(R.id.updateServerInfo)
        // The export-login row is visible only in debug mode.
        if (StudioLib.isDebugMode()) {
            updateServerInfo.isVisible = true
            updateServerInfo.setOnClickListener {
                val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edit_text_layout, null)
                val nameEditText = dialogView.findViewById<EditText>(R.id.dialogEditName)
                val passwordEditText = dialogView.findViewById<EditText>(R.id.dialogEditPassword)
                val builder = AlertDialog.Builder(this)
                    .setTitle(R.string.input_login_info)
                    .setView(dialogView as LinearLayout)
                    .setPositiveButton(R.string.ok) { dialog, _ ->
                        if (nameEditText.text.isNotEmpty() && passwordEditText.text.isNotEmpty()) {
                            dialog?.dismiss()
                            StudioLib.getRemoteConfig().setString("USER_NAME_FOR_EXPORT", nameEditText.text.toString())
                            StudioLib.getRemoteConfig().setString("PASSWORD_FOR_EXPORT", passwordEditText.text.toString())
                        }
                    }.setNegativeButton(R.string.cancel) { dialog, _ -> dialog?.dismiss() }
                // Kept in currentDialog so onBackPressed can skip building a result while the
                // dialog is open.
                currentDialog = builder.create()
                currentDialog?.show()
            }
        }

        // Run after the other controls are set up; the two update calls then fill the save-path
        // texts from config.
        setupClipSpinners()
        updateSavePathDesc()
        updateSaveStyleSection()
    }

    /**
     * Returns a result only when something the caller cares about changed. If only ads sound
     * changed, data gets SHOULD_UPDATE_ADS and no Clip. If the clip indexes are unchanged and ads
     * sound is unchanged, or the login dialog is showing and ads sound is unchanged, the screen
     * closes with no result set.
     */
    override fun onBackPressed() {
        val isClipSettingsChanged = run {
            savedDurationIndex != durationIndex ||
                    savedSpeedIndex != speedIndex ||
                    savedFpsIndex != fpsIndex
        }

        if ((currentDialog?.isShowing == true || !isClipSettingsChanged)
            && adsSoundInitial == adsSoundCheckBox.isChecked) {

            super.onBackPressed()
            return
        }

        val data = Intent()

        if (adsSoundInitial != adsSoundCheckBox.isChecked) {
            data.putExtra("SHOULD_UPDATE_ADS", true)
        }

        if (isClipSettingsChanged) {
            // The duration label is parsed as a number, so an entry "10" becomes 10L; each clip
            // index must be a valid position at this point.
            val duration = resources.getStringArray(R.array.video_duration_array)[durationIndex].toLong()
            // The video quality contributes only its resolution, and a change to video quality
            // alone does not set isClipSettingsChanged.
            val videoQuality = VideoQuality.values()[videoQualityIndex]
            val speed = PosterConstants.cropScales[speedIndex]
            val fps = PosterConstants.fpsOptions[fpsIndex]
            val clip = Clip(duration, videoQuality.resolution, speed, fps)
            // The cast picks the Parcelable overload of putExtra.
            data.putExtra("CLIP_ARGUMENTS", clip as Parcelable)
        }
        setResult(RESULT_OK, data)
        super.onBackPressed()
    }

    /**
     * Toggling a checkbox here fires its change listener, so a row click persists the new value
     * just like tapping the box.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.auto_save_layout -> autoSaveCheckBox.isChecked = !autoSaveCheckBox.isChecked
            R.id.push_notification_layout -> pushCheckBox.isChecked = !pushCheckBox.isChecked
            R.id.ads_sound_layout -> adsSoundCheckBox.isChecked = !adsSoundCheckBox.isChecked
            R.id.show_grid_layout -> showGridCheckBox.isChecked = !showGridCheckBox.isChecked
            R.id.allow_attaching -> allowAttachingCheckBox.isChecked = !allowAttachingCheckBox.isChecked
            R.id.centering_lines -> centeringLinesCheckBox.isChecked = !centeringLinesCheckBox.isChecked
            // The chosen tree comes back through onActivityResult with REQUEST_SAVE_FILE.
            R.id.save_path_layout -> FileIOTools.openDocumentTree(this, REQUEST_SAVE_FILE)
            R.id.save_style_path_layout -> {
                val stylePath = File(DocumentCopier.getStylePath())
                // The picker opens at the current style folder; the flag below is cleared right
                // away, before any folder is chosen.
                selectCustomFolderLauncher.launch(Uri.fromFile(stylePath))
                StudioLib.getRemoteConfig().setBoolean("SHOW_SAVE_CUSTOM_STYLE_DIALOG", false)
            }

            R.id.duration_title -> clipDurationSpinner.performClick()
            R.id.speed_title -> clipSpeedSpinner.performClick()
            R.id.fps_title -> clipFpsSpinner.performClick()
        }
    }

    /**
     * The toolbar's up arrow goes through onBackPressed, so it returns the same result as the back
     * button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or a missing Intent leaves the stored paths untouched.
        if (resultCode != RESULT_OK || data == null) {
            return
        }

        if (requestCode == REQUEST_SAVE_FILE) {
            val uri = data.data
            if (uri != null) {
                // The tree permission is made persistable so the stored URI stays usable in later
                // sessions.
                FileIOTools.takePersistableUriPermission(this, uri)
                // An SD-card tree goes into its own key and leaves SAVE_FILE_PATH as it was. Any
                // other tree replaces SAVE_FILE_PATH and blanks the SD key, because
                // updateSavePathDesc prefers a non-blank SD path.
                if (ContentUriUtils.isSdCardUri(uri)) {
                    StudioLib.getRemoteConfig().setString("SAVE_FILE_SD_CARD_PATH", uri.toString())
                } else {
                    StudioLib.getRemoteConfig().setString("SAVE_FILE_PATH", uri.toString())
                    StudioLib.getRemoteConfig().setString("SAVE_FILE_SD_CARD_PATH", "")
                }
            }
            // Runs even when the result had no URI, redrawing the current stored path.
            updateSavePathDesc()
        }
    }

    /**
     * The home-as-up arrow set here is handled by onOptionsItemSelected as android.R.id.home.
     */
    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.tintToolbar()
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setHomeAsUpIndicator(R.drawable.ic_back)
            setDisplayHomeAsUpEnabled(true)
            setTitle(R.string.settings)
        }
    }

    /**
     * Shows the SD-card path when one is stored, otherwise the primary save path, each passed
     * through FileIOTools.getRealPath.
     */
    private fun updateSavePathDesc() {
        val desc = findViewById<AppCompatTextView>(R.id.save_path_desc)
        if (StudioLib.getRemoteConfig().getString("SAVE_FILE_SD_CARD_PATH").isNullOrBlank()) {
            desc.text = FileIOTools.getRealPath(StudioLib.getRemoteConfig().getString("SAVE_FILE_PATH"))
        } else {
            desc.text = FileIOTools.getRealPath(StudioLib.getRemoteConfig().getString("SAVE_FILE_SD_CARD_PATH"))
        }
    }

    /**
     * Shows the current style folder and hides the whole style row unless the packs config's
     * defaultState is enabled; the config is cast to AppRemoteConfig to reach defaultState.
     */
    private fun updateSaveStyleSection() {
        // Update path desc
        val desc =
            findViewById<AppCompatTextView>(R.id.save_style_path_desc)

        desc.text = DocumentCopier.getStylePath()

        // Update visibility
        val defaultState =
            (StudioLib.getPacksConfig().getConfig(true) as AppRemoteConfig).defaultState
        defaultState.isEnabled.let { isVisible ->
            findViewById<View>(R.id.save_style_path_layout).isVisible =
                isVisible
        }
    }

    /**
     * Registered as a property initializer so the launcher exists before the activity is started,
     * which the Activity Result API requires.
     */
    private val selectCustomFolderLauncher = registerForActivityResult(
        OpenDocumentTreeContract()
    ) { uri ->
        uri?.let {
            // Runs on lifecycleScope, so the work is cancelled if the activity is destroyed; the
            // dialog stays up while the style path is changed and the section is refreshed.
            lifecycleScope.launch {
                progressDialog.show(this@SettingsActivity)

                changeCustomStyleSavePath(it)

                updateSaveStyleSection()

                progressDialog.dismiss()
            }
        }
    }

    companion object {
        /**
         * Request code passed to FileIOTools.openDocumentTree and matched in onActivityResult.
         */
        const val REQUEST_SAVE_FILE = 105
    }
}
