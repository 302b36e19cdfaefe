package com.ixlevia.posters.ui.view

import android.animation.ValueAnimator
import android.app.Activity
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.OneShotPreDrawListener
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.transition.TransitionManager
import androidx.transition.AutoTransition
import app.ui.callbacks.DialogListener
import app.ui.callbacks.FabListener
import app.ui.callbacks.ViewProgressListener
import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.utils.KeyboardObserver
import com.ixlevia.photostudio.utils.PSFileProvider
import com.ixlevia.photostudio.utils.extensions.awaitPageSelected
import com.ixlevia.photostudio.utils.packs.PackDownloadFacade
import com.ixlevia.posters.R
import com.ixlevia.posters.data.style.ShapeType
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.HistoryManager
import com.ixlevia.posters.ui.fragment.BackgroundOptionsFragment
import com.ixlevia.posters.ui.fragment.FillFragment
import com.ixlevia.posters.ui.fragment.FontsFragment
import com.ixlevia.posters.ui.fragment.TextListOptionsFragment
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.SizedLayer
import com.ixlevia.posters.ui.layer.StyleLayer
import com.ixlevia.posters.ui.layer.StyleTextLayer
import com.ixlevia.posters.ui.layer.TextListLayer
import com.ixlevia.posters.ui.listener.ValueType
import com.ixlevia.posters.utils.PosterPackManager
import com.ixlevia.posters.utils.TextColumn
import com.ixlevia.posters.utils.TextListType
import com.ixlevia.posters.utils.loadImageWithCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.context.StudioLib
import java.io.File
import java.util.concurrent.atomic.AtomicLong

class StyleController : BaseStyleController<StylePageLayout>(), ViewProgressListener, HistoryManager.HistoryListener<BaseStyleHistoryItem>, HistoryManager.UndoRedoAvailabilityListener, TextView.OnEditorActionListener, KeyboardObserver.KeyboardListener {

    private var currentHeight: Int = 0

    private var pendingJob: FabListener? = null

    private var pendingJob2: DialogListener? = null


    private var isEmptyStyle = false
    private var backgroundChanged = false
    private var flagR = false
    private var alwaysShowSave = false
    private var flagT = false
    private var customWatermarkStyle = false
    private var flagV = false


    private var fontsPage: Int? = null


    private var isLayoutReady = false
    private var isRestoring = false
    private var isInitialized = false
    private var lastHistoryItem: BaseStyleHistoryItem? = null

    private var navigationHeight = 0

    private var currentPosition2: Int = 0

    private val idCounter = AtomicLong()

    private var loadingState: MutableLiveData<Boolean>? = null

    private var fontsHeight: Int = 0
    private var baseHeight: Int = 0
    internal var baseOffset2: Int = 0
    private var currentPosition: Int = 0
    private var currentLayerIndex: Int = 0

    private var hasOldHistoryToLoad = false

    private lateinit var bottomBarLazy: Lazy<*>

    private lateinit var rootLayout: ConstraintLayout
    private lateinit var transitionSet: AutoTransition
    private lateinit var fadeAnimator: ValueAnimator

    private var headlineMaskVisible = false

    private var gridItemSize: Int = 0

    /**
     * Any pending dialog is cancelled first. The preview layout is shown only on a fresh start,
     * because with saved state it is already restored. The width argument is -1 unless the style
     * uses a custom watermark, in which case the screen width is used.
     */
    private fun loadPackPreview(pack: ContentItem<*>, hasSavedState: Boolean) {
        pendingJob2?.onCancel()
        val parentStyleId = StudioLib.getRemoteConfig().getInt("NEW_STYLE_PARENT_STYLE")
        if (!hasSavedState) {
            showPreviewLayout()
        }
        val imageUrl = getShareUrl()
        loadImageWithCallback(
            stylePreviewView,
            imageUrl,
            R.drawable.ic_placeholder_editor,
            !customWatermarkStyle,
            PosterPackManager.isPackInstalled(pack.packId),
            if (customWatermarkStyle) activity.resources.displayMetrics.widthPixels
            else -1,
        ) { resource ->
            if (isEmptyStyle && !PackDownloadFacade.getInstance().isPackDownloaded(parentStyleId)) {
                // The preview stays invisible for an empty style until the parent style pack from
                // remote config has been downloaded.
                stylePreviewView.setAlpha(0.0f)
            }
            val view = stylePreviewView
            // PreviewApplier runs once, just before the next draw, so the view has been measured
            // when the resource is applied.
            OneShotPreDrawListener.add(
                view,
                PreviewApplier(view, this, resource, parentStyleId, pack, hasSavedState),
            )
            stylePreviewView.invalidate()
        }
    }

