package com.ixlevia.posters.ui.view

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.MenuItem
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.commit
import androidx.lifecycle.lifecycleScope
import com.ixlevia.photostudio.utils.SoftKeyboardWatcher
import com.ixlevia.photostudio.utils.extensions.awaitPageSelected
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.history.BaseHistoryItem
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.HistoryManager
import com.ixlevia.posters.ui.activity.TextListEditActivity
import com.ixlevia.posters.ui.fragment.FillOptionsFragment
import com.ixlevia.posters.ui.fragment.GalleryFragment
import com.ixlevia.posters.ui.fragment.StylePageFragment
import com.ixlevia.posters.ui.layer.StyleLayer
import com.ixlevia.posters.ui.layer.FillLayer
import com.ixlevia.posters.ui.layer.TextListLayer
import com.ixlevia.posters.utils.isFavourite
import com.ixlevia.posters.utils.ResettableLazy
import com.ixlevia.posters.utils.TextListType
import com.ixlevia.posters.viewmodel.GalleryViewModel
import com.ixlevia.posters.viewmodel.LayerPhotoViewModel
import app.ui.callbacks.ViewProgressListener
import kotlinx.coroutines.launch
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

class StyleController : BaseStyleController<StylePageLayout>(), ViewProgressListener,
    HistoryManager.HistoryListener<BaseStyleHistoryItem>, HistoryManager.UndoRedoAvailabilityListener,
    TextView.OnEditorActionListener, SoftKeyboardWatcher.KeyboardListener {

    private val idCounter = AtomicLong()
    private var lastUpdateTime = 0L

    private var isHistoryEnabled = false
    private var isLayoutReady = false
    private var requestViewRecreation = false
    private var isTouchEnabled = false

    private val baseHeight = 0
    private val maxHeight = 0
    private var selectedIndex = 0

    private lateinit var pageIndicator: PageIndicator2
    var isFontChanged = false
    private var isFlagSet = false

    private var alwaysShowSave = false
    private var customWatermarkStyle = false
    private var animationEnabled = false

    private var imageUri: Uri? = null
    private var layerPhotoViewModel: LayerPhotoViewModel? = null
    private var galleryViewModel: GalleryViewModel? = null

    private lateinit var fileLauncher: ActivityResultLauncher<Intent>
    private lateinit var styleStore: ResettableLazy<Style>

    private lateinit var historyManager: HistoryManager<BaseHistoryItem>

    private var stylePageFragment: StylePageFragment? = null

    companion object {
        private fun onTextListTypeResult(controller: StyleController, activity: AppCompatActivity, result: ActivityResult) {
            if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                // A missing or wrongly typed extra launches nothing.
                val textListType = result.data!!.getSerializableExtra("textListTypeExtra") as? TextListType
                if (textListType == null) return
                controller.fileLauncher.launch(
                    Intent(activity, TextListEditActivity::class.java)
                        .putExtra("textListTypeArgs", textListType)
                )
            }
        }
    }

    private fun updateTextListFromResult(intent: Intent) {
        activity.lifecycleScope.launch {
            // Before a page layout exists there is no layer to update, so this waits for the pager
            // to select a page.
            if (!hasStyleLayout()) {
                viewPager.awaitPageSelected()
            }

            // The selected text list layer wins; the UUID extra is used only when the selection is
            // not a text list layer.
            val textListLayer = styleLayout?.selected as? TextListLayer
                ?: (intent.getSerializableExtra("textListUUIDExtra") as? UUID)?.let { uuid ->
                    styleLayout?.layers?.firstOrNull { it.uuid == uuid } as? TextListLayer
                }

            // Without a matching layer the result is dropped and no history is recorded.
            if (textListLayer == null) return@launch

            @Suppress("UNCHECKED_CAST")
            val textList = (intent.getSerializableExtra("textListExtra") as? ArrayList<String>)?.toMutableList()
            if (textList != null) {
                // The layer's state is recorded before and after the columns change, so undo and
                // redo can each restore one side of the replacement.
                pushHistoryItem(textListLayer.createHistoryItem("REPLACE"))
                textListLayer.setColumns(textList)
                pushSyncHistoryItem(textListLayer.createHistoryItem("REPLACE"))
            }
        }
    }

    private fun updateFavouriteMenuItem(menuItem: MenuItem) {
        val context = App.getApplicationContext()
        if (context.isFavourite(styleId)) {
            menuItem.setTitle(R.string.remove_from_favourite)
        } else {
            menuItem.setTitle(R.string.add_to_favourite)
        }
    }

    private fun applyStyleHistoryChange(changedPair: Pair<BaseStyleHistoryItem, BaseStyleHistoryItem>) {
        val firstStyleLayer = styleLayout?.touchableLayers?.firstOrNull { it.style.uuid == changedPair.first.styleItem.uuid }
        // Two different items mean two layers swapped indexes.
        if (changedPair.first != changedPair.second) {
            // each of the two layers takes the index stored in its history item
            val secondStyleLayer = styleLayout?.touchableLayers?.firstOrNull { it.style.uuid == changedPair.second.styleItem.uuid }
            if (firstStyleLayer != null && secondStyleLayer != null) {
                firstStyleLayer.setIndex(changedPair.first.styleItem.layerIndex)
                secondStyleLayer.setIndex(changedPair.second.styleItem.layerIndex)
                styleLayout?.reorderLayers()
            }
        } else if (firstStyleLayer != null) {
            // a single layer moved: shift the layers between its old and new index;
            // all layers are looked up before any index is changed
            val updatedIndex = changedPair.first.styleItem.layerIndex
            // For a single moved layer, the previous history item holds the index it had before
            // the move.
            val currentIndex = (changedPair.first.previousItem as BaseStyleHistoryItem).styleItem.layerIndex
            // Moving from 1 to 3 shifts the layers at 2 and 3 down to 1 and 2, then the moved
            // layer takes 3. Moving from 3 to 1 shifts 1 and 2 up to 2 and 3.
            if (updatedIndex > currentIndex) {
                (currentIndex + 1..updatedIndex)
                    .map { i -> i to styleLayout?.layers?.firstOrNull { it.style.layerIndex == i } }
                    .forEach { (i, layer) -> layer?.setIndex(i - 1) }
            } else {
                (updatedIndex until currentIndex)
                    .map { i -> i to styleLayout?.layers?.firstOrNull { it.style.layerIndex == i } }
                    .forEach { (i, layer) -> layer?.setIndex(i + 1) }
            }
            firstStyleLayer.setIndex(updatedIndex)
            styleLayout?.reorderLayers()
        }

        // The current layer is selected again after reordering so the selection reflects the new
        // layer order.
        styleLayout?.selectLayer(styleLayout?.selected)
        styleLayout?.invalidate()
    }


    private fun openGalleryForLayer(layer: StyleLayer<*, *>) {
        val item = (layer as? FillLayer)?.style
        // The URL is empty when the layer is not a fill layer holding a file, so no path is
        // preselected.
        val url = (item as? StyleFile)?.uri ?: ""
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        galleryViewModel?.let { model ->
            model.setShowVideo(canReplaceLayerImage(layer))
            model.setShowSimpleStyles(true)
            model.loadFiles(selectedPath = url, refresh = true)
        }
        layerPhotoViewModel?.apply {
            setVideoLayer((styleLayout?.selected?.style as? StyleFile)?.isVideo == true)
        }
        // This is the name of the entry below the top of the back stack, or empty when there are
        // fewer than two entries.
        val lastFragmentTag = if (activity.supportFragmentManager.backStackEntryCount > 1) {
            activity.supportFragmentManager.getBackStackEntryAt(activity.supportFragmentManager.backStackEntryCount - 2).name.orEmpty()
        } else {
            ""
        }

        val isStickerOptionsFragment = lastFragmentTag == "StickerOptionsFragment"
        if (isStickerOptionsFragment) {
            // The sticker options entry and everything above it are removed before the gallery is
            // shown.
            activity.supportFragmentManager.popBackStack(
                "StickerOptionsFragment",
                FragmentManager.POP_BACK_STACK_INCLUSIVE
            )
        }
        // An open gallery is kept unless the sticker options were just popped.
        if (fragment is GalleryFragment && !isStickerOptionsFragment) return
        if (fragment !is FillOptionsFragment) hideFragmentPanel()
        // State loss is allowed so the commit does not throw after the activity state is saved,
        // though the transaction may be lost if the activity is recreated.
        activity.supportFragmentManager.commit(allowStateLoss = true) {
            replace(R.id.fragment_layout, GalleryFragment(), "GalleryFragment")
            addToBackStack("GalleryFragment")
        }
        // The current index is reapplied only after the soft keyboard has closed.
        runAfterKeyboardClosed { reapplyCurrentIndex(this@StyleController) }
    }
}
