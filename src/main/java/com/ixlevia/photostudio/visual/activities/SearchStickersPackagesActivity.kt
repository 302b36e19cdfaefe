/*
 * Searches sticker packs and turns a sticker pick into a result for the caller. Tapping an
 * installed, available pack opens a StickersFragment. Other packs open a content dialog through
 * packManager, and when such a pack finishes installing its stickers open. Picking a sticker
 * finishes with its id, and the banner item starts sticker generation, whose OK result is passed
 * through. pendingPackId, currentPackId and packContentDialog link the dialog callbacks to
 * onInstallFinished, with -1 meaning none.
 */
package com.ixlevia.photostudio.visual.activities

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import com.ixlevia.posters.R
import com.ixlevia.photostudio.data.ListItem
import com.ixlevia.photostudio.visual.components.PackContentDialog
import com.ixlevia.photostudio.visual.components.PackDownloadRequest
import com.ixlevia.photostudio.visual.components.PackElement
import com.ixlevia.photostudio.visual.fragments.StickersFragment
import app.context.StudioLib
import app.packs.install.PackInstallManager

class SearchStickersPackagesActivity : SearchPackagesActivity() {
    private var showCreateButton = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The create button shows only when the caller did not hide it and the decor editor class
        // exists. Without extras it stays false.
        intent.extras?.let { extras ->
            showCreateButton = !extras.getBoolean("HIDE_CREATE_BUTTON") && isEditorDecorAvailable()
        }

        // Only sticker packs (content type 4) are searched here.
        viewModel.packId = 4

        // A StickersFragment that is already present gets its listener now. When the container is
        // empty, an attach listener wires up any StickersFragment added later.
        supportFragmentManager.findFragmentById(R.id.fragment_container)?.let {
            if (it is StickersFragment) {
                setFragmentListener(it)
            }
        } ?: supportFragmentManager.addFragmentOnAttachListener { _, fragment ->
            if (fragment is StickersFragment) {
                setFragmentListener(fragment)
            }
        }
    }

    // The decor editor is looked up by name because it may be absent from the build
    private fun isEditorDecorAvailable(): Boolean {
        return try {
            Class.forName("com.ixlevia.photostudio.visual.EditorDecorDesignActivity")
            true
        } catch (e: Exception) {
            false
        }
    }

    fun showStickersFragment(packId: Int) {
        val dialogFragment = supportFragmentManager.findFragmentByTag("PackContentDialog")

        // Does nothing if a StickersFragment is already shown, so repeated taps or installs can't
        // stack copies. An open pack dialog is removed and the top back stack entry popped first.
        if (supportFragmentManager.findFragmentByTag("StickersFragment") == null) {
            clearSearchFocus()
            if (dialogFragment != null) {
                supportFragmentManager.beginTransaction().remove(dialogFragment).commit()
                supportFragmentManager.popBackStack()
            }
            hideSearchView()
            supportFragmentManager.beginTransaction()
                .add(
                    R.id.fragment_container,
                    StickersFragment.newInstance(packId, showCreateButton),
                    "StickersFragment"
                )
                .addToBackStack(null)
                .commitAllowingStateLoss()
        }
    }

    override fun openPackIfNamed(item: PackElement) {
        val pack = item.pack
        // Packs without a description open no dialog.
        if (!pack.description.isNullOrEmpty()) {
            clearSearchFocus()
            // The callbacks record the shown dialog and its pack id, then reset them to null and
            // -1 on dismiss, so onInstallFinished knows what to close.
            packManager?.createPackDialog(item, 0, true, true, showActions, object : PackInstallManager.EmptyPackDialogCallback() {
                override fun onDialogShown(dialog: PackContentDialog) {
                    packContentDialog = dialog
                    currentPackId = pack.packId
                }

                override fun onDialogDismissed(dialog: PackContentDialog) {
                    packContentDialog = null
                    currentPackId = -1
                }
            })
        }
    }

    /**
     * Options other than 2 open the pack dialog. With option 2, installed packs go to packManager,
     * and uninstalled ones are marked pending while their install state is queried.
     */
    override fun downloadOrBuyAction(item: PackElement?) {
        if (item != null) {
            if (item.options != 2) {
                openPackIfNamed(item)
            } else {
                val pack = item.pack
                if (pack.isInstalled) {
                    packManager?.downloadOrBuyAction(item)
                } else {
                    if (item.options != 2) {
                        openPackIfNamed(item)
                        return
                    }
                    // Lets onInstallFinished open this pack's stickers once it reports installed.
                    pendingPackId = pack.packId
                    packManager?.isPackInstalled(item)
                }
            }
        }
    }

    override fun onClick(item: ListItem) {
        if (item is ListItem.PackItem) {
            val packId = item.pack.packId
            if (item.pack.isInstalled && StudioLib.getPacksStore().isPackAvailable(packId)) {
                StudioLib.getPacksStore().onSelectionChanged(packId)
                showStickersFragment(packId)
            } else {
                // Uninstalled or unavailable packs open the dialog through a PackDownloadRequest
                // built with 2.
                openPackIfNamed(PackDownloadRequest(item.pack, 2))
            }
        } else if (item is ListItem.LongBannerItem) {
            openCreateSticker()
        }
    }

    private var pendingPackId = -1
    private var packContentDialog: PackContentDialog? = null
    private var currentPackId = -1

    override fun onInstallFinished(curr: PackElement?) {
        super.onInstallFinished(curr)
        // Switched to the UI thread because it closes the dialog and commits fragments.
        runOnUiThread {
            if (curr?.pack?.isInstalled == true) {
                val packId = curr.pack.packId
                // Only the pack awaiting install or shown in the dialog is handled, and both
                // markers are cleared before showing its stickers.
                if (packId == pendingPackId || packId == currentPackId) {
                    packContentDialog?.let {
                        it.dismiss()
                        currentPackId = -1
                    }
                    packContentDialog = null
                    pendingPackId = -1
                    if (StudioLib.getPacksStore().isPackAvailable(packId)) {
                        StudioLib.getPacksStore().onSelectionChanged(packId)
                        showStickersFragment(packId)
                    }
                }
            }
        }
    }

    private fun openCreateSticker() {
        try {
            // Looked up by name like the decor editor. If the class is missing, the exception is
            // swallowed and the tap does nothing.
            val activityClass = Class.forName("com.ixlevia.photostudio.visual.GenerateStickerActivity")
            val intent = Intent(this, activityClass).putExtra("INPUT_SEARCH_TEXT", viewModel.query)
            resultLauncher.launch(intent)
        } catch (e: Exception) {
            // ignored
        }
    }

    private fun setFragmentListener(fragment: StickersFragment) {
        fragment.setListener { _, _, item, _ ->
            val resultIntent = Intent().putExtras(bundleOf("id" to item.identifier.toInt()))
            setResult(RESULT_OK, resultIntent)
            finish()
            return@setListener false
        }
    }

    /**
     * Registered at construction, before the activity starts, as the result API requires. The data
     * is passed on only on OK, but this activity closes either way.
     */
    private val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            setResult(RESULT_OK, result.data)
        }
        finish()
    }
}