    private fun postHistoryItemWithResize(
        item: BaseStyleHistoryItem,
        secondItem: BaseStyleHistoryItem?,
        layer: StyleLayer<*, *>?,
    ) {
        // Posted so the resize and history change run after the current frame's work, not during
        // it.
        post { applyHistoryItemWithResize(item, secondItem, layer) }
    }

    private fun applyHistoryItemWithResize(
        item: BaseStyleHistoryItem,
        secondItem: BaseStyleHistoryItem?,
        layer: StyleLayer<*, *>?,
    ) {
        updatePageSize(currentHeight, withCalculate = true)
        // The page is resized before the change is applied. A related history item takes
        // precedence over the item itself.
        applyHistoryChange(item.relatedItem as? BaseStyleHistoryItem ?: item, secondItem, layer)
    }

    private fun applyRelatedHistoryItem(
        item: BaseStyleHistoryItem,
        secondItem: BaseStyleHistoryItem?,
        layer: StyleLayer<*, *>?,
    ) {
        applyHistoryChange(item.relatedItem as? BaseStyleHistoryItem ?: item, secondItem, layer)
    }

    private fun addPhotoLayerWithProgress(item: BaseStyleHistoryItem) {
        pendingJob2?.onCancel()
        activity.lifecycleScope.launch {
            addPhotoLayerWithProgressNow(item, this@StyleController)
        }
    }

