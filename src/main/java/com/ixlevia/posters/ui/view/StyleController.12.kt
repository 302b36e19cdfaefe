package com.ixlevia.posters.ui.view

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import org.greenrobot.eventbus.EventBus
import app.ui.callbacks.FabListener
import app.ui.callbacks.ViewProgressListener
import com.google.gson.JsonObject
import com.ixlevia.photostudio.data.CustomFont
import com.ixlevia.photostudio.utils.ContentUriUtils
import com.ixlevia.photostudio.utils.SoftKeyboardWatcher
import com.ixlevia.photostudio.utils.TextureRepository
import com.ixlevia.photostudio.visual.components.CustomEditText
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.history.PageHistoryItem
import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.db.RecentPhotoEntity
import com.ixlevia.posters.history.BaseHistoryItem
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.HistoryManager
import com.ixlevia.posters.history.TextHistoryItem
import com.ixlevia.posters.ui.activity.TextListEditActivity
import com.ixlevia.posters.ui.fragment.BackgroundOptionsFragment
import com.ixlevia.posters.ui.fragment.FillFragment
import com.ixlevia.posters.ui.fragment.FontsFragment
import com.ixlevia.posters.ui.fragment.GalleryFragment
import com.ixlevia.posters.ui.fragment.GifOptionsFragment
import com.ixlevia.posters.ui.fragment.PhotosWithSimpleStylesFragment
import com.ixlevia.posters.ui.fragment.SimpleStylesCoreFragment
import com.ixlevia.posters.ui.fragment.StylePageFragment
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.FillLayer
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.layer.StyleLayer
import com.ixlevia.posters.ui.layer.StyleTextLayer
import com.ixlevia.posters.ui.layer.TextListLayer
import com.ixlevia.posters.ui.layer.WatermarkLayer
import com.ixlevia.posters.utils.ResettableLazy
import com.ixlevia.posters.utils.StyleSelection
import com.ixlevia.posters.viewmodel.GalleryViewModel
import com.ixlevia.posters.viewmodel.LayerPhotoViewModel
import events.LayerSettingsEvent
import java.util.HashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.context.StudioLib

