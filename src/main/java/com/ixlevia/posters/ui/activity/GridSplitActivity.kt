/*
 * Lets the user choose how one photo is split into a grid and in which orientation, then hands the
 * resulting pieces to the editor as a new style pack. onCreate loads the photo passed as "PHOTO"
 * on an IO coroutine and, on success, fills the count list. Tapping an item sets the view's split
 * mode, and the forward action starts a ResultPathCollector that reports back through the
 * ExportListener methods here. Exported pieces become media URIs, then a custom style with
 * previews, and the editor is opened with request code 108. An OK result from the editor finishes
 * this activity; any other result uninstalls the temporary pack.
 */
package com.ixlevia.posters.ui.activity

import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import app.ui.adapters.CountAdapter
import app.ui.callbacks.ExportListener
import app.ui.callbacks.OnItemClickListener

import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.ContentUriUtils
import com.ixlevia.photostudio.utils.RecyclerLayoutUtils
import com.ixlevia.photostudio.visual.activities.BaseActivity
import com.ixlevia.photostudio.visual.components.ProgressDialogFragment
import com.ixlevia.photostudio.visual.fragments.SimpleDialog
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.ui.view.GridSplitImageView
import com.ixlevia.posters.utils.CustomStyleBuilder
import com.ixlevia.posters.utils.Statistics
import com.ixlevia.posters.utils.StylePreviewGenerator
import com.ixlevia.posters.utils.StyleUninstaller
import com.ixlevia.posters.utils.ResultPathCollector
import com.ixlevia.posters.utils.tintToolbar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GridSplitActivity : BaseActivity(), OnItemClickListener, ExportListener {
    private lateinit var gridSplitView: GridSplitImageView
    private lateinit var recyclerView: RecyclerView
    private lateinit var ratioAdapter: CountAdapter

    /**
     * Set in onResume and cleared in onPause, so the progress dialog is dismissed only while the
     * activity is in the foreground.
     */
    private var resumed = false

    /**
     * Id of the style pack built from the exported pieces; 0 means no pack is pending removal.
     */
    private var packId = 0

    /**
     * Created with the activity and made non-cancelable in onCreate, so the user cannot close it
     * during load or export.
     */
    private val progressDialog = ProgressDialogFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_grid_split)
        setupToolbar()

        progressDialog.isCancelable = false
        gridSplitView = findViewById(R.id.grid_split_view)
        recyclerView = findViewById(R.id.recycler_view)
        ratioAdapter = CountAdapter()
        loadPhoto()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.grid_split, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId

        if (itemId == android.R.id.home) {
            onBackPressed()
            return true
        }

        if (itemId == R.id.menu_action_orientation) {
            // Toggles the orientation: 1 becomes 0 and any other value becomes 1. onPhotosExported
            // reads this value to choose the grid format.
            gridSplitView.orientation = if (gridSplitView.orientation == 1) {
                0
            } else {
                1
            }
            return true
        }

        if (itemId == R.id.menu_action_forward) {
            showProgress()
            // The progress dialog stays up until onPhotosExported or onExportError reports back to
            // this activity.
            ResultPathCollector(gridSplitView.getCookie(), this).start()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onItemClick(adapter: RecyclerView.Adapter<*>, view: View, position: Int, id: Long): Boolean {
        // Stores the selection in the adapter, then sets the view's mode to the adapter's value at
        // that position.
        ratioAdapter.getSelectedPosition = position
        gridSplitView.mode = ratioAdapter.getValue(position)
        return true
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // if returned from editor, finish this activity as well
        if (requestCode == 108 && resultCode == Activity.RESULT_OK) {
            finish()
        } else if (packId != 0) {
            // Any result other than an OK from the editor removes the pack built for this export.
            // The callback resets packId to 0, so a later result does not uninstall it again.
            StyleUninstaller.uninstallPacks(listOf(packId)) { packId = 0 }
        }
    }

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
    }

    private fun dismissProgress() {
        // If the activity is paused, the dialog is left open.
        if (resumed) {
            progressDialog.dismiss()
        }
    }

    private fun showProgress() {
        // Prevents a second show while the dialog is already visible.
        if (!progressDialog.isVisible) {
            progressDialog.show(this)
        }
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.tintToolbar()
        setSupportActionBar(toolbar)

        // Non-null here because setSupportActionBar has just set the toolbar as the action bar.
        getSupportActionBar()!!.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            setDisplayShowTitleEnabled(false)
            setHomeAsUpIndicator(R.drawable.ic_back_black)
        }
    }

    private fun loadPhoto() {
        showProgress()

        lifecycleScope.launch {
            // Reading the extra and decoding the photo run off the main thread. The launching
            // intent must carry "PHOTO", or the !! throws.
            val result = withContext(Dispatchers.IO) {
                val photo: PhotoPath = intent.getParcelableExtra("PHOTO")!!
                gridSplitView.loadPhoto(photo)
            }
            dismissProgress()

            // The count list is attached only after a successful load, so no mode can be picked
            // before the photo exists.
            if (result) {
                gridSplitView.invalidate()
                setupRatioList()
            } else {
                Toast.makeText(this@GridSplitActivity, R.string.cant_open_file, Toast.LENGTH_LONG).show()
                finish()
            }
        }
    }

    private fun setupRatioList() {
        RecyclerLayoutUtils.setupHorizontal(recyclerView, getResources().getDimensionPixelSize(R.dimen.grid_spacing))
        ratioAdapter.listener = this
        recyclerView.setAdapter(ratioAdapter)
    }

    override fun onExportError(ex: Throwable, commandLog: String?, useFfmpeg: Boolean) {
        // Posts to the main thread so the error dialog is shown there, whatever thread reports the
        // failure.
        runOnUiThread { showSaveError(ex) }
    }

    override fun onPhotosExported(pathList: List<PhotoPath>) {
        val uris = pathList.map {
            ContentUriUtils.getOrInsertMediaUri(this, it.path, true)
        }
        // Kept in the field so onActivityResult can uninstall this pack if the editor does not
        // return OK.
        packId = CustomStyleBuilder.createCustomStyleFromUris(uris, 2, true)

        lifecycleScope.launch {
            // Previews are generated before the dialog is dismissed and the editor opens.
            StylePreviewGenerator.createPreviews(intArrayOf(packId))
            dismissProgress()
            // grid mode index to format; orientation 1 keeps rows x columns, otherwise they are swapped
            val gridFormat = when(gridSplitView.mode) {
                // For example, mode 0 gives "1x2" with orientation 1 and "2x1" otherwise. Modes 2
                // and 4 ignore orientation, and an unknown mode yields an empty string.
                0 -> if (gridSplitView.orientation == 1) "1x2" else "2x1"
                1 -> if (gridSplitView.orientation == 1) "1x3" else "3x1"
                2 -> "2x2"
                3 -> if (gridSplitView.orientation == 1) "2x3" else "3x2"
                4 -> "3x3"
                else -> ""
            }

            val intent = Intent(this@GridSplitActivity, EditorActivity::class.java)
                .putExtra("PACK_ID", packId)
                .putExtra("IS_EMPTY_STYLE", true)
                .putExtra("ALWAYS_SHOW_SAVE", true)
                .putExtra("GRID_FORMAT", gridFormat)

            // forward the first-choice statistics parameter, if any
            if (Statistics.getFirstChoiceParam(getIntent()) != null) {
                intent.putExtra("choice_v3", Statistics.getFirstChoiceParam(getIntent())!!.name)
            }
            // 108 is the request code that onActivityResult checks to detect a return from the
            // editor.
            startActivityForResult(intent, 108)
        }
    }

    private fun showSaveError(e: Throwable) {
        dismissProgress()
        val message = e.message ?: ""
        // A message containing either text selects the out-of-space message. A null message
        // becomes "" and falls through to the generic save error.
        val msgResId = if (message.contains("No space left") || message.contains("ENOSPC")) {
            R.string.not_enough_space_to_save_error
        } else {
            R.string.message_save_error
        }

        // Only the positive "support" button has a handler, set through SaveErrorListener. Close
        // uses the default behaviour.
        SimpleDialog.newBuilder()
            .setTitle(R.string.title_save_error)
            .setMessage(msgResId)
            .setPositive(R.string.support)
            .setNegative(R.string.close)
            .build()
            .setButtonsListener(SaveErrorListener(this))
            .show(this)
    }

    /**
     * Keeps the activity so the positive button can pass it to shareCrashLog.
     */
    class SaveErrorListener(private val activity: GridSplitActivity) : SimpleDialog.ButtonsListener() {
        override fun onPositive() {
            App.getInstance().shareCrashLog(activity)
        }
    }

    companion object
}