    private fun showBackgroundColorFill() {
        val selectedLayer: StyleLayer<*, *>? = styleLayout2.selected
        if (selectedLayer is StyleTextLayer) {
            val selectedComponent = selectedLayer.textComponent
            // History is recorded before the panel check, so it is pushed even when the method
            // returns early below.
            pushHistoryItem(selectedLayer.createHistoryItem("COMMON"))
            pendingJob?.onFabCloseChanged()
            updatePageSize(gridItemSize, withCalculate = true)
            setMenuEnabled2(false)

            // Returns when the panel holds no fragment; the page size and menu changes above are
            // already applied.
            if (activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) == null) return
            activity.supportFragmentManager.beginTransaction()
                .replace(
                    R.id.fragment_layout,
                    FillFragment.newTextFragment(selectedComponent, ValueType.BACKGROUND_COLOR),
                    "FillFragment",
                )
                .addToBackStack("FillFragment")
                .commitAllowingStateLoss()
        }
    }

    private fun addShape(type: ShapeType = ShapeType.RECTANGLE) {
        activity.lifecycleScope.launch {
            pendingJob?.onFabDismissed()
            if (!hasStyleLayout()) {
                // With no style layout yet, the shape is added only after a page has been
                // selected.
                viewPager.awaitPageSelected()
            }
            launchTask { addShapeLayer(type) }
        }
    }

    private fun editLayerBaseSimpleStylePhoto(layer: SizedLayer<*, *>) {
        val photo = layer.styleItem as StyleFile
        // An empty uri means the photo is a local file at path + name, exposed through the file
        // provider.
        val photoUri: Uri? = if (photo.uri.isEmpty()) {
            PSFileProvider.getUri(
                activity,
                "com.ixlevia.posters.provider",
                File(photo.path + photo.name),
            )
        } else Uri.parse(photo.uri)
        if (photoUri == null) {
            return
        }
        if (!isPhotostudioInstalled()) {
            showInstallDialog()
            return
        }
        // A non-zero scale type needs the photo prepared on the IO dispatcher. A zero scale type
        // opens the editor directly.
        if (layer.scaleType != 0) {
            pendingJob2?.onCancel()
            // The photo is prepared on a background thread before it is edited
            launchTask {
                withContext(Dispatchers.IO) {
                    editLayerPhoto(photoUri, layer)
                }
            }
            return
        }
        openPhotoEditor(photoUri)
    }

    private fun updatePhotoLayer() {
        val photoLayer = styleLayout2.photoLayer
        styleLayout2.selectLayer(photoLayer)
    }

    private fun showTextListOptions(layer: TextListLayer) {
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        setMenuEnabled2(true)
        // Font height is adjusted here only when the panel is empty or already shows text-list or
        // fonts options. Other panels are hidden first in the last branch.
        if (fragment == null || fragment is TextListOptionsFragment || fragment is FontsFragment) {
            adjustHeightForFonts(layer.textListComponent.hasSeveralFonts())
        }
        // Recorded after the font adjustment, so it holds the adjusted panel height.
        navigationHeight = fragmentLayout.layoutParams.height
        if (fragment == null) {
            activity.supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_layout, TextListOptionsFragment.newInstance(layer.textListComponent), "TextListOptionsFragment")
                .addToBackStack("TextListOptionsFragment")
                .commitAllowingStateLoss()
        } else if (fragment is TextListOptionsFragment) {
            fragment.updateUI(layer.textListComponent)
        } else if (fragment is FontsFragment) {
            // Pops the fonts entry synchronously, so the entry now on top can be looked up by its
            // name, which doubles as the fragment tag.
            activity.supportFragmentManager.popBackStackImmediate(null, 0)
            val count = activity.supportFragmentManager.backStackEntryCount
            if (count > 0) {
                val fragmentEntry = activity.supportFragmentManager.getBackStackEntryAt(count - 1)
                val f = activity.supportFragmentManager.findFragmentByTag(fragmentEntry.name)
                if (f is TextListOptionsFragment) {
                    f.updateUI(layer.textListComponent)
                }
            }
        } else {
            hideFragmentPanel()
            adjustHeightForFonts(layer.textListComponent.hasSeveralFonts())
            activity.supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_layout, TextListOptionsFragment.newInstance(layer.textListComponent), "TextListOptionsFragment")
                .addToBackStack("TextListOptionsFragment")
                .commitAllowingStateLoss()
        }

        // The listener removes itself on the first back-stack change. It restores the fonts page
        // once, reading the field at that moment, then clears it.
        if (fontsPage != null) {
            activity.supportFragmentManager.addOnBackStackChangedListener(
                object : FragmentManager.OnBackStackChangedListener {
                    override fun onBackStackChanged() {
                        activity.supportFragmentManager.removeOnBackStackChangedListener(this)
                        restoreFontsPage(fontsPage)
                        fontsPage = null
                    }
                },
            )
        }
    }

    private fun showTextBorderFill() {
        val selectedLayer: StyleLayer<*, *>? = styleLayout2.selected
        if (selectedLayer is StyleTextLayer) {
            val selectedComponent = selectedLayer.textComponent
            pendingJob?.onFabCloseChanged()
            updatePageSize(gridItemSize, withCalculate = true)
            setMenuEnabled2(false)

            if (activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) == null) return
            // Recorded only when a fragment is already in the panel, unlike the background fill
            // path.
            pushHistoryItem(selectedLayer.createHistoryItem("COMMON"))

            activity.supportFragmentManager.beginTransaction()
                .replace(
                    R.id.fragment_layout,
                    FillFragment.newTextFragment(selectedComponent, ValueType.TEXT_BORDER, style.palette),
                    "FillFragment",
                )
                .addToBackStack("FillFragment")
                .commitAllowingStateLoss()
        }
    }

    /**
     * Ids start at 0 and stay unique even when requested from several threads.
     */
    private fun nextHistoryId() = idCounter.getAndIncrement()

    private fun showFillOptions(valueType: ValueType = ValueType.FILL) {
        val selectedLayer: StyleLayer<*, *>? = styleLayout2.selected
        if (selectedLayer is StyleTextLayer) {
            val selectedComponent = selectedLayer.textComponent
            pendingJob?.onFabCloseChanged()
            updatePageSize(gridItemSize, withCalculate = true)
            setMenuEnabled2(false)

            if (activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) == null) return
            pushHistoryItem(selectedLayer.createHistoryItem("COMMON"))

            activity.supportFragmentManager.beginTransaction()
                .replace(
                    R.id.fragment_layout, FillFragment.newTextFragment(
                        selectedComponent,
                        valueType,
                        style.palette,
                    ), "FillFragment",
                )
                .addToBackStack("FillFragment")
                .commitAllowingStateLoss()
        }
    }

    private fun onTextListActivityResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            val intent = result.data
            // A result that updates the selected layer replaces it and never adds a new text list.
            if (intent != null && intent.getBooleanExtra("updateSelectedLayer", false)) {
                updateTextListFromResult(result.data!!)
                return
            }
            val text = result.data?.getSerializableExtra("textListExtra") as? ArrayList<TextColumn>
            val type = result.data?.getSerializableExtra("textListTypeExtra") as? TextListType
            // A missing list type falls back to DEFAULT. A missing text list is passed on as null.
            addTextListObject(text?.toList(), type ?: TextListType.DEFAULT)
        }
    }

    private fun showBackgroundOptions(layer: BackgroundLayer) {
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)

        // Video backgrounds are refreshed on every call, even when the options panel is already
        // open.
        if (layer.isVideo) {
            styleLayout2.refreshStyle(layer)
        }

        // Opening the options panel again is skipped when it is already shown, which leaves the
        // page size unchanged.
        if (fragment !is BackgroundOptionsFragment) {
            hideFragmentPanel()

            activity.supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_layout, BackgroundOptionsFragment(), "BackgroundOptionsFragment")
                .addToBackStack("BackgroundOptionsFragment")
                .commitAllowingStateLoss()

            updatePageSize(baseHeight)
        }
    }

    internal fun updatePageSize(
        height: Int = baseOffset2,
        animate: Boolean = true,
        updatePageSize: Boolean = true,
        withCalculate: Boolean = false,
        animationEndListener: (() -> Unit)? = null,
    ) {
        isLayoutReady = withCalculate
        // currentHeight changes only when the new height differs from currentPosition.
        if (height != currentPosition) {
            currentHeight = height
        }
        // update start point
        currentPosition2 = fragmentLayout.height

        if (updatePageSize) {
            // The one-shot listener resets state after the next layout of the panel. Passing
            // updatePageSize = false skips that reset.
            fragmentLayout.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View?,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int,
                ) {
                    fragmentLayout.removeOnLayoutChangeListener(this)
                    resetState()
                }
            })
        }
        // withCalculate turns the height into a style page offset. Otherwise it is used as given.
        fragmentLayout.layoutParams.height =
            if (withCalculate) calculateStylePageOffset(height) else height
        pendingJob?.onFabOpened()

        // The panel height is already set at this point. When there is no adapter, no default
        // config or no style items, the new height applies on the next layout without animation or
        // a pin update.
        if (viewPager.adapter == null || defaultStyleConfig == null) return
        if (viewPager.adapter == null || defaultStyleConfig == null || style.items.isEmpty()) return

        if (animate) {
            if (animationEndListener != null) {
                // The end callback is attached only when the change is animated.
                transitionSet.addListener(TransitionEndCallback(animationEndListener))
            }

            // The height set above takes effect on the next layout pass, which this transition
            // animates.
            TransitionManager.beginDelayedTransition(rootLayout, transitionSet)
        }

        // The FAB is pinned only when the panel is taller than baseOffset2, the selection is
        // neither text nor a text list, and the height differs from currentLayerIndex.
        pendingJob?.onFabPinChanged(
            fragmentLayout.layoutParams.height > baseOffset2 &&
                styleLayout2.selected !is StyleTextLayer &&
                styleLayout2.selected !is TextListLayer &&
                fragmentLayout.layoutParams.height != currentLayerIndex,
        )
    }

    companion object {

        /**
         * Returns null when the current layout has no next-page button.
         */
        private fun findNextPageButton(activity: AppCompatActivity): View? {
            return activity.findViewById(R.id.next_page)
        }
    }
}