class StyleController : BaseStyleController<StylePageLayout>(),
    ViewProgressListener,
    HistoryManager.HistoryListener<BaseStyleHistoryItem>,
    HistoryManager.UndoRedoAvailabilityListener,
    TextView.OnEditorActionListener,
    SoftKeyboardWatcher.KeyboardListener {
    private var currentLayerIndex = 0
    private var pendingJob: FabListener? = null
    private var isLayoutReady = false
    private var backgroundChanged = false
    private var isRestoring = false
    private var isDirty = false
    private var alwaysShowSave = false
    private var animationEnabled = false
    private var layerPhotoViewModel: LayerPhotoViewModel? = null
    private var galleryViewModel: GalleryViewModel? = null
    private var isFontChanged = false
    private var pageChanged = false
    private var textChanged = false
    private var alignEnabled = false
    private var saveInProgress = false
    private var lastHistoryItem: BaseStyleHistoryItem? = null
    private var editText: CustomEditText? = null
    private var lastUpdateTime: Long = 0
    private var lastUpdateTime2: Long = 0
    private var currentPageIndex = 0
    private var backgroundIndex: Int = -1
    private val keyboardWatcher: SoftKeyboardWatcher
    private val lastActionTime: AtomicLong
    private val currentHeight: Int
    private val baseOffset: Int
    internal val baseOffset2: Int
    private var currentPosition2: Int
    private var synchronizeBackground: Boolean
    private var layersChanged: Boolean
    private var pageHistoryItems: List<BaseStyleHistoryItem>
    private val fragmentLayout: FrameLayout
    private val toolbar: Toolbar
    private val styleHolder: ResettableLazy<Style>
    private val historyManager: HistoryManager<BaseHistoryItem>
    private val customFonts = HashMap<Int, CustomFont>()
    private val backgroundApplier: StyleSelection
    private val fileLauncher: ActivityResultLauncher<Intent>
    private var gridItemSize: Int

    /**
     * Runs the picture replacement on Dispatchers.Default, then resumes on the caller's context to
     * refresh the open panel, so the panel reads the layer state after the replacement.
     */
    private suspend fun replaceOrAddPictureOnUriAvailable(data: Uri, requestCode: Int, segmentationApplied: Boolean) {
        withContext(Dispatchers.Default) {
            replaceOrAddPicture(requestCode, data, segmentationApplied)
        }
        val fd = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        when {
            fd is GalleryFragment -> {
                val selected = styleLayout2.selected
                // Video is offered only when the page has no video layers and the selection is a
                // photo layer holding still content; any of the three failing hides it.
                val showVideo = !(styleLayout2.hasVideoLayers() || selected !is PhotoLayer || selected.isVideoContent())
                galleryViewModel?.let {
                    it.showVideo = showVideo
                    it.selectPath(data = data.toString(), refreshList = true)
                }
                val styleFile = selected?.style as? StyleFile
                layerPhotoViewModel?.let {
                    it.isVideoLayer = styleFile?.isVideo ?: false
                    it.segmentationButton = it.isUsableStyleFile(styleFile = styleFile)
                }
            }

            fd is FillFragment || fd is BackgroundOptionsFragment -> {
                val selected = styleLayout2.selected
                (selected as? BackgroundLayer)?.let {
                    if (fd is FillFragment) {
                        // The texture is selected and handed to the fragment before commit(), so
                        // both see the new texture id first.
                        backgroundApplier.selectTexture(textureId = it.backgroundComponent.textureId)
                        fd.onCustomTextureAdded(it.backgroundComponent.textureId)
                        it.backgroundComponent.commit()
                    }
                    // Drops the pending history item before the temporary background is removed,
                    // so no later step can push it.
                    lastHistoryItem = null
                    removeTempBg()
                }
            }

            fd is SimpleStylesCoreFragment -> {
                if (fd.currentFragment is PhotosWithSimpleStylesFragment) {
                    val filePath = ContentUriUtils.resolveFilePath(activity, data, false) ?: ""
                    TextureRepository.getInstance().addCustomTexture(filePath, data.toString())
                    val currentFragment = fd.currentFragment as PhotosWithSimpleStylesFragment
                    val fileName = data.toString().substringAfterLast("/")
                    currentFragment.addCustomPhoto(RecentPhotoEntity(filePath, fileName, System.currentTimeMillis()))
                }
            }
        }
        activity.invalidateOptionsMenu()
    }

    private fun cancelDialog(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }

    private fun confirmExit(dialog: DialogInterface, which: Int) {
        App.exitApp(activity)
    }

    private fun onPageAddedHook() {}

    private fun showGifOptions() {
        val fd = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        // Skips the transaction when the GIF panel is already shown, so repeated calls don't stack
        // duplicate back stack entries.
        if (fd !is GifOptionsFragment) {
            hideFragmentPanel()
            activity.supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_layout, GifOptionsFragment(), "GifOptionsFragment")
                .addToBackStack("GifOptionsFragment")
                .commitAllowingStateLoss()
            updatePanels(baseOffset)
        }
    }

    private fun showFillOptions() {
        val selected = styleLayout2.selected
        if (selected !is FillLayer) return
        pendingJob?.collapse()
        updatePanels(gridItemSize, fillBtnVisible = true)
        setMenuEnabled2(false)
        // History is pushed before the fill panel replaces the current one, so undo restores the
        // layer as it was before any fill edit. Nothing happens when the container is empty.
        if (activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) != null) {
            pushHistoryItem(selected.createHistoryItem("COMMON"))
            activity.supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_layout, FillFragment.newFillFragment(selected), "FillFragment")
                .addToBackStack("FillFragment")
                .commitAllowingStateLoss()
        }
    }

    private fun propagatePhotoToGlobalLayers(currentLayer: StyleLayer<*, *>, uri: Uri, path: String?, styleId: Int) {
        val adapter = pagerAdapter ?: return
        for (i in 0 until adapter.itemCount) {
            val fr = adapter.getFragmentAt(i) ?: continue
            val layout = fr.styleLayout ?: continue
            for (l in layout.globalLayers) {
                // Matches layers built from the same style object on every page, excluding the
                // source layer itself by its own uuid.
                if (currentLayer.style.uuid == l.style.uuid && currentLayer.uuid != l.uuid) {
                    // Passes the path and style id along with the uri; the data variant below
                    // passes null and 0 instead.
                    layout.replaceLayerWithMediaAt(l, uri, path, styleId, false, false)
                }
            }
        }
    }

    private fun propagateDataToGlobalLayers(currentLayer: StyleLayer<*, *>, data: Uri, updateSize: Boolean) {
        val adapter = pagerAdapter ?: return
        for (i in 0 until adapter.itemCount) {
            val fr = adapter.getFragmentAt(i) ?: continue
            val layout = fr.styleLayout ?: continue
            for (l in layout.globalLayers) {
                if (currentLayer.style.uuid == l.style.uuid && currentLayer.uuid != l.uuid) {
                    layout.replaceLayerWithMediaAt(l, data, null, 0, updateSize, false)
                }
            }
        }
    }

    private fun postTextLayerParams() {
        val selected = styleLayout2.selected ?: return
        // The cast throws if toJson returns anything but a JsonObject.
        val jsonObject = selected.toJson(false, true) as JsonObject
        // Math.rint rounds half to even: 12.5 becomes 12 and 13.5 becomes 14.
        val objX1 = Math.rint(jsonObject["x1"].asDouble).toFloat()
        val objY1 = Math.rint(jsonObject["y1"].asDouble).toFloat()
        val objX2 = Math.rint(jsonObject["x2"].asDouble).toFloat()
        val objY2 = Math.rint(jsonObject["y2"].asDouble).toFloat()
        // A layer without "font_size" posts 0, while the coordinate keys are read without a
        // fallback.
        val params = Math.rint(jsonObject["font_size"]?.asDouble ?: 0.0).toFloat()
        EventBus.getDefault().post(LayerSettingsEvent(objX1, objY1, objX2, objY2, params))
    }

    private fun onFontsFragmentDisabled(fragment: Fragment) {
        if (fragment is FontsFragment) {
            val selected = styleLayout2.selected
            if (selected is StyleTextLayer<*>) {
                selected.component.saveState()
                selected.component.isEditable = false
            }
        }
    }

    private fun onFontsFragmentEnabled(manager: FragmentManager, fragment: Fragment) {
        if (fragment is FontsFragment && hasStyleLayout()) {
            val selected = styleLayout2.selected
            if (selected is StyleTextLayer<*>) {
                selected.component.isEditable = true
            }
        }
    }

    private fun onTextLayerSelected(selected: StyleLayer<*, *>) {
        pendingJob?.onFabCloseChanged(false)
        showTextOptions(selected as StyleTextLayer<*>)
    }

    private fun applyCommonTextEdit() {
        val selected = styleLayout2.selected
        if (selected !is TextListLayer) return
        // The first item records the state before the case toggle for undo, and the second records
        // the state after it.
        pushHistoryItem(selected.createHistoryItem("COMMON"))
        selected.controllerView.toggleCase()
        pushSyncHistoryItem(selected.createHistoryItem("COMMON"))
        refreshMenu()
    }

    private fun applyTextLayerChange(selected: StyleLayer<*, *>) {
        hideSoftKeyboard(selected) { onTextLayerSelected(selected) }
    }

    private fun restorePage(pageItem: PageHistoryItem) {
        val adapter = pagerAdapter
        if (adapter != null) {
            val page = pageItem.page
            // The page goes into style.pages at the same index as the fragment arguments, so page
            // and fragment positions stay aligned.
            style.pages.add(pageItem.index, page)
            adapter.insertFragmentArgs(
                pageItem.index,
                StylePageFragment.createArguments(
                    pageItem.id,
                    styleId,
                    page,
                    styleLayout2.stylePageWidth,
                    styleLayout2.stylePageHeight,
                    false,
                    originalId = style.originalId
                )
            )
            viewPager.setCurrentItem(pageItem.index, false)
            // The off-screen limit equals the page count, so all pages are kept rather than
            // recreated when scrolled away.
            viewPager.offscreenPageLimit = adapter.itemCount
        }
        updateNavigationVisibility()
        onPageAddedHook()
    }

    private fun rebuildTouchableTextIds() {
        // Rebuilt from scratch on each call. Layers without an id are skipped, and a repeated id
        // overwrites the earlier entry.
        customFonts.clear()
        val catalog = StudioLib.getFontCatalog()
        for (layer in styleLayout2.touchableLayers) {
            val id: Int? = when (layer) {
                is StyleTextLayer<*> -> layer.component?.backgroundColor
                is TextListLayer -> layer.controllerView?.componentId()
                else -> null
            }
            if (id != null) {
                customFonts[id] = catalog.getFontById(id)
            }
        }
    }

    private fun makeTextBig() {
        val selected = styleLayout2.selected
        if (selected !is StyleTextLayer<*>) return
        // Empty text returns before any history item is pushed.
        if (selected.component.text.isEmpty()) return
        // Same before/after pair as the case toggle: undo state first, then the synced state after
        // the change.
        val rollback = selected.createHistoryItem("MAKE_TEXT_BIG")
        pushHistoryItem(rollback as TextHistoryItem)
        selected.component.getDefaultCaseState()
        pushSyncHistoryItem(selected.createHistoryItem("MAKE_TEXT_BIG"))
        prepareTextEditing()
    }

    private fun openTextListEditor(listLayer: TextListLayer) {
        fileLauncher.launch(
            Intent(activity, TextListEditActivity::class.java).apply {
                putExtra("textListArgs", listLayer.textColumns)
                putExtra("textListTypeArgs", listLayer.controllerView.listType)
                putExtra("textListUUIDExtra", listLayer.uuid)
            }
        )
    }

    private fun showLayerEditor(layer: StyleLayer<*, *>) {
        val isTextLayer = layer is StyleTextLayer<*>
        val isWatermark = layer is WatermarkLayer
        // Only text and watermark layers get an inline editor; all others return before any panel
        // or history change.
        val hideAlignButton = !(isTextLayer || isWatermark)
        if (hideAlignButton) return
        runWithAnimation(false)
        // The align flag is passed only for text layers that are not reversed.
        updatePanels(0, false, isTextLayer && !(layer as StyleTextLayer<*>).isReversed)
        pendingJob?.collapse()
        setNavigationVisible(false)
        pushHistoryItem(layer.createHistoryItem("COMMON"))
        // ADJUST_RESIZE makes the window shrink for the keyboard, so the bottom bar edit field
        // stays visible.
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        bottomBar.visibility = View.VISIBLE
        bottomBar.removeAllViews()
        bottomBar.addCrossButton()
        if (layer is StyleTextLayer<*>) {
            keyboardWatcher.addListener(layer.component)
            editText = bottomBar.addEditText(layer.component.text, layer.component.textWatcher, 5)
        } else if (layer is WatermarkLayer) {
            keyboardWatcher.addListener(layer.textLayer)
            setMenuEnabled2(false)
            editText = bottomBar.addEditText(layer.text, layer.textWatcher, 1)
            // A watermark is edited as single-line text, and its editor action is handled by this
            // controller.
            editText!!.inputType = InputType.TYPE_CLASS_TEXT
            editText!!.setOnEditorActionListener(this)
        }
        bottomBar.addImageButton(R.id.bottom_bar_forward_button, R.drawable.ic_forward)
        // When no edit field was created, returns before the menu is invalidated.
        val edit = editText ?: return
        edit.setTextIsSelectable(true)
        // The keyboard is requested only once the field is laid out. If it already is, the request
        // is posted; otherwise it waits for the first layout pass.
        if (edit.isLaidOut && !edit.isLayoutRequested) {
            val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            if (manager != null) {
                post {
                    edit.requestFocus()
                    manager.showSoftInput(edit, 0)
                }
            }
        } else {
            edit.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    // Removed on the first call so the keyboard is requested only once, not on
                    // every later layout.
                    v.removeOnLayoutChangeListener(this)
                    val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                    if (manager != null) {
                        post {
                            edit.requestFocus()
                            manager.showSoftInput(edit, 0)
                        }
                    }
                }
            })
        }
        activity.invalidateOptionsMenu()
    }

    private fun refreshHistoryState(selected: StyleLayer<*, *>?) {
        pendingJob?.apply {
            // The FAB is shown only when align is enabled, nothing is selected and there is
            // nothing to undo.
            onFabShowChanged(alignEnabled && selected == null && !historyManager.canUndo())
        }
    }

    companion object
}
