package com.ixlevia.posters.ui.view

import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.TextUtilsCompat
import androidx.lifecycle.lifecycleScope
import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.utils.ContentUriUtils
import com.ixlevia.photostudio.utils.PSFileProvider
import com.ixlevia.photostudio.utils.SoftKeyboardWatcher
import com.ixlevia.photostudio.utils.TextureRepository
import com.ixlevia.posters.R
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.data.cookie.PhotoCookie
import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.history.BackgroundHistoryItem
import com.ixlevia.posters.history.BaseHistoryItem
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.HistoryManager
import com.ixlevia.posters.history.PhotoHistoryItem
import com.ixlevia.posters.ui.fragment.BackgroundGradientFragment
import com.ixlevia.posters.ui.fragment.FillFragment
import com.ixlevia.posters.ui.fragment.LayersAligningFragment
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.layer.StyleLayer
import com.ixlevia.posters.ui.layer.SvgLayerElement
import com.ixlevia.posters.ui.listener.ValueType
import com.ixlevia.posters.utils.PackageCleaner
import com.ixlevia.posters.utils.PosterPackManager
import com.ixlevia.posters.utils.StyleUninstaller
import app.ui.callbacks.DialogListener
import app.ui.callbacks.FabListener
import app.ui.callbacks.ViewProgressListener
import java.io.File
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class StyleController : BaseStyleController<StylePageLayout>(),
ViewProgressListener, HistoryManager.HistoryListener<BaseStyleHistoryItem>, HistoryManager.UndoRedoAvailabilityListener, TextView.OnEditorActionListener, SoftKeyboardWatcher.KeyboardListener {

    private var pendingJob: FabListener? = null
    private var areChangesSaved: Boolean = false
    private var pendingJob2: DialogListener? = null

    private var isEmptyStyle: Boolean = false
    private var backgroundChanged: Boolean = false
    private var isRestoring: Boolean = false
    private var closeSubmitFragment: Boolean = false
    private var customWatermarkStyle: Boolean = false
    private var isPageChanging: Boolean = false
    private var isSaving: Boolean = false
    private var currentPosition = 0

    private var backgroundIndex = -1
    private val idCounter = AtomicLong()

    private val maxHeight: Int
    private val defaultHeight: Int
    private var isLayoutReady: Boolean = false
    private var isFirstLayout: Boolean = false
    private val appliedStyleIds = HashSet<Int>()

    private var gridItemSize = 0

    /**
     * REPLACE events are restored after a 500 ms delay, except an empty photo, which is restored
     * at once. A background whose stored ratio differs from the page also waits, because the ratio
     * must be applied first.
     */
    private fun undoCommonHistory(
        layer: StyleLayer<*, *>,
        item: BaseStyleHistoryItem,
        secondItem: BaseStyleHistoryItem
    ) {
        if (item.event == "REPLACE") {
            val innerItem: BaseHistoryItem = item.innerItem ?: item
            // An empty photo can be restored without waiting for the layout
            if ((layer is PhotoLayer || layer is BackgroundLayer) && innerItem is PhotoHistoryItem) {
                // A photo cookie with neither a name nor a path has no image to load, so nothing
                // needs the delayed layout.
                if (innerItem.cookie.name.isEmpty() && innerItem.cookie.path.isEmpty()) {
                    undoLayerChange(layer, item, secondItem)
                    return
                }
            }
            pendingJob2?.dismiss()
            // A RATIO item paired with the replace resets the layers to the default height before
            // the deferred restore runs.
            if (item.event == "REPLACE" && secondItem.event == "RATIO") {
                refreshLayers(defaultHeight, false)
            }
            // The 500 ms delay runs on the main thread and is tied to the activity lifecycle, so
            // it is dropped if the activity is destroyed first.
            activity.lifecycleScope.launch(Dispatchers.Main) {
                delay(500L)
                undoLayerChange(layer, item, secondItem)
            }
            return
        }
        if (layer is BackgroundLayer && item.innerItem != null) {
            val backgroundItem = item.innerItem as BackgroundHistoryItem
            backgroundIndex = backgroundItem.cookie.index
            applyBackgroundHistoryItem(backgroundItem)
            // This is an exact float comparison of the stored ratio with the current measured
            // width divided by height.
            if (backgroundItem.cookie.ratio != styleLayout.measuredWidth.toFloat() / styleLayout.measuredHeight) {
                pendingJob2?.dismiss()
                // The page ratio has to change before the background is restored
                activity.lifecycleScope.launch(Dispatchers.Main) {
                    delay(500L)
                    val ratio = backgroundItem.cookie.ratio
                    // The ratio is applied before the background is restored, so the layer is
                    // restored into the resized page.
                    applyRatio(ratio, false)
                    layer.restoreHistoryItem(backgroundItem)
                    updateAfterHistoryEvent(backgroundItem, secondItem, layer)
                }
                return
            }
        }
        layer.restoreHistoryItem(item)
        val innerItem = item.innerItem
        // A style history item wrapped inside the outer item drives the refresh. Any other inner
        // item falls back to the outer item.
        val styleItem = innerItem as? BaseStyleHistoryItem
        updateAfterHistoryEvent(styleItem ?: item, secondItem, layer)
    }

    private fun openBackgroundGradient() {
        val backgroundLayer = styleLayout.selected as? BackgroundLayer

        if (backgroundLayer != null) {
            backgroundLayer.backgroundComponent
            val pendingJob = this.pendingJob
            if (pendingJob != null) {
                pendingJob.collapse()
            }
            refreshLayers(gridItemSize, true, true, true)
            setMenuEnabled2(false)
            if (activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) != null) {
                // The snapshot is taken before the gradient fragment can change the background.
                pushHistoryItem(backgroundLayer.createHistoryItem("COMMON"))
                activity.supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_layout, BackgroundGradientFragment.newInstance(backgroundLayer))
                    .addToBackStack("FillFragment")
                    .commitAllowingStateLoss()
            }
        }

        return
    }

    private fun uninstallPendingPacks() {
        if (appliedStyleIds.isNotEmpty()) {
            StyleUninstaller.uninstallPacks(appliedStyleIds)
            // Clearing the set keeps the same packs from being uninstalled twice.
            appliedStyleIds.clear()
        }
    }

    private fun animatePagerTransition(backward: Boolean) {
        // Posting the work lets the pager's width be measured before the animator range is set.
        post {
            var previousValue = 0
            val isRtl = TextUtilsCompat.getLayoutDirectionFromLocale(
                Locale.getDefault()
            ) == 1
            valueAnimator.setIntValues(0, viewPager.width - 10)
            // Earlier listeners are removed so that only one listener drags the pager per frame.
            valueAnimator.removeAllUpdateListeners()
            valueAnimator.addUpdateListener(ValueAnimator.AnimatorUpdateListener { animator ->
                val intValue = animator.animatedValue as Int

                // Each frame drags by the step since the last frame. Values 0, 30, 70 give steps
                // of 30 and 40, negated when going backward.
                val delta: Int =
                    if (backward) previousValue - intValue else intValue - previousValue
                previousValue = intValue
                if (isRtl) {
                    viewPager.fakeDragBy(-delta.toFloat())
                } else {
                    viewPager.fakeDragBy(delta.toFloat())
                }
            })
            // The animation starts only if the fake drag could begin.
            if (viewPager.beginFakeDrag()) {
                valueAnimator.start()
            }
        }
    }

    private fun computeMargins(): Pair<Int, Int> {

        // For a 1080×1920 page the ratio is 0.5625.
        val ratio: Float =
            styleLayout.stylePageWidth.toFloat() / styleLayout.stylePageHeight
        return calculatePageSize(
            ratio,
            viewPager.width,
            viewPager.height
        )
    }

    private fun onPackChanged(pack: ContentItem<*>?) {
        if (!customWatermarkStyle) {
            showPreviewLayout()
        }
        if (pack != null) {
            if (PosterPackManager.isBizStyleId(pack.packId)) {
                PackageCleaner.cleanPackage(pack as AppPackage?)
                if (isEmptyStyle) {
                    applyStyleLayers(pack)
                }
            }
            // Here && binds before ||. A non-biz pack is always uninstalled, and a biz pack only
            // when the style is empty and changes are unsaved.
            if (!PosterPackManager.isBizStyleId(pack.packId) || !areChangesSaved && isEmptyStyle) {
                StyleUninstaller.uninstallPack(pack)
            }
        }
        uninstallPendingPacks()
        val fabListener = this.pendingJob
        if (fabListener != null) {
            fabListener.onFabCloseChanged(false)
        }
        finishEditing()
    }

    private fun applyPhotoCookieAdjustments(photoCookie: PhotoCookie, layer: PhotoLayer) {
        applyPhotoAdjustments(photoCookie.photoAdjustments, layer, true)
    }

    private fun getTextureUri(textureId: Int): Uri? {
        var uri: Uri? = null
        val repository = TextureRepository.getInstance()
        val t = repository.getTexture(textureId)
        // Lookup order: a stored URI string, then a file-provider URI for usable or app-private
        // files, then a media-store URI. The result is null when the texture has neither a URI nor
        // a path.
        if (t.uri != null && t.uri.isNotEmpty()) {
            uri = Uri.parse(t.uri)
        } else {
            val texturePath = repository.getTexturePath(t.id)
            if (texturePath != null && texturePath.isNotEmpty()) {
                uri = if (repository.isTextureUsable(t.id) || texturePath.startsWith(
                        activity.filesDir.absolutePath,
                        false
                    )
                ) {
                    PSFileProvider.getUriForFile(
                        activity, "com.ixlevia.posters.provider", File(
                            texturePath
                        )
                    )
                } else {
                    ContentUriUtils.getOrInsertMediaUri(activity, texturePath, true)
                }
            }
        }

        return uri
    }

    private fun applyStyleLayers(pack: ContentItem<*>) {
        val pages = (pack.content as Style).pages
        // No background thread is started when there are no pages.
        if (pages.isEmpty()) return
        thread(start = true) { deleteUnusedBackgrounds(pages) }

        return
    }

    private fun openFillFragment4(valueType: ValueType) {
        val svgLayerElement: SvgLayerElement? = styleLayout.selected as? SvgLayerElement
        if (svgLayerElement != null) {
            val svgView = svgLayerElement.svgView
            val pendingJob = this.pendingJob
            if (pendingJob != null) {
                pendingJob.collapse()
            }
            refreshLayers(gridItemSize, animate = true)
            setMenuEnabled2(false)
            // The fragment is swapped only while the container holds a fragment. The history item
            // is pushed first, so undo returns to the state before the fill edit.
            if (activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) != null) {
                pushHistoryItem(svgLayerElement.createHistoryItem("COMMON"))
                activity.supportFragmentManager.beginTransaction()
                    .replace(
                        R.id.fragment_layout,
                        FillFragment.newInstance(svgView, valueType, style.getRecommendedColors()),
                        "FillFragment"
                    )
                    .addToBackStack("FillFragment")
                    .commitAllowingStateLoss()
            }
        }
        return
    }


    private fun updateAfterHistoryEvent(
        item: BaseStyleHistoryItem,
        itemToRestore: BaseStyleHistoryItem,
        layer: StyleLayer<*, *>
    ) {
        if (item.requiresRefresh()) {
            // An empty photo layer clears the selection instead of being selected. Grouped layers
            // go through selectLayer.
            if ((layer is PhotoLayer) && (layer as PhotoLayer).isEmpty()) {
                styleLayout.  setSelected(null)
            } else if (!layer.isInGroup()) {
                styleLayout.  setSelected(layer)
            } else {
                styleLayout.  selectLayer(layer)
            }
        }
        post(updateAfterHistoryEventAction(layer, this, item, itemToRestore))
    }

    private fun reloadWithResource(drawable: Drawable) {
        stylePreviewView.setImageDrawable(drawable)
        Toast.makeText(activity, "Reloading", Toast.LENGTH_SHORT).show()
        val intent = Intent(activity, activity.javaClass)
        val extras = activity.intent.extras
        // Extras are copied so the restarted activity receives the same input. The activity
        // finishes only after the new one is started.
        if (extras != null) {
            intent.putExtras(extras)
        }
        activity.startActivity(intent)

        activity.finish()
    }

    companion object {

        private fun updateAlignButtons(activity: AppCompatActivity, i1: Int) {
            val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
            val layersAligningFragment =
                if (fragment is LayersAligningFragment) fragment else null
            // The align buttons are enabled only when i1 is positive, and only if the aligning
            // fragment is currently shown.
            layersAligningFragment?.enableAlignButtons(i1 > 0)
        }
    }

}
