package com.ixlevia.posters.ui.view

import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import com.ixlevia.photostudio.data.CustomFont
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.SoftKeyboardWatcher
import com.ixlevia.photostudio.utils.TextureRepository
import com.ixlevia.photostudio.utils.addFragmentAttachedListener
import com.ixlevia.photostudio.utils.addFragmentDestroyedListener
import com.ixlevia.photostudio.utils.extensions.awaitPageSelected
import com.ixlevia.posters.R
import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.history.BaseHistoryItem
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.HistoryManager
import com.ixlevia.posters.ui.fragment.FontsFragment
import com.ixlevia.posters.ui.fragment.StylePageFragment
import com.ixlevia.posters.ui.layer.BackgroundComponent
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.layer.StyleTextLayer
import com.ixlevia.posters.ui.layer.SvgLayerElement
import com.ixlevia.posters.ui.layer.TextListLayer
import com.ixlevia.posters.ui.layer.WatermarkLayer
import com.ixlevia.posters.utils.PackAvailability
import com.ixlevia.posters.utils.PosterPackManager
import com.ixlevia.posters.utils.ResettableLazy
import com.ixlevia.posters.utils.showToast
import java.util.HashSet
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import listeners.ControllerCallback
import app.ui.callbacks.ViewProgressListener

class StyleController : BaseStyleController<StylePageLayout>(),
        ViewProgressListener,
        HistoryManager.ActionCallback<BaseStyleHistoryItem>,
        HistoryManager.UndoRedoAvailabilityListener,
        TextView.OnEditorActionListener,
        SoftKeyboardWatcher.KeyboardListener {

    private lateinit var historyManager: HistoryManager<BaseHistoryItem>
    private lateinit var styleStore: ResettableLazy<Style>

    private lateinit var lazyHolder: Lazy<Any?>

    private lateinit var bottomBarLazy: Lazy<Any?>

    private var flagR = false
    private var isDirty = false
    private var isInitialized = false
    private var isLayoutReady = false
    private var controllerCallback: ControllerCallback? = null
    private var imageUri: Uri? = null
    private var pendingHistoryPair: Pair<BaseStyleHistoryItem, BaseStyleHistoryItem>? = null

    private var flagT = false
    private var headlineMaskVisible = false
    private var animationEnabled = false

    private var gridItemSize = 0
    private var baseHeight = 0
    private var currentLayerIndex = 0
    private var currentPosition2 = 0

    private var alwaysShowSave = false
    private var canMoveLayerUp = false
    private val appliedStyleIds = HashSet<Int>()

    private val idCounter = AtomicLong()
    private var layerId: UUID? = null

    private lateinit var loadingState: MutableLiveData<Boolean>

    private lateinit var pageIndicator: PageIndicator2
    private var customWatermarkStyle = false
    private var fontsPage: Int? = null
    private var isFontChanged = false

    /**
     * Returns the launched job; callers can join it to know when the picture has been handled.
     */
    fun replaceOrAddPicture(uri: Uri?, requestCode: Int, replaceExisting: Boolean): Job {
        return activity.lifecycleScope.launch {
            // The style layout only exists once a pager page is selected, so wait for that first.
            if (!hasStyleLayout()) {
                viewPager.awaitPageSelected()
            }

            // Unless the request code is 101, choosing the URI the layout already holds just
            // leaves the screen. This runs before the null check, so a null URI can also lead
            // back.
            if (requestCode != 101 && !styleLayout.hasDifferentUri(uri)) {
                activity.onBackPressed()
                return@launch
            }

            if (uri == null) return@launch

            val isPhotoLayer = styleLayout.selected is PhotoLayer
            // The photo view model gets the new path before any loading, even if the file later
            // turns out to be unavailable.
            if (isPhotoLayer) {
                photoViewModel?.updatePhotoPath(PhotoPath.create("", uri.toString()))
            }
            // A watermark right after the first drawn layer needs the layout to be adjusted
            val isNextLayerWatermark = if (isPhotoLayer) {
                val nextIndex = styleLayout.layers.indexOfFirst { it.isDrawn() } + 1
                val nextLayer = styleLayout.layers.getOrNull(nextIndex)
                nextLayer is WatermarkLayer
            } else {
                false
            }

            // onCancel here and onConfirm below bracket the reload. The layout is collapsed to
            // defaultPosition in between and then restored to gridItemSize.
            callbacks?.onCancel()

            if (isNextLayerWatermark && currentHeightIndex != optionsHeightMin && styleLayout.selected !is SvgLayerElement) {
                applyLayout(defaultPosition, animate = false)
            }

            // Availability is checked on the IO dispatcher, off the main thread.
            val isAvailable = withContext(Dispatchers.IO) {
                uri.isAvailableByUri(this@StyleController)
            }

            if (isAvailable) {
                loadUriAsync(uri, requestCode, replaceExisting)
                val layer = styleLayout.selected
                if (layer is PhotoLayer) {
                    photoViewModel?.apply {
                        // Request code 108 keeps the photo view model's current settings; every
                        // other code resets them.
                        if (requestCode != 108) {
                            resetAll()
                        }
                        isVideoLayer = layer.file.isVideo()
                        isSegmentationButtonSelected = (isUsableStyleFile(layer.file))
                    }
                }

                galleryViewModel?.apply {
                    showVideo = isLayerInGallery(layer)
                    if (layer != null && layer.file is StyleFile) {
                        val file = layer.file
                        if (file is StyleFile) {
                            // Order matters: an SVG layer selects its texture, then a file without
                            // a URI selects path plus name, else the URI.
                            when {
                                layer is SvgLayerElement -> {
                                    val texturePath = TextureRepository.getInstance().getTexturePhotoPath(layer.svgView.textureId)
                                    selectPath(texturePath?.path, texturePath?.uri)
                                }
                                file.uri.isEmpty() -> {
                                    selectPath(file.path + file.name)
                                }
                                else -> {
                                    selectPath(uri = file.uri, isUri = true)
                                }
                            }
                        }
                    } else {
                        // Layers without a StyleFile clear any gallery selection.
                        resetSelectedPath()
                    }
                }
            } else {
                showToast(activity, R.string.cant_open_file)
            }

            callbacks?.onConfirm()
            if (isNextLayerWatermark && currentHeightIndex != optionsHeightMin && styleLayout.selected !is SvgLayerElement) {
                applyLayout(gridItemSize, allowRepeat = true)
            }
        }
    }

    fun onFontSelected(font: CustomFont, applyToAll: Boolean) {
        activity.lifecycleScope.launch {
            if (!hasStyleLayout()) {
                viewPager.awaitPageSelected()
            }
            val layer = styleLayout.selected
            // Only text-list layers honour applyToAll; other layer types ignore the font.
            when (layer) {
                is StyleTextLayer -> layer.component.setTypeface(font.typeface, font.id)
                is TextListLayer -> layer.controllerView.setTypeface(font.typeface, font.id, applyToAll)
            }
        }
    }

    fun onFontsAddonsActivityClosed() {
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        // Fonts are restored only when FontsFragment is the fragment currently shown in
        // fragment_layout.
        if (fragment is FontsFragment) {
            activity.lifecycleScope.launch {
                if (!hasStyleLayout()) {
                    viewPager.awaitPageSelected()
                }
                restoreTextFonts()
            }
        }
    }

    fun initialize(savedInstanceState: Bundle?) {
        setLayoutAnimated(true)
        initListeners()
        // State is restored before the history listeners are set, so restoring does not report to
        // them.
        restoreState(savedInstanceState)

        historyManager.setListener(this as HistoryManager.ActionCallback<BaseHistoryItem>)
        historyManager.setUndoRedoListener(this)

        val data = pendingPack()
        if (data != null) {
            // The cast to Style only runs for style packs, because of the short-circuit on
            // isStylePack.
            setAnimationsEnabled(PackAvailability.isHeadlinePack(data.packId) || (PosterPackManager.isStylePack(data.packId) && (data.content as Style).isHeadlines))
            ViewCompat.setTransitionName(stylePreviewView, activity.resources.getString(R.string.transition_name))
            val hasSavedState = savedInstanceState != null
            loadPackPreview(data, hasSavedState)
        } else {
            // With no pending pack there is nothing to preview, so editing ends at once.
            finishEditing()
        }
        // Set on both branches, after loading has been started.
        loadingState.value = true

        activity.supportFragmentManager.addFragmentAttachedListener { fragment ->
            onFontsFragmentDisabled(fragment)
        }
        activity.supportFragmentManager.addFragmentDestroyedListener { fm, fragment ->
            onFontsFragmentEnabled(fm, fragment)
        }
    }

    /**
     * The mask flag is kept here and pushed to the first pager page only.
     */
    fun toggleHeadlineMask() {
        headlineMaskVisible = !headlineMaskVisible
        (pagerAdapter?.getFragmentAt(0) as StylePageFragment).setHeadlineMaskVisible(headlineMaskVisible)
    }

    fun replaceWithSegmentation(uri: Uri, requestCode: Int): Job {
        return activity.lifecycleScope.launch {
            if (!hasStyleLayout()) {
                viewPager.awaitPageSelected()
            }

            val layer = styleLayout.selected as? PhotoLayer
            // Only a selected photo layer is replaced in place, and not for request code 101;
            // every other case takes the normal picture path.
            if (layer != null && requestCode != 101) {
                withContext(Dispatchers.Default) {
                    // The segmentation replacement runs on the Default dispatcher. The view models
                    // are updated afterwards, back on the scope's dispatcher.
                    styleLayout.replaceWithSegmentationLayer(layer, uri)
                }
                photoViewModel?.apply {
                    updatePhotoPath(PhotoPath.create("", uri.toString()))
                    resetAll()
                }
                galleryViewModel?.apply {
                    showVideo = isLayerInGallery(layer)
                    selectPath(uri = (layer.file as StyleFile).uri, isUri = true)
                }
            } else {
                // This launches a separate job, so the job returned here does not wait for it.
                replaceOrAddPicture(uri, requestCode, replaceExisting = true)
            }
        }
    }

    override fun setupPager(fragmentArgsList: MutableList<Bundle>) {
        super.setupPager(fragmentArgsList)
        // Bound after super so the indicator sees the pager as super set it up.
        pageIndicator.bindPager(viewPager)
    }

    fun setBackgroundOpacity(progress: Int) {
        val layer = styleLayout.selected
        if (layer is BackgroundLayer) {
            // Progress is mapped to opacity by BackgroundComponent; non-background layers are left
            // unchanged.
            layer.backgroundComponent.setOpacity(BackgroundComponent.progressToOpacity(progress))
        }
    }

    companion object
}
