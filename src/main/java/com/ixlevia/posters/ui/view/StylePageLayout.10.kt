package com.ixlevia.posters.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.os.Bundle
import android.os.Handler
import android.os.Parcel
import android.os.Parcelable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.withSave
import app.ui.callbacks.ShiftMenuListener
import app.ui.callbacks.VisibilityListener
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.AppConfig
import com.ixlevia.photostudio.utils.BitmapUtils2
import com.ixlevia.photostudio.utils.CenteringLines
import com.ixlevia.photostudio.utils.ExifOrientationUtils
import com.ixlevia.photostudio.utils.SoftKeyboardWatcher
import com.ixlevia.posters.data.style.AnimatedStyle
import com.ixlevia.posters.data.style.StyleBase
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.data.style.StyleItem
import com.ixlevia.posters.data.style.StylePage
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.FillLayer
import com.ixlevia.posters.ui.layer.GifLayer2
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.layer.ShapeLayer
import com.ixlevia.posters.ui.layer.StyleLayer
import com.ixlevia.posters.ui.layer.StyleTextLayer
import com.ixlevia.posters.ui.layer.SvgLayerElement
import com.ixlevia.posters.ui.layer.TextListLayer
import com.ixlevia.posters.ui.layer.WatermarkLayer
import com.ixlevia.posters.utils.AlignType
import com.ixlevia.posters.utils.AttachingDetector
import com.ixlevia.posters.utils.PresetKeyResolver
import com.ixlevia.posters.utils.StylePageLayoutState
import events.ReloadStylePageEvent
import poster.json.PageBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import app.context.StudioLib
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Observer
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.max

