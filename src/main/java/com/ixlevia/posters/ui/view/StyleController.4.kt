package com.ixlevia.posters.ui.view

import android.content.Intent
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import app.ui.callbacks.DialogListener
import app.ui.callbacks.ExportListener
import app.ui.callbacks.ExportRequester
import app.ui.callbacks.FabListener
import app.ui.callbacks.ViewProgressListener
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.ContentUriUtils
import com.ixlevia.photostudio.utils.SoftKeyboardWatcher
import com.ixlevia.photostudio.utils.TextureRepository
import com.ixlevia.photostudio.visual.components.CustomEditText
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.data.cookie.TextCookie
import com.ixlevia.posters.data.history.PageHistoryItem
import com.ixlevia.posters.data.style.EmptyStyleItem
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.data.style.StylePage
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.HistoryManager
import com.ixlevia.posters.history.PhotoHistoryItem
import com.ixlevia.posters.history.TextListHistoryItem
import com.ixlevia.posters.ui.fragment.FontsFragment
import com.ixlevia.posters.ui.fragment.PhotoOptionsFragment
import com.ixlevia.posters.ui.fragment.SimpleStylesCoreFragment
import com.ixlevia.posters.ui.fragment.StylePageFragment
import com.ixlevia.posters.ui.fragment.TextOptionsFragment
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.FillLayer
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.layer.StyleTextLayer
import com.ixlevia.posters.ui.layer.TextListLayer
import com.ixlevia.posters.utils.TextCell
import com.ixlevia.posters.utils.TextColumn
import com.ixlevia.posters.utils.showToast
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import logging.Logger2
import app.context.StudioLib

