/*
 * Shows a text preset screen with a toolbar and waits for a preset to be chosen from
 * PresetDownloadViewModel's preset events. When an event passes through, the activity looks at the
 * preset's operations. It returns the cookie of the first operation of type 18, together with the
 * preset's name, as a RESULT_OK intent, and then finishes. The toolbar's home button goes through
 * the back dispatcher.
 */
package com.ixlevia.photostudio.visual

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.ixlevia.photostudio.data.preset.Preset
import com.ixlevia.photostudio.utils.CommonUtils
import com.ixlevia.photostudio.utils.ConsumableEvent
import com.ixlevia.photostudio.utils.ThemeManager
import com.ixlevia.photostudio.utils.extensions.ActivityViewBinding
import com.ixlevia.photostudio.utils.extensions.FilteredLiveData
import com.ixlevia.photostudio.visual.viewmodel.PresetDownloadViewModel
import ui.binding.FragmentContainerBinding as ActivityTextPresetListBinding
import com.ixlevia.posters.R

class TextPresetListActivity : AppCompatActivity() {

    private val binding by ActivityViewBinding(this, ActivityTextPresetListBinding::inflate)
    private val viewModel by viewModels<PresetDownloadViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CommonUtils.lockOrientation(this)
        ThemeManager.applyCurrentTheme(this)
        setupToolbar()
        observePresets()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Sends the home arrow through the back dispatcher and reports it as handled.
            android.R.id.home -> onBackPressedDispatcher.onBackPressed().let { true }
            else -> false
        }
    }

    private fun observePresets() {
        // There are two filter stages. The first drops null values. The second lets an event
        // through only when consume() returns true, so a value that LiveData delivers again is not
        // acted on a second time.
        val presetEvents = FilteredLiveData(viewModel.presetLiveData) { it != null }
        FilteredLiveData(presetEvents) { isPresetSelected(it) }
            .observe(this) { finishWithPreset(it) }
    }

    private fun isPresetSelected(it: ConsumableEvent<Preset>?): Boolean =
        it!!.consume()

    private fun finishWithPreset(it: ConsumableEvent<Preset>?) {
        val preset = it!!.content
        for (operation in preset.operations) {
            // Only the first operation of type 18 is returned, and the loop stops there. If the
            // preset has no such operation, the activity stays open even though the event was
            // consumed.
            if (operation.type == 18) {
                val intent = Intent()
                intent.putExtra("multi_text_cookies", operation.cookie as Parcelable)
                intent.putExtra("PRESET_NAME", preset.name)
                setResult(Activity.RESULT_OK, intent)
                finish()
                break
            }
        }
    }

    private fun setupToolbar() {
        // The toolbar must be installed here before supportActionBar can be read below.
        setSupportActionBar(binding.toolbar)
        supportActionBar!!.apply {
            setTitle(R.string.textPresets)
            setHomeAsUpIndicator(R.drawable.backArrow)
            setDisplayHomeAsUpEnabled(true)
        }
    }
}
