package com.ixlevia.posters.ui.view

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import app.ui.callbacks.FabListener
import callbacks.RenderCallback
import callbacks.StyleListener
import app.ui.callbacks.ViewProgressListener
import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.DebugConfig
import com.ixlevia.photostudio.utils.SoftKeyboardWatcher
import com.ixlevia.photostudio.visual.fragments.SimpleDialog
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.style.FileType
import com.ixlevia.posters.data.style.StyleData
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.history.BaseHistoryItem
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.HistoryManager
import com.ixlevia.posters.history.PhotoHistoryItem
import com.ixlevia.posters.history.RatioHistoryItem
import com.ixlevia.posters.ui.activity.TextListTypeChooserActivity
import com.ixlevia.posters.ui.fragment.FillFragment
import com.ixlevia.posters.ui.fragment.SeekbarFragment
import com.ixlevia.posters.ui.fragment.ShiftMenuFragment
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.layer.ShapeLayer
import com.ixlevia.posters.ui.layer.StickerLayer
import com.ixlevia.posters.ui.layer.StyleLayer
import com.ixlevia.posters.ui.layer.StyleTextLayer
import com.ixlevia.posters.ui.layer.SvgLayerElement
import com.ixlevia.posters.ui.layer.TextListLayer
import com.ixlevia.posters.ui.listener.ValueType
import com.ixlevia.posters.utils.PosterPageRenderer
import com.ixlevia.posters.utils.StyleSelection
import com.ixlevia.posters.utils.showToast
import com.ixlevia.posters.viewmodel.GalleryViewModel
import com.ixlevia.posters.viewmodel.LayerPhotoViewModel
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import render.RenderPage
import settings.AppSettings