open class StylePageLayout(context: Context) : View(context), Observer,
    AttachingDetector.AttachListener, ShiftMenuListener {

    private var helpListener: HelpListener? = null

    private var canvasWidth: Int = 0
    private var canvasHeight: Int = 0
    private var pageWidth: Int = 0
    private var pageHeight: Int = 0
    private var pageScale: Float = 0f

    private var stylePage: StylePage? = null

    var videoView: VideoView? = null
        private set

    var viewInTheSamePoint: StyleLayer<*, *>? = null
        private set

    private var isPhotoBook: Boolean = false
    private var isChanged: Boolean = false
    private var historyItem: BaseStyleHistoryItem? = null
    private var inputLocked: Boolean = false

    private var styleId: Int = 0
    private var touchEnabled: Boolean = true

    private var lastScaleX = 1f
    private var backgroundColor: Int = -1

    private val handler = Handler()
    private val attachingDetector = AttachingDetector(this)
    private val coroutineScope = CoroutineScope(Dispatchers.Main)

    private val paint = Paint()
    private val endPoint = PointF()

    private var attached = false
    private val delayedRunner = CenteringLines()

    private var cookieManager: SoftKeyboardWatcher? = null

    private var actionListener: VisibilityListener? = null

    interface TransformListener {
        fun onTransform(deltaX: Int?, deltaY: Int?, deltaScale: Float?)
    }

    interface HelpListener {
        fun showHelpIfNeeded(showHelpIfNeed: Boolean = true)
    }

    /**
     * Only the page id travels in the parcel. The full layout state is kept in StudioLib state
     * storage under a key made from that id and the context class name.
     */
    class ViewState : BaseSavedState {
        val pageId: Int

        constructor(source: Parcel) : super(source) {
            pageId = source.readInt()
        }

        constructor(superState: Parcelable?, pageId: Int) : super(superState) {
            this.pageId = pageId
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeInt(pageId)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ViewState?> = object : Parcelable.Creator<ViewState?> {
                override fun createFromParcel(source: Parcel): ViewState? {
                    return ViewState(source)
                }

                override fun newArray(size: Int): Array<ViewState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * This returns the first flagged photo layer or video background in list order. Other layer
     * types give null and are skipped.
     */
    fun getVideoLayer() : StyleLayer<*,*>? {
        for (layer in layers2) {
            val isVideoLayer = when (layer) {
                 is PhotoLayer -> layer.isFlagged()
                 is BackgroundLayer -> layer.isVideo()
                 else -> null
            }
            if (isVideoLayer == true) return layer
        }
        return null
    }

    private val downPoint = PointF()
    private val layers = CopyOnWriteArrayList<StyleLayer<*, *>>()
    private val layers2 = CopyOnWriteArrayList<StyleLayer<*, *>>()

    open fun onViewReady() {
    }

    fun selectLayer(styleItem: StyleItem) {
        val layer = layers2.find { it.style.uuid == styleItem.uuid }
        removeLayer(layer)
    }

    fun collectLayerJson(savePaths: Boolean, isForEditor: Boolean): List<Pair<UUID, JsonElement>> {
        val result = mutableListOf<Pair<UUID, JsonElement>>()
        for (layer in layers2) {
            if (!layer.isUnset)
                continue
            when (layer) {
                is FillLayer, is PhotoLayer, is GifLayer2, is SvgLayerElement -> {
                    result.add((layer.style as StyleFile).uuid to layer.toJson(savePaths, isForEditor))
                }
            }
        }
        return result
    }

    /**
     * A null layer is a no-op. The "ADD" item is recorded before the layer leaves the list and
     * "REMOVE" after it, so history holds both sides of the change.
     */
    fun removeLayer(layer: StyleLayer<*,*>?, recordToHistory: Boolean = true, withInvalidate: Boolean = true) {
        layer?.let {
            if (recordToHistory) {
                addHistoryItem(it.createHistoryItem("ADD"))
            }
            layers2.remove(it)
            // The text component stops listening to the keyboard watcher before the layer is
            // released.
            if (it is StyleTextLayer) {
                cookieManager?.removeListener(it.component)
            }
            if (recordToHistory) {
                addCommonHistoryItem(it.createHistoryItem("REMOVE"))
            }
            it.release()
            reorderLayers()
            // Animation visibility and help are recomputed from the layers that remain.
            actionListener?.onVisibilityChanged(hasAnimationLayers())
            helpListener?.showHelpIfNeeded()
            if (withInvalidate) invalidate()
        }
    }

    fun buildStyleJson(savePaths: Boolean, isForEditor: Boolean): JsonObject{
        val stringsArrays = JsonArray()
        val filesArray = JsonArray()
        val textListArray = JsonArray()
        val shapeArray = JsonArray()
        var watermark: JsonObject? = null
        var background: JsonObject? = null
        // Unset layers are skipped. If several watermark or background layers exist, only the last
        // one in list order is written.
        for (layer in layers2) {
            if (layer.isUnset)
                continue
            when(layer) {
                is StyleTextLayer -> stringsArrays.add(layer.toJson(savePaths, isForEditor))
                is FillLayer, is PhotoLayer, is GifLayer2, is SvgLayerElement -> filesArray.add(layer.toJson(savePaths, isForEditor))
                is WatermarkLayer -> {
                    watermark = layer.toJson(savePaths, isForEditor)
                }
                is BackgroundLayer -> background = layer.toJson(savePaths, isForEditor)
                is TextListLayer -> textListArray.add(layer.toJson(savePaths, isForEditor))
                is ShapeLayer -> shapeArray.add(layer.toJson(savePaths, isForEditor))
            }
        }
        val builder = PageBuilder()
            .withBackground(background)
            .withFiles(filesArray)
            .withWatermark(watermark)
            .withStrings(stringsArrays)
            .withSize(pageWidth, pageHeight)
            .withTextLists(textListArray)
            .withShapes(shapeArray)
        return builder.getJson()
    }

    fun removeLayerWithHistory(layer: StyleLayer<*,*>) {
        removeLayer(layer, recordToHistory = true, withInvalidate = true)
    }

    fun applyCommonOption() {
        val layer = selected
        if (layer is SvgLayerElement) {
            // A "COMMON" history item is taken before and after the change, recording the state on
            // both sides.
            addHistoryItem(layer.createHistoryItem("COMMON"))
            layer.svgView.applyCommonOption()
            addCommonHistoryItem(layer.createHistoryItem("COMMON"))
            invalidate()
        }
    }

    fun removeSelectedLayer(recordToHistory: Boolean) {
        selected?.let { removeLayer(it, recordToHistory, true) }
    }

    fun clearCommonOption() {
        val layer = selected
        if (layer is SvgLayerElement) {
            addHistoryItem(layer.createHistoryItem("COMMON"))
            layer.svgView.clearCommonOption()
            addCommonHistoryItem(layer.createHistoryItem("COMMON"))
            invalidate()
        }
    }

    fun resetTopMargin() {
        (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            // Margins are reset only when a top margin exists, and only ConstraintLayout params
            // are changed. The layout request is posted so it runs after the current pass.
            if (it.topMargin != 0) {
                (layoutParams as? ConstraintLayout.LayoutParams)?.setMargins(0, 0, 0, 0)
                post {
                    requestLayout()
                }
            }
        }
    }

    /**
     * Layers whose cookie is null are dropped. When withoutAnimation is set, setupAnimation(null)
     * is called on each AnimatedStyle cookie before it is returned.
     */
    open fun getStyleLayers(withoutAnimation: Boolean): List<StyleBase> = layers2.mapNotNull { layer ->
        layer.getCookie()?.let { cookie ->
            if (withoutAnimation && cookie is AnimatedStyle) {
                cookie.setupAnimation(null)
            }
            cookie
        }
    }

    // View
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (AppConfig.isProVersion) {
            EventBus.getDefault().register(this)
        }
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    override fun onDetachedFromWindow() {
        // This is guarded by the same flag as the register call, so the two calls stay paired.
        if (AppConfig.isProVersion) {
            EventBus.getDefault().unregister(this)
        }
        super.onDetachedFromWindow()
        coroutineScope.cancel()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // With no layers, nothing is drawn, not even the background color.
        if (layers2.isEmpty()) return
        // A value of 0 (fully transparent) skips the fill. The default of -1 is opaque white in
        // ARGB.
        if (backgroundColor != 0) {
            canvas.drawColor(backgroundColor)
        }
        for (layer in layers2) {
            layer.draw(canvas)
        }
        // Centering lines are drawn only while at least one layer reports isDrawn.
        if (layers2.any{ it.isDrawn }) {
            delayedRunner.draw(canvas)
        }
        if (attachingDetector.isAttached) {
            val layer = layers.find { it.style.layerIndex == attachingDetector.selectedId }
            layer?.let { targetLayer ->
                val rect = targetLayer.rect
                // TOP/BASELINE and BOTTOM/STRETCH give a full-width horizontal line at the
                // target's edge. LEFT and RIGHT variants give a full-height vertical line.
                when (attachingDetector.alignType) {
                    AlignType.TOP, AlignType.BASELINE -> {
                        downPoint[0f] = rect.top
                        endPoint[width.toFloat()] = rect.top
                    }
                    AlignType.BOTTOM, AlignType.STRETCH -> {
                        downPoint[0f] = rect.bottom
                        endPoint[width.toFloat()] = rect.bottom
                    }
                    AlignType.LEFT, AlignType.LEFTEDGE -> {
                        downPoint[rect.left] = 0f
                        endPoint[rect.left] = height.toFloat()
                    }
                    AlignType.RIGHT, AlignType.RIGHTEDGE -> {
                        downPoint[rect.right] = 0f
                        endPoint[rect.right] = height.toFloat()
                    }
                    else -> {}
                }
                canvas.withSave {
                    save()
                    drawLine(downPoint.x, downPoint.y, endPoint.x, endPoint.y, paint)
                    restore()
                }
            }
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Bounds are in local coordinates, so a view laid out from 100 to 1180 gets a width of
        // 1080.
        delayedRunner.setBoundsCoords(0, 0, right - left, bottom - top)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReloadStylePageEvent(event: ReloadStylePageEvent) {
        // Events for other pages are ignored. A page must be set before any event arrives, or the
        // !! throws.
        if (event.stylePage.id == stylePage!!.id) {
            updateStyleFiles(event.stylePage)
            stylePage = event.stylePage
        }
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state !is ViewState) {
            super.onRestoreInstanceState(state)
            return
        }
        super.onRestoreInstanceState(state.superState)
        // This must match the key built in onSaveInstanceState. For example, page 7 in a context
        // class named EditorActivity gives "StylePageLayout7EditorActivity".
        val key = "StylePageLayout" + state.pageId + context.javaClass.simpleName
        val bundleViewState = StudioLib.getStateStorage().getBundle(key)
        if (bundleViewState != null) {
            val layoutState = bundleViewState.getParcelable<StylePageLayoutState>(key)
            if (layoutState != null) {
                // The stored bundle is removed once read, so a second restore with the same key
                // finds nothing and leaves the fields as they are.
                StudioLib.getStateStorage().removeBundle(key)
                // Восстанавливаем состояние
                styleId = layoutState.styleId
                stylePage = layoutState.stylePage
                pageWidth = layoutState.stylePageWidth
                pageHeight = layoutState.stylePageHeight
                canvasWidth = layoutState.viewRect.left
                canvasHeight = layoutState.viewRect.top
                isPhotoBook = layoutState.isPhotoBook
                // This requires MarginLayoutParams; any other layout params type makes the cast
                // throw.
                val params = layoutParams as ViewGroup.MarginLayoutParams
                params.leftMargin = canvasWidth
                params.topMargin = canvasHeight
                params.width = layoutState.viewRect.width()
                params.height = layoutState.viewRect.height()
                layoutParams = params
                pageScale = layoutState.ratio
                restoreLayers(layoutState.layerStates)
                return
            }
        }
    }

    override fun onSaveInstanceState(): Parcelable? {
        // With no page set, nothing is written to state storage and only the superclass state is
        // returned, so restore passes it straight to super.
        val pageId = stylePage?.id ?: return super.onSaveInstanceState()
        val stylePageKey = "StylePageLayout$pageId" + context.javaClass.simpleName
        val bundleViewState = Bundle()
        bundleViewState.putParcelable(stylePageKey, saveState())
        StudioLib.getStateStorage().putBundle(stylePageKey, bundleViewState)
        return ViewState(super.onSaveInstanceState(), pageId)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The event is consumed even while locked, so it never reaches views underneath.
        if (inputLocked || !touchEnabled) return true

        // While attached, any text layer in edit mode swallows all touches.
        if (layers2.isNotEmpty() && layers2.any { it is StyleTextLayer && it.component.isEditing() && attached }) {
            return true
        }

        // Layers always see the event first. Then the attached path or the layer-touch path
        // handles it.
        dispatchTouchToLayers(event, false)

        return if (attached) processStudioMotionEvent(event) else handleLayerTouch(event)
    }

    fun getPhotoSize(photoPath: PhotoPath, simpleStyleId: Int, withRotation: Boolean): IntArray {
        val styleKey = when {
            // A style key is used only for poster images or a nonzero simpleStyleId. An id of 0
            // falls back to the current style key.
            PresetKeyResolver.isPosterImage(photoPath) || simpleStyleId != 0 -> {
                if (simpleStyleId == 0) {
                    PresetKeyResolver.getCurrentStyleKey()
                } else {
                    PresetKeyResolver.getStyleKey(simpleStyleId)
                }
            }
            else -> null
        }
        // The size is scaled against the longer page side, for example 1920 for a 1080x1920 page.
        val size = BitmapUtils2.readScaledSize(photoPath, styleKey, 0, max(pageWidth, pageHeight))
        val info = ExifOrientationUtils.getOrientationInfo(photoPath)
        // When EXIF orientation swaps axes, width and height are exchanged, so 3000x4000 is
        // returned as 4000x3000.
        if (withRotation && info.isSwapped()) {
            val w = size[0]
            size[0] = size[1]
            size[1] = w
        }
        return size
    }
}
