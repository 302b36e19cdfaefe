package com.ixlevia.posters.ui.view

import android.content.Context
import android.graphics.Paint
import android.graphics.PointF
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import app.ui.callbacks.LayerSelectListener
import app.ui.callbacks.ShiftMenuListener
import app.ui.callbacks.ToggleListener
import callbacks.ValueListener
import app.ui.callbacks.VisibilityListener
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.data.cookies.SvgCookies
import com.ixlevia.photostudio.utils.CenteringLines
import com.ixlevia.posters.data.style.FileType
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.HistoryManager
import com.ixlevia.posters.history.RatioHistoryItem
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.layer.StyleLayer
import com.ixlevia.posters.ui.layer.WatermarkLayer
import com.ixlevia.posters.utils.AttachingDetector
import app.context.StudioLib
import java.util.Observer
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import com.ixlevia.posters.R.color as ColorRes
import com.ixlevia.posters.R.dimen as DimenRes
import com.ixlevia.posters.R.styleable as StyleableRes
import kotlin.math.abs

/**
 * A page view that draws style layers, handles touch on them and records their edits in history.
 */
open class StylePageLayout
@JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr), Observer, AttachingDetector.AttachListener, ShiftMenuListener {

    private var attached = false
    private var valueListener: ValueListener<Any>? = null
    private var historyListener: HistoryManager.HistoryListener<BaseStyleHistoryItem>? = null
    private var toggleListener: ToggleListener? = null
    private var ratioListener: OnRatioChangeListener? = null
    private var visibilityListener: VisibilityListener? = null
    private var pageWidth = 0
    private var layerChangeListener: LayerSelectListener? = null
    private var pageHeight = 0
    private var pendingHistoryItem: BaseStyleHistoryItem? = null
    private var isAttached = false
    private var touchHandled = false
    private var layerChanged = false
    private var touchDistance = 0f

    private var activeLayerIndex = -1
    private val countLiveData = MutableLiveData(0)
    private val layers2 = CopyOnWriteArrayList<StyleLayer<*, *>>()
    private var zoomX = 1.0f
    private var zoomY = 1.0f
    private var pageColor = -1
    private val addedLayers: MutableList<StyleLayer<*, *>> = ArrayList()
    private val globalLayerIds: MutableList<UUID> = ArrayList()
    private val touchSlop by lazy { getScaledTouchSlop2(context) }
    private val doubleTapTimeout by lazy { readDoubleTapTimeout() }
    private val mainHandler = Handler(Looper.getMainLooper())
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean {
            setDoubleTapOccurred(true)
            return super.onDoubleTap(e)
        }
    })
    private val attachingDetector = AttachingDetector()
    private val coroutineScope: CoroutineScope = MainScope()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
        style = Paint.Style.FILL
        strokeWidth = StudioLib.getContext().resources.getDimension(DimenRes.lineWidth)
        color = ContextCompat.getColor(StudioLib.getContext(), ColorRes.lineColor)
    }
    private val firstPoint = PointF()
    private val secondPoint = PointF()
    private val tempLayers: MutableList<StyleLayer<*, *>> = ArrayList()
    private val centeringLines = CenteringLines()
    private var isEditable: Boolean
    private var drawOutline: Boolean

    init {
        val array = context.obtainStyledAttributes(attrs, StyleableRes.StylePageLayout, defStyleAttr, 0)
        isEditable = array.getBoolean(StyleableRes.StylePageLayout_isEditable, false)
        // Without the attribute, -1 is used, the same value the field starts with.
        pageColor = array.getColor(StyleableRes.StylePageLayout_pageColor, -1)
        drawOutline = array.getBoolean(StyleableRes.StylePageLayout_drawOutline, false)
        // The typed array is recycled only after every attribute has been read; it can't be used
        // after this.
        array.recycle()
        setListeners(context)
    }

    private val firstCookies = SvgCookies(0)
    private val secondCookies = SvgCookies(0)

    /**
     * Replaces the photo of a layer
     *
     * @param layer      layer whose photo will be replaced
     * @param uri        new photo uri
     * @param path       new photo path
     * @param addToHistory push current state to history or not
     */
    fun replaceLayerContent(
        layer: PhotoLayer,
        uri: Uri?,
        path: String?,
        addToHistory: Boolean,
        simpleStyleId: Int,
        textureId: Int,
        clearFilterAndFineTuneAdjustments: Boolean,
        segmentationApplied: Boolean
    ) {
        prepareLayerForReplace(layer)
        val previousFile = layer.style
        // The !! throws a NullPointerException if PhotoPath.of returns null for this path and uri
        // pair.
        val photoPath = PhotoPath.of(path, uri?.toString())!!
        val originalPhotoSize = getPhotoSize(photoPath, simpleStyleId, false)

        val name = layer.style.name
        // The mask is reset to the layer's raw bounds when it has no area or was last keyed to
        // this file name.
        if (layer.maskRect.isEmpty || layer.maskUri == name) {
            layer.maskRect = layer.rawBounds
            layer.maskUri = name
        }
        val newBounds = computeLayerBounds(layer, originalPhotoSize)
        if (addToHistory) {
            // Ratios within 0.01 count as equal. A 1080x1920 view (0.5625) and a 3024x4032 photo
            // (0.75) differ, so this is false; a zero height gives Infinity or NaN, which also
            // makes it false.
            val isPhotoRatio = abs((measuredWidth.toFloat() / measuredHeight) - (originalPhotoSize[0].toFloat() / originalPhotoSize[1])) < 0.01
            // On layer index 1 with a watermark present, the state before replacement is saved
            // together with the current page ratio, so undo can restore both.
            if (layer.style.layerIndex == 1 && layers2.any { it is WatermarkLayer } && !isPhotoRatio) {
                val historyData = Pair(layer.createHistoryItem("REPLACE"),
                        RatioHistoryItem("RATIO", layer.style, measuredWidth.toFloat() / measuredHeight))
                addHistoryPair(historyData)
            } else {
                addHistoryItem(layer.createHistoryItem("REPLACE"))
            }
        }
        layer.layerId = simpleStyleId // assign layer id
        // The old name is kept only when no new path is given and the old name ends with ".svg";
        // otherwise it is empty.
        val nameAFilePath = if (path == null && previousFile.name.endsWith(".svg")) previousFile.name else ""
        val nameBFileMask = previousFile.maskName
        // Without a new path, the previous file's path is reused.
        val sbsFilePath = if (path == null) previousFile.path else path
        val svgPalette = if (uri != null) uri.toString() else ""
        // The new content is a photo, so a masked video layer becomes a masked photo layer.
        val fileType = if (previousFile.type == FileType.MASKED_VIDEO) FileType.MASKED_PHOTO else previousFile.type
        // Layer index, page index, uuid and slide fields are copied so the new file takes the old
        // one's place.
        val newFile = StyleFile(
                nameAFilePath, nameBFileMask, sbsFilePath, svgPalette, fileType,
                layerIndex = previousFile.layerIndex,
                pageIndex = previousFile.pageIndex,
                uuid = previousFile.uuid,
                left = newBounds.left,
                top = newBounds.top,
                right = newBounds.right,
                bottom = newBounds.bottom,
                rotation = layer.rotation,
                shadowRadius = layer.shadowRadius,
                shadowOffset = layer.shadowOffset,
                glowAlpha = layer.glowAlpha,
                glowRadius = layer.glowRadius,
                glowColor = layer.glowColor,
                textureId = textureId,
                maskSettings = layer.style.maskSettings,
                slide = previousFile.slide,
                slidesCount = previousFile.slidesCount
        )
        newFile.isSegmented = segmentationApplied
        // Adjustments carry over through copy() unless the caller asks to clear them; a null value
        // stays null.
        if (!clearFilterAndFineTuneAdjustments) {
            val adjustments = previousFile.photoAdjustments
            newFile.photoAdjustments = adjustments?.copy()
        }
        layer.style = newFile
        layer.updateDelegate()
        val isPhotoRatio = abs((measuredWidth.toFloat() / measuredHeight) - (originalPhotoSize[0].toFloat() / originalPhotoSize[1])) < 0.01
        // With a watermark on the page, the page takes the ratio of the new photo
        if (layer.style.layerIndex == 1 && layers2.any { it is WatermarkLayer } && !isPhotoRatio) {
            // The page takes the new photo's ratio, e.g. 3024/4032 gives 0.75.
            ratioListener?.onRatioChanged(originalPhotoSize[0].toFloat() / originalPhotoSize[1])
            // The state after replacement is recorded together with the new photo ratio.
            if (addToHistory) {
                val data = Pair(layer.createHistoryItem("REPLACE"), RatioHistoryItem(
                        "RATIO", layer.style,
                        originalPhotoSize[0].toFloat() / originalPhotoSize[1]))
                recordHistoryPair(data)
            }
        } else {
            if (addToHistory) {
                addCommonHistoryItem(layer.createHistoryItem("REPLACE"))
            }
        }
        // The replace hook runs first, then listeners learn of the selection, then a redraw is
        // queued.
        onLayerReplaced(layer)

        layerChangeListener?.onLayerSelected(layer)
        postUiUpdate { invalidateOnSelect(this) }
    }

    interface OnRatioChangeListener {
        fun onRatioChanged(ratio: Float, writeRatioToHistory: Boolean = true)
        fun onRatioReset()
    }

    /**
     * State of the view
     */
    class ViewState : View.BaseSavedState {

        /**
         * The only field this state adds to the parent's saved state.
         */
        var pageId: Int = 0
            private set

        constructor(source: Parcelable, pageId: Int) : super(source) {
            this.pageId = pageId
        }

        /**
         * The parent's data is read first and pageId next, matching the order in writeToParcel.
         */
        constructor(source: Parcel) : super(source) {
            pageId = source.readInt()
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeInt(pageId)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ViewState> = object : Parcelable.Creator<ViewState> {
                override fun createFromParcel(source: Parcel): ViewState {
                    return ViewState(source)
                }

                override fun newArray(size: Int): Array<ViewState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }


    interface HelpListener {
        fun showHelpIfNeeded(showHelpIfNeed: Boolean)
    }

    interface TransformListener {
        fun onTransform(deltaX: Int?, deltaY: Int?, deltaScale: Float?)
    }

    companion object
}