class StyleController : BaseStyleController<StylePageLayout>(), ViewProgressListener,
    HistoryManager.HistoryListener<BaseStyleHistoryItem>, HistoryManager.UndoRedoAvailabilityListener,
    TextView.OnEditorActionListener, SoftKeyboardWatcher.KeyboardListener {

    private var fabListener: FabListener? = null
    private var styleListener: StyleListener? = null
    private var hasFontChanges = false
    private var isSaveRequested = false
    private var backgroundChanged = false
    private var needToRestore = false
    private var isInited = false
    private var needsToSave = false
    private var layerPhotoViewModel: LayerPhotoViewModel? = null
    private var galleryViewModel: GalleryViewModel? = null
    private var isEmptyStyle = false
    private var lastLayerId: UUID? = null
    private var shouldRestoreSelection = false
    private var currentPageIndex = 0
    private val lastClickTime: AtomicLong
    private val defaultOptionsHeight: Int
    private val seekbarOptionsHeight: Int
    private var lastPageIndex = 0
    private var needToFadeIn = false
    private var isRestoring = false
    private var isTouchEnabled = false
    private val styleLayout: ConstraintLayout
    private val historyManager: HistoryManager<BaseHistoryItem>
    private val styleSelection: StyleSelection
    private val imageLauncher: ActivityResultLauncher<Intent>
    private var fillOptionsHeight = 0

    companion object

    /** Renders the given layer alone into a page that is as wide as the screen. */
    private fun renderLayer(layer: StyleLayer<*, *>, callback: RenderCallback) {
        // The page keeps the on-screen layout's aspect ratio at full screen width. For example, a
        // 1080x1350 layout gives a ratio of 0.8, so a 1080 px wide screen renders 1080x1350. A
        // ratio of exactly 1 reuses the width to avoid float rounding.
        val ratio = styleLayout2.measuredWidth.toFloat() / styleLayout2.measuredHeight
        val widthPixels = activity.resources.displayMetrics.widthPixels
        val height = if (ratio == 1.0f) widthPixels else (widthPixels / ratio).toInt()
        val pages = ArrayList<RenderPage>()
        val items = ArrayList<StyleData>()
        val data = layer.toStyleData()
        // A layer with no style data still produces one page, rendered with no items.
        if (data != null) {
            items.add(data)
        }
        pages.add(RenderPage(items))
        PosterPageRenderer(pages, widthPixels, height, callback, true, drawWatermark = false).render()
    }

    /**
     * A null or hidden layer is never filled, and neither is a background layer. A text layer
     * counts only when its text is non-empty. Any other layer counts unless isEmptyLayer is set.
     */
    private fun isLayerFilled(layer: StyleLayer<*, *>?, isEmptyLayer: Boolean): Boolean {
        if (layer != null && !layer.isHidden) {
            val isText = layer is StyleTextLayer
            if (!isText && !isEmptyLayer && layer !is BackgroundLayer
                || isText && (layer as StyleTextLayer).text.length > 0
            ) {
                return true
            }
        }
        return false
    }

    private fun applyRatioHistory(item: BaseStyleHistoryItem) {
        val ratio = (item.extraItem as RatioHistoryItem).ratio
        setRatio(ratio, false, saveParams = (item.extraItem as RatioHistoryItem).saveParams)
        styleLayout2.invalidate()
    }

    private fun scalePages(size: Pair<Int, Int>, animDuration: Long = 400L) {
        if (viewPager.adapter != null) {
            pagerAdapter?.let { adapter ->
                val itemCount = adapter.itemCount
                // Pages whose fragment is not available are skipped.
                for (i in 0 until itemCount) {
                    adapter.getFragment(i)?.scaleToSize(size.first, size.second, animDuration)
                }
            }
        }
    }

    private fun showPreviewLayout() {
        previewLayout.visibility = View.VISIBLE
        // The style layout is hidden only once a style has been applied.
        if (isStyleApplied) {
            launchSafely {
                styleLayout2.visibility = View.GONE
            }
        }
    }

    private fun restoreLayer(item: BaseStyleHistoryItem) {
        if (item.styleItem is StyleFile) {
            // Free and masked photo layers are restored through restorePhotoLayer instead of
            // addLayer. Selection handling below is skipped for them.
            if ((item.styleItem as StyleFile).fileType == FileType.FREE_PHOTO) {
                restorePhotoLayer(item)
                activity.invalidateOptionsMenu()
                styleLayout2.invalidate()
                return
            }
            if ((item.styleItem as StyleFile).fileType == FileType.MASKED_PHOTO) {
                restorePhotoLayer(item)
                activity.invalidateOptionsMenu()
                styleLayout2.invalidate()
                return
            }
        }
        val layer = styleLayout2.addLayer(item.styleItem, fromHistory = true)
        layer?.applyHistory(item)
        // A locked layer is not reselected, even if it was selected when the history item was
        // taken.
        if (item.isSelected && layer != null && !layer.isLocked) {
            styleLayout2.setSelected(layer)
        }
        activity.invalidateOptionsMenu()
        styleLayout2.invalidate()
    }

    private fun showSaveChangesDialog() {
        SimpleDialog.newBuilder()
            .setTitle(R.string.save)
            .setMessage(R.string.alert_save_changes)
            .setPositiveButton(R.string.save)
            .setNegativeButton(R.string.discard)
            .build()
            .setButtonsListener(object : SimpleDialog.ButtonsListener() {
                override fun onPositiveClick() {
                    saveChanges(currentPack)
                }

                override fun onNegativeClick() {
                    setChangesDiscarded(true)
                    exit(true)
                }
            })
            .show(activity)
    }

    private fun toggleBackground(draw: Boolean) {
        val layer = styleLayout2.selected as? TextListLayer ?: return
        // The history entry brackets the change: the state before goes to startHistory, the state
        // after to finishHistory, so undo can revert the toggle.
        startHistory(layer.createHistoryItem("COMMON"))
        layer.component.setDrawBackground(draw)
        layer.component.invalidate()
        finishHistory(layer.createHistoryItem("COMMON"))
    }

    private fun isPhotoStudioInstalled(): Boolean {
        return App.isAppInstalled(activity, "com.ixlevia.photostudio") ||
            App.isAppInstalled(activity, "com.ixlevia.photostudio_pro")
    }

    private fun applyPhotoHistory(item: BaseStyleHistoryItem) {
        if (item is PhotoHistoryItem) {
            val layer = findLayerByUuid(item.styleItem.uuid)
            applyPhotoCookie(item.cookie, layer as? PhotoLayer)
            if (layer == styleLayout2.selected) {
                val model = layerPhotoViewModel
                if (model != null) {
                    val uuid = item.styleItem.uuid
                    val path = PhotoPath.create(
                        if (item.cookie.name.isEmpty()) "" else item.cookie.path + item.cookie.name,
                        item.cookie.uri
                    )
                    model.setLayer(uuid, path, item.cookie.photoSize, item.cookie.layerRect)
                }
            }
        }
    }

    private fun openShapeSeekbar() {
        val layer = styleLayout2.selected as? ShapeLayer ?: return
        setMenuVisibility(false)
        startHistory(layer.createHistoryItem("COMMON"))
        activity.supportFragmentManager.beginTransaction()
            .replace(
                R.id.fragment_layout,
                SeekbarFragment.newInstance((layer.shapeComponent.opacity * 100).toInt(), true),
                "SeekbarFragment"
            )
            .addToBackStack("SeekbarFragment")
            .commitAllowingStateLoss()
        setOptionsHeight(seekbarOptionsHeight)
    }

    private fun applyLastFillColor() {
        fabListener?.refresh()
        if (isStyleApplied) {
            val color = AppSettings.getInstance().getString("LAST_SELECTED_FILL_COLOR", "")
            styleLayout2.setFillColor(viewPager.currentItem, color!!)
        }
    }

    private fun toggleBorder(draw: Boolean) {
        val layer = styleLayout2.selected as? TextListLayer ?: return
        startHistory(layer.createHistoryItem("COMMON"))
        layer.setDrawBorder(draw)
        layer.component.invalidate()
        finishHistory(layer.createHistoryItem("COMMON"))
    }

    private fun isStickerSelected(): Boolean {
        if (isStyleApplied) {
            val selected = styleLayout2.selected
            return selected is StickerLayer || selected is SvgLayerElement
        }
        return false
    }

    private fun deleteLayer(item: BaseStyleHistoryItem) {
        styleLayout2.removeLayer(item.styleItem)
        styleLayout2.setSelected(null)
        activity.invalidateOptionsMenu()
        styleLayout2.invalidate()
    }

    private fun openFillFragment(valueType: ValueType) {
        val layer = styleLayout2.selected as? ShapeLayer
        if (layer != null) {
            val component = layer.shapeComponent
            fabListener?.closeFab()
            setOptionsHeight(fillOptionsHeight, expanded = true)
            setMenuVisibility(false)
            // The fill fragment replaces another fragment only when one already occupies
            // fragment_layout. Otherwise no history entry is started and only the height and menu
            // change.
            if (activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) != null) {
                startHistory(layer.createHistoryItem("COMMON"))
                activity.supportFragmentManager.beginTransaction()
                    .replace(
                        R.id.fragment_layout,
                        FillFragment.newInstance(component, valueType, style.id),
                        "FillFragment"
                    )
                    .addToBackStack("FillFragment")
                    .commitAllowingStateLoss()
            }
        }
    }

    private fun toggleShadow(draw: Boolean) {
        val layer = styleLayout2.selected as? TextListLayer ?: return
        startHistory(layer.createHistoryItem("COMMON"))
        layer.component.setDrawShadow(draw)
        layer.component.invalidate()
        finishHistory(layer.createHistoryItem("COMMON"))
    }

    /**
     * Always false here, so no pack is treated as premium by this check.
     */
    private val isCurrentPackPremium: Boolean
        get() = false

    private fun replaceLayer(
        layer: StyleLayer<*, *>,
        itemFirst: BaseStyleHistoryItem,
        itemSecond: BaseStyleHistoryItem
    ) {
        styleLayout2.detachLayer(layer)
        styleLayout2.insertLayer(layer, false)
        // A REPLACE paired with RATIO is applied ratio-first. The layer is restored only in the
        // callback after setRatio finishes. Otherwise the layer is restored at once, and
        // onReplaceApplied waits for the next layout pass.
        if (itemFirst.event == "REPLACE" && itemSecond.event == "RATIO") {
            val ratio = (itemSecond.extraItem as RatioHistoryItem).ratio
            val params = (itemSecond.extraItem as RatioHistoryItem).saveParams
            // If the REPLACE item has a nested extra item, that nested item is what setRatio
            // receives. A null nested item means the outer item itself is used.
            val historyItem = if (itemFirst.extraItem == null) {
                itemFirst
            } else {
                itemFirst.extraItem as? BaseStyleHistoryItem
            }
            setRatio(ratio, false, historyItem, params) {
                onReplaceRatioApplied(itemFirst, itemSecond, layer)
            }
        } else {
            layer.restoreFromHistory(itemFirst)
            onLayerRestored(layer)
            runOnLayout {
                onReplaceApplied(itemFirst, itemSecond, layer)
            }
        }
        if (layer is PhotoLayer) {
            // The photo state is kept in the nested item when there is one
            val photoItem = (itemFirst.extraItem ?: itemFirst) as PhotoHistoryItem
            galleryViewModel?.setSelectedPhoto(photoItem.cookie.path + photoItem.cookie.name, photoItem.cookie.uri)
        }
    }

    private fun openShiftMenu() {
        val supportFragmentManager = activity.supportFragmentManager
        // The back stack depth is captured before the shift menu is pushed. The listener below
        // treats a return to this depth as the menu being closed, finishes the history entry, and
        // removes itself so it runs only once.
        val backStackEntryCount = supportFragmentManager.backStackEntryCount
        if (supportFragmentManager.findFragmentByTag("ShiftMenuFragment") == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_layout, ShiftMenuFragment.newInstance(), "ShiftMenuFragment")
                .addToBackStack("ShiftMenuFragment")
                .commitAllowingStateLoss()
            styleLayout2.selected?.let {
                // The same item is both started and remembered, so the closing step can compare
                // against it.
                val item = it.createHistoryItem("COMMON")
                startHistory(item)
                rememberHistoryItem(item)
            }
            // Touches in progress are cancelled so a drag does not continue while the shift menu
            // is open.
            styleLayout2.cancelTouch()
            styleLayout2.selected?.touchHandler?.cancelTouch()
            fabListener?.closeFab()
            setMenuVisibility(false)
            setOptionsHeight(shiftMenuHeight())
        }
        supportFragmentManager.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener {
            override fun onBackStackChanged() {
                if (supportFragmentManager.backStackEntryCount == backStackEntryCount) {
                    supportFragmentManager.removeOnBackStackChangedListener(this)
                    styleLayout2.selected?.let { finishHistory(it.createHistoryItem("COMMON")) }
                }
            }
        })
    }

    private fun onObjectTypeResult(activity: AppCompatActivity, result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            val type: String? = result.data?.getStringExtra("objectTypeExtra")
            // Only the "List" type opens the list chooser. Any other result, or a cancelled one,
            // does nothing.
            if (type == "List") {
                imageLauncher.launch(Intent(activity, TextListTypeChooserActivity::class.java))
            }
        }
    }

    private fun openInPhotoStudio(uri: Uri) {
        // Read access is granted to both the free and the pro package, since either may handle the
        // intent.
        try {
            activity.grantUriPermission("com.ixlevia.photostudio", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.grantUriPermission("com.ixlevia.photostudio_pro", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (e: SecurityException) {
            if (DebugConfig.DEBUG) {
                e.printStackTrace()
            }
        }
        val intent = Intent("com.ixlevia.photostudio.action.EDIT_PHOTO")
        intent.type = "image/*"
        intent.putExtra("PS_EXTRA_FILE_PATH", uri.toString())
        // Request code 108 identifies this edit when the result comes back.
        activity.startActivityForResult(intent, 108)
    }

    private fun handleStyleLoadError(pack: ContentItem<*>): Boolean {
        // Loading counts as failed when an error was recorded or the style has no pages. A true
        // result means the failure was reported and the pack was handed to handleBrokenPack.
        if (style.loadError == null && !style.pages.isEmpty()) {
            return false
        }
        showToast(activity, R.string.cant_load_style)
        styleListener?.onStyleLoadFailed()
        handleBrokenPack(pack)
        return true
    }
}