class StyleController : BaseStyleController<StylePageLayout>, ViewProgressListener,
        HistoryManager.HistoryListener<BaseStyleHistoryItem>, HistoryManager.UndoRedoAvailabilityListener,
        TextView.OnEditorActionListener, SoftKeyboardWatcher.KeyboardListener {
    private var currentLayerIndex = 0
    private var jobHandler: ExportRequester? = null
    private var pendingJob: FabListener? = null
    private var pendingJob2: DialogListener? = null
    private var validateCancelled = false
    private var isTouchEnabled = false
    private var isHistoryEnabled = false
    private var isInitialized = false
    private var dirty = false
    private var backgroundChanged = false
    private var alwaysShowSave: Boolean = false
    private var savedIndex: Int? = null
    private var hasSaveOption = false
    private var customWatermarkStyle = false
    private var skipRefreshHistoryRedoUndo: Boolean = false
    private var editText: CustomEditText? = null
    private var currentPosition = 0
    private val idCounter = AtomicLong()
    private val maxHeight: Int
    private val minHeight: Int
    internal val panelHeight: Int
    private val baseHeight: Int
    private var currentPosition2: Int = 0
    private var isStyleChanged = false
    private var isPageChanged = false
    private val appliedStyleIds = HashSet<Int>()
    private var historyItems: MutableList<BaseStyleHistoryItem> = mutableListOf()
    private val lazyHolder: Lazy<*>
    private val navigationPageLayout: FrameLayout
    private val pageIndicator: PageIndicator2
    private val imageLauncher: ActivityResultLauncher<Intent>
    private var currentHeight = 0

    companion object

    private fun onHistoryUndoReplace(pair: Pair<BaseStyleHistoryItem, BaseStyleHistoryItem>) {
        val firstItem = pair.first
        val layer = styleLayout2.touchableLayers.firstOrNull { it.style.uuid == firstItem.styleItem.uuid } ?: return
        val secondItem = pair.second
        // With no previous item, the first item itself is used as the state to restore.
        val previousItem = firstItem.getPreviousItem() ?: firstItem

        if ((layer is PhotoLayer || layer is BackgroundLayer) && previousItem is PhotoHistoryItem) {
            // A photo without name and path can't be restored, so the change is undone instead
            val cookie = previousItem.cookie
            if (cookie.getName().isEmpty() && cookie.getPath().isEmpty()) {
                undoLayerChange(layer, firstItem, secondItem)
                return
            }
        }

        if (layer is TextListLayer) {
            // Column and cell selection are rebuilt from the previous item's cookie. For a paired
            // cookie with 4 columns, only columns 0 and 2 are kept.
            val cookie = (firstItem.getPreviousItem() as TextListHistoryItem).cookie
            // Paired cookies keep only every other column
            val columns = cookie.getColumns()
                    .filterIndexed { index, _ ->
                        !cookie.isPaired() || index % 2 == 0
                    }
                    .map { column ->
                        TextColumn(
                                column.getCells().map { cell ->
                                    TextCell(cell.text, when (cell) {
                                        is TextCookie -> cell.isTextCellSelected
                                        is com.ixlevia.photostudio.data.TextCookie -> cell.isCellSelected()
                                        else -> false
                                    })
                                }.toMutableList(), column.getUuid())
                    }
            layer.setColumns(columns)
            return
        }

        pendingJob2?.onCancel()

        // A REPLACE followed by a RATIO change resets the layout height to baseHeight before the
        // replay.
        if (firstItem.getEvent() == "REPLACE" && secondItem.getEvent() == "RATIO") {
            refreshLayerState(baseHeight, false)
        }

        // The replay runs 500 ms later in the activity's lifecycle scope, so it is cancelled if
        // the activity is destroyed first.
        activity.lifecycleScope.launch(Dispatchers.Main) {
            delay(500)
            replayCommonHistory(layer, firstItem, secondItem)
        }
    }

    private fun onTextLayerSelected(layer: StyleTextLayer<*>) {
        val manager = activity.supportFragmentManager
        val fragment = manager.findFragmentById(R.id.fragment_layout)
        setMenuEnabled2(true)

        // Height is adjusted here only when text options, fonts or no panel is shown. Other panels
        // are closed first and updateLineCountOf is used instead.
        if (fragment is TextOptionsFragment || fragment == null || fragment is FontsFragment) {
            adjustHeightForLineCount(layer.component.getLineCount(), layer.component.hasArabic())
        }
        when (fragment) {
            null -> {
                activity
                        .supportFragmentManager
                        .beginTransaction().replace(R.id.fragment_layout, TextOptionsFragment.newInstance(layer.component, layer.getTextSettings()), "TextOptionsFragment")
                        .addToBackStack("TextOptionsFragment")
                        .commitAllowingStateLoss()
            }
            is TextOptionsFragment -> {
                fragment.updateUI(layer.component, layer.getTextSettings())
            }
            is FontsFragment -> {
                // With a null name and no flags, only the top entry (the fonts screen) is popped.
                manager.popBackStackImmediate(null, 0)
                // Refresh the text options screen that is now on top of the back stack
                val count = manager.backStackEntryCount
                if (count > 0) {
                    val entry = manager.getBackStackEntryAt(count - 1)
                    val name = entry.name
                    // Works because text options entries are added to the back stack under the
                    // same name as their fragment tag.
                    val last = manager.findFragmentByTag(name)
                    if (last is TextOptionsFragment) {
                        last.updateUI(layer.component, layer.getTextSettings())
                    }
                }
            }
            else -> {
                // The current panel is closed before the text options screen replaces it.
                activity.lifecycleScope.launch {
                    closeOptionsPanel()
                    updateLineCountOf(layer.component.getLineCount(), layer.component.hasArabic())
                    manager.beginTransaction().replace(R.id.fragment_layout, TextOptionsFragment.newInstance(layer.component, layer.getTextSettings()), "TextOptionsFragment").addToBackStack("TextOptionsFragment").commitAllowingStateLoss()
                }
            }
        }

        // This is a one-shot listener: it removes itself on the first back stack change. It reads
        // savedIndex at that moment, not when it is registered.
        if (savedIndex != null) {
            manager.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener {
                override fun onBackStackChanged() {
                    manager.removeOnBackStackChangedListener(this)
                    restoreSelectedLayer(savedIndex)
                    savedIndex = null
                }
            })
        }
    }

    private fun showStyleOptions() {

        val layer = styleLayout2.selected

        if (layer is BackgroundLayer || layer is PhotoLayer || layer is FillLayer) {
            pendingJob?.onFabClosed()

            refreshLayerState(currentHeight, true, true, true)
            setMenuEnabled2(false)

            val manager = activity.supportFragmentManager

            val tag = "SimpleStylesCoreFragment"
            val fragment = manager.findFragmentById(R.id.fragment_layout)

            // Nothing is shown when the fragment container is empty.
            if (fragment != null) {

                val simpleFragment: SimpleStylesCoreFragment

                // Whether any package of the video backgrounds category is an AppPackage
                val uris = App.getConfig().getCategory("video_backgrounds")?.getPackageIds()
                        ?.any { StudioLib.getPackageStore().getPackage(it) is AppPackage } ?: false

                when (layer) {
                    is BackgroundLayer -> {
                        // Background editing needs no save option, a replaceable layer or an
                        // unlocked layout, and an AppPackage in the video backgrounds category.
                        val asBg = !hasSaveOption && (layer.isReplaceable() || !styleLayout2.isLocked) && uris
                        simpleFragment = SimpleStylesCoreFragment.newInstance(layer, style.getId(), false, asBg, true, true, isSelectedInteractive())
                    }

                    is FillLayer -> {
                        val editMode = !hasSaveOption && (layer.isReplaceable() || !styleLayout2.isLocked) && uris
                        simpleFragment = SimpleStylesCoreFragment.newInstance(layer, false, editMode)
                    }

                    is PhotoLayer -> {
                        var editMode = false
                        if (!hasSaveOption) {
                            // && binds tighter than ||, so a replaceable style alone allows
                            // editing; otherwise the layout must be unlocked and the layer not
                            // fixed.
                            val ruled = layer.style.isReplaceable() || !styleLayout2.isLocked && !layer.isFixed()
                            editMode = ruled && uris
                        }
                        simpleFragment = SimpleStylesCoreFragment.newInstance(layer, false, editMode, allowRemoveBackground = isSelectedInteractive(), selectOnly = fragment !is PhotoOptionsFragment)
                    }

                    else -> throw IllegalArgumentException("Unsupported layer $layer")
                }

                // The history item is pushed before the fragment swap, so it holds the layer state
                // before any style edit.
                pushHistoryItem(layer.createHistoryItem("COMMON"))

                manager.beginTransaction().replace(R.id.fragment_layout, simpleFragment, tag).addToBackStack(tag).commitAllowingStateLoss()
            }
        }
    }

    private fun addPage() {
        pendingJob?.onFabOpened()

        // Page copies are taken before the new page is added, so this list reflects the style
        // before the change.
        val styles = ArrayList<StylePage>()
        for (style in style.getPages()) {
            styles.add(style.copy())
        }

        val layer = StyleFile("", "").apply {
            layerIndex = 1
        }

        // Requires at least one page. Page ids need not be contiguous, so the new id is the
        // highest plus one: ids 0, 1, 3 give 4.
        val lastPage = styles.maxByOrNull { it.getId() }!!
        layer.setPageIndex(lastPage.getId() + 1)
        val historyItem = EmptyStyleItem(layer.getPageIndex())

        val itemId = nextHistoryId()

        // The new page takes the size computed from the first page.
        val styleSize = calculatePageSizeFor(styles[0])
        val newStylePage = StylePage(layer.getPageIndex(), null, mutableListOf(layer), null, null, styleSize.first, styleSize.second)

        // The undo entry stores the page count from before the insert. With 2 pages it records 2,
        // which is also the index the new page takes.
        pushHistoryItem(PageHistoryItem("REMOVE_PAGE", itemId, historyItem, newStylePage, styles.size))

        style.getPages().add(newStylePage)

        val refreshedStyles = ArrayList<StylePage>()
        for (style1 in style.getPages()) {
            refreshedStyles.add(style1.copy())
        }
        // The offscreen limit equals the page count, so every page stays created.
        viewPager.offscreenPageLimit = refreshedStyles.size

        pagerAdapter?.apply {
            val index = itemCount
            val pageFragment2 = StylePageFragment.newInstance(itemId, getFragmentLayout(), newStylePage, styleSize.first, styleSize.second, false, styleId = style.getId())
            insertFragmentArgs(index, pageFragment2)
        }

        viewPager.setCurrentItem(refreshedStyles.size - 1, false)

        // Uses the same itemId and index as the REMOVE_PAGE entry, so both entries refer to the
        // same page: with 2 pages before the add, the index is 2.
        pushSyncHistoryItem(PageHistoryItem("ADD_PAGE", itemId, historyItem, newStylePage, refreshedStyles.size - 1))

        hideFragmentPanel()
        refreshLayerState(0)
    }

    private fun editLayer(layer: BackgroundLayer) {
        val textureId = layer.getCookie().getTextureId()
        // Textures that exist as files are opened directly, others are exported first
        if (textureId != -1 && !TextureRepository.isRemoteId(textureId) && (!TextureRepository.isProvided(textureId) || TextureRepository.isSavedTexture(textureId) || TextureRepository.isImportedTexture(textureId))) {
            // Without a texture URI nothing happens and no install prompt is shown.
            val textureUri = getTextureUri(textureId) ?: return
            if (!isPhotostudioInstalled()) {
                showInstallDialog()
                return
            }

            openPhotoEditor(textureUri)
        } else {
            if (!isPhotostudioInstalled()) {
                showInstallDialog()
                return
            }
            // The dialog is cancelled before the export starts and confirmed in both export
            // callbacks.
            pendingJob2?.onCancel()

            exportLayerPreview(layer, object : ExportListener {
                override fun onPhotosExported(pathList: List<PhotoPath>) {
                    pendingJob2?.onConfirm()
                    // An empty result only confirms the dialog; only the first exported path is
                    // opened.
                    if (pathList.isNotEmpty()) {
                        val uri = ContentUriUtils.getOrInsertMediaUri(activity, pathList[0].getPath(), true)
                        uri?.also {
                            setImageUri(it)
                            onImageUriSelected(it)
                        }
                    }
                }

                override fun onExportError(ex: Throwable, commandLog: String?, useFfmpeg: Boolean) {
                    Logger2.d("Can't save style: $ex")
                    // The toast and dialog update are posted to the main thread.
                    activity.runOnUiThread {
                        pendingJob2?.onConfirm()
                        showToast(activity, "Can't edit")
                    }
                }

            })
        }
    }

}
