/*
 * Hosts a single StylePageLayout and lets the user move, scale and rotate the whole page as a
 * group, or hands touches to the page's own layers. Outside edit mode it intercepts every touch:
 * handles around the page corners start scaling or rotating, a drag elsewhere moves the page, and
 * a tap on the page is mapped into page space and passed to its layers. Every gesture updates the
 * page view and currentTransform together, then rebuilds displayBounds, pageQuad and the handle
 * rects, in that order. Each touch-down and touch-up reports a group transform item to
 * itemChangeListener, and scale changes are published through scaleLiveData.
 */
package com.ixlevia.posters.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import callbacks.OnCloseTimeout

import com.ixlevia.photostudio.data.TransformedPolygon
import com.ixlevia.photostudio.data.cookie.GroupTransform
import com.ixlevia.photostudio.utils.BitmapUtils
import com.ixlevia.photostudio.utils.CenteringLines
import com.ixlevia.photostudio.utils.RotationGestureDetector
import com.ixlevia.photostudio.utils.SelectionHandlesDrawer
import com.ixlevia.photostudio.visual.components.GridPainter
import com.ixlevia.posters.data.style.EmptyStyleItem
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.GroupTransformItem
import com.ixlevia.posters.history.HistoryManager
import com.ixlevia.posters.ui.layer.BaseTextComponent
import com.ixlevia.posters.ui.layer.StyleLayer
import com.ixlevia.posters.ui.layer.StyleTextLayer
import com.ixlevia.posters.ui.layer.SvgLayerElement
import com.ixlevia.posters.utils.PosterPhotoItem

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Also acts as the rotation listener for its own RotationGestureDetector, so two-finger twists
 * arrive in onRotate.
 */
class StylePageLayoutContainer constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int
) : FrameLayout(context, attrs, defStyleAttr), RotationGestureDetector.OnRotationListener {

    /**
     * Set only by addView; the draw and touch paths check isInitialized, but setEditMode and
     * setStylePageLayoutDrawControls throw if no child has been added yet.
     */
    private lateinit var stylePageLayout: StylePageLayout

    private var touchListener: TouchListener? = null
    private var selectedLayer: StyleLayer<*, *>? = null

    private var editMode = false
    var itemChangeListener: HistoryManager.ItemChangeListener<BaseStyleHistoryItem>? = null

    /**
     * touchDownX/Y move with the finger during a drag, while touchStartX/Y stay at the press point
     * as the reference for the rotation angle.
     */
    private var touchDownX = 0f
    private var touchDownY = 0f
    private var touchStartX = 0f
    private var touchStartY = 0f
    private var startScale = 0f
    private var startRotation = 0f

    /**
     * Zero means "use the measured height"; any other value overrides the height in onMeasure.
     */
    var minHeight = 0f
        set(value) {
            field = value
            requestLayout()
        }

    private var scaling = false
    private var multiTouch = false
    private var rotating = false
    private var moving = false
    private var editModeApplied = false

    /**
     * Sizes the corner handle areas, so they scale with the device rather than with the page.
     */
    private val screenWidth = BitmapUtils.getScreenSize(context.resources).width

    private var stylePageSelected = false
    /**
     * contentBounds is the union of layer polygons in page coordinates; displayBounds is that rect
     * mapped through the page's scale and position, without rotation.
     */
    private val contentBounds = RectF()
    private val displayBounds = RectF()
    /**
     * Rotated outline of displayBounds; its corner points are what the handle rects are built
     * from.
     */
    private val pageQuad = TransformedPolygon()
    private val topLeftHandle = RectF()
    private val bottomLeftHandle = RectF()
    private val topRightHandle = RectF()
    private val bottomRightHandle = RectF()
    /**
     * Scratch matrix shared by updateDisplayBounds and runInPageSpace; each call resets or
     * overwrites it.
     */
    private val matrix = Matrix()
    /**
     * currentTransform mirrors the page's live scale, position, pivot and rotation;
     * initialTransform is what the page is put back to on entering edit mode.
     */
    private val initialTransform = GroupTransform()
    private val currentTransform = GroupTransform()

    private val _scaleLiveData = MutableLiveData<Float>()

    val scaleLiveData: LiveData<Float>
        get() = _scaleLiveData

    /**
     * Fed every event in dispatchTouchEvent; it calls back into onRotate.
     */
    private val rotationDetector = RotationGestureDetector(this)
    /**
     * On a double tap, a layer that accepted the event also gets a copied ACTION_UP so it ends the
     * touch sequence it started; the copy is recycled right after.
     */
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean {
            stylePageLayout.selected?.let {
                if (it.onTouchMove(e)) {
                    val event = MotionEvent.obtain(e)
                    event.action = MotionEvent.ACTION_UP
                    it.onTouchMove(event)
                    event.recycle()
                    onLayerDoubleTapListener
                }
            }
            return true
        }
    })

    /**
     * Only fed when two or more pointers are down, so pinch scaling never starts from one finger.
     */
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // The factor is relative to the last accepted event; returning false when out of range
            // leaves that baseline in place so the factor keeps building up, and the page stays at
            // its last valid scale.
            val newScale = currentTransform.scale * detector.scaleFactor
            if (isScaleInRange(newScale)) {
                applyScale(newScale, notify = true)
                return true
            }

            return false
        }
    })

    private val snapHelper = CenteringLines()

    init {
        // Drawing runs in software, as the page is drawn by hand through drawContent with its own
        // canvas transforms.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        if (context is TouchListener) {
            touchListener = context
        }
    }

    var onLayerDoubleTapListener: OnCloseTimeout?
        get() = null
        set(value) {}

    /**
     * Built on every read from currentTransform together with the page view's current width,
     * height, left and top.
     */
    val groupTransform: GroupTransform
        get() = currentTransform.normalize(
            stylePageLayout.width,
            stylePageLayout.height,
            stylePageLayout.left,
            stylePageLayout.top
        )

    /**
     * Maps the current scale onto 0..100 through toPercent.
     */
    val scaleProgress: Float
        get() = toPercent(currentTransform.scale).toFloat()

    interface TouchListener {
        fun onPageSelected()

        fun onPageDeselected()
    }

    // Touch areas around the page corners: top-left and bottom-right scale, top-right and bottom-left rotate.
    private fun updateHandleRects() {
        // Each handle reaches twice the screen width outward from its corner and half the screen
        // width inward; with a 1080 px screen the top-left handle spans 2160 px up and left of the
        // corner and 540 px into the page.
        topLeftHandle.set(
            pageQuad.points[0] - screenWidth * 2,
            pageQuad.points[1] - screenWidth * 2,
            pageQuad.points[0] + screenWidth / 2,
            pageQuad.points[1] + screenWidth / 2
        )

        topRightHandle.set(
            pageQuad.points[2] - screenWidth / 2,
            pageQuad.points[3] - screenWidth * 2,
            pageQuad.points[2] + screenWidth * 2,
            pageQuad.points[3] + screenWidth / 2
        )

        bottomLeftHandle.set(
            pageQuad.points[6] - screenWidth * 2,
            pageQuad.points[7] - screenWidth / 2,
            pageQuad.points[6] + screenWidth / 2,
            pageQuad.points[7] + screenWidth * 2
        )

        bottomRightHandle.set(
            pageQuad.points[4] - screenWidth / 2,
            pageQuad.points[5] - screenWidth / 2,
            pageQuad.points[4] + screenWidth * 2,
            pageQuad.points[5] + screenWidth * 2
        )
    }

    /**
     * Needs displayBounds to be current; it rotates the rect about its own center by the page
     * rotation, matching how drawPageBorder draws the frame.
     */
    private fun updatePageQuad() {
        pageQuad.setRect(displayBounds)
        pageQuad.setPivot(displayBounds.centerX(), displayBounds.centerY())
        pageQuad.rotate(stylePageLayout.getRotation())
    }

    /**
     * Scale is applied about the page pivot and then the page offset is added; rotation is left
     * out here and handled by pageQuad and drawPageBorder.
     */
    private fun updateDisplayBounds() {
        matrix.reset()
        if (stylePageLayout.scaleX != 1f) {
            matrix.preScale(
                stylePageLayout.scaleX,
                stylePageLayout.scaleY,
                stylePageLayout.pivotX,
                stylePageLayout.pivotY
            )
        }

        matrix.postTranslate(stylePageLayout.x, stylePageLayout.y)
        displayBounds.set(contentBounds)
        matrix.mapRect(displayBounds)
    }

    /**
     * Both limits are inclusive and are the same ones toPercent maps to 0 and 100.
     */
    private fun isScaleInRange(scale: Float): Boolean {
        return 0.2f <= scale && scale <= 3.0f
    }

    /**
     * Draws the selection frame around displayBounds rotated like the page, restoring the canvas
     * even if drawing throws.
     */
    private fun drawPageBorder(canvas: Canvas) {
        val rotation = stylePageLayout.getRotation()
        val pivotX = displayBounds.centerX()
        val pivotY = displayBounds.centerY()
        val saveCount = canvas.save()
        canvas.rotate(rotation, pivotX, pivotY)
        try {
            SelectionHandlesDrawer.drawFrame(canvas, displayBounds, false)
            SelectionHandlesDrawer.drawBorder(canvas, displayBounds)
        } finally {
            canvas.restoreToCount(saveCount)
        }
    }

    /**
     * The snap lines go first, untransformed, in container coordinates; the page and the selected
     * layer's overlay are then drawn translated, rotated and scaled about the pivot to match
     * currentTransform.
     */
    private fun drawContent(canvas: Canvas) {
        snapHelper.draw(canvas)
        canvas.save()
        canvas.translate(currentTransform.x, currentTransform.y)
        canvas.rotate(
            currentTransform.rotation,
            currentTransform.pivotX,
            currentTransform.pivotY
        )
        canvas.scale(
            currentTransform.scale,
            currentTransform.scale,
            currentTransform.pivotX,
            currentTransform.pivotY
        )
        stylePageLayout.draw(canvas)
        stylePageLayout.selected?.drawOverlay(canvas)
        canvas.restore()
    }

    /**
     * Only SVG and text layers count toward the bounds; other touchable layers are ignored. A
     * polygon whose bounds have no area leaves contentBounds empty, so the next polygon replaces
     * it instead of joining the union.
     */
    private fun updateLayersBounds() {
        contentBounds.setEmpty()
        for (layer in stylePageLayout.touchableLayers) {
            if (layer is SvgLayerElement) {
                val polygon = layer.svgView.transformedPolygon
                if (contentBounds.isEmpty) {
                    contentBounds.set(polygon.bounds)
                } else {
                    contentBounds.set(
                        min(contentBounds.left, polygon.minX),
                        min(contentBounds.top, polygon.minY),
                        max(contentBounds.right, polygon.maxX),
                        max(contentBounds.bottom, polygon.maxY)
                    )
                }
            } else if (layer is StyleTextLayer) {
                val polygon = layer.component.polygon
                if (contentBounds.isEmpty) {
                    contentBounds.set(polygon.bounds)
                } else {
                    contentBounds.set(
                        min(contentBounds.left, polygon.minX),
                        min(contentBounds.top, polygon.minY),
                        max(contentBounds.right, polygon.maxX),
                        max(contentBounds.bottom, polygon.maxY)
                    )
                }
            }
        }

        // The rect grows by DEFAULT_PADDING on each side; with no matching layers it stays at the
        // origin, so the result is a square of twice the padding centered on 0,0.
        contentBounds.inset(
            -BaseTextComponent.DEFAULT_PADDING.toFloat(),
            -BaseTextComponent.DEFAULT_PADDING.toFloat()
        )
        // The page pivot becomes the content center, so later scaling and rotation happen around
        // the visible content rather than around the view.
        stylePageLayout.setPivotX(contentBounds.centerX())
        stylePageLayout.setPivotY(contentBounds.centerY())
    }

    private fun captureTransformPivot(transform: GroupTransform) {
        transform.pivotX = stylePageLayout.pivotX
        transform.pivotY = stylePageLayout.pivotY
    }

    /**
     * A touch counts as on the page if it falls inside the rotated outline or inside any of the
     * four handle areas, which reach well beyond the page.
     */
    private fun isTouchOnPage(event: MotionEvent): Boolean {
        return pageQuad.contains(event.getX(), event.getY()) ||
                topLeftHandle.contains(event.getX(), event.getY()) ||
                bottomLeftHandle.contains(event.getX(), event.getY()) ||
                topRightHandle.contains(event.getX(), event.getY()) ||
                bottomRightHandle.contains(event.getX(), event.getY())
    }

    private fun isOnRotateHandle(x: Float, y: Float): Boolean {
        return topRightHandle.contains(x, y) || bottomLeftHandle.contains(x, y)
    }

    private fun isOnScaleHandle(x: Float, y: Float): Boolean {
        return topLeftHandle.contains(x, y) || bottomRightHandle.contains(x, y)
    }

    /**
     * Handles are tested before the page body, and scale before rotate, so where handle areas
     * overlap a touch starts scaling.
     */
    private fun handleTouchDown(event: MotionEvent): Boolean {
        GridPainter.showGrid()
        touchDownX = event.x
        touchDownY = event.y
        // The transform as it stands before the gesture is sent as a removed item; handleTouchUp
        // sends the resulting transform as an added item.
        itemChangeListener?.onItemRemoved(createTransformItem("GROUP_TRANSFORM"))

        val onScaleHandle = isOnScaleHandle(touchDownX, touchDownY)
        if (onScaleHandle) {
            scaling = true
            touchStartX = touchDownX
            touchStartY = touchDownY
            startScale = stylePageLayout.scaleX
            return true
        }

        if (isOnRotateHandle(touchDownX, touchDownY)) {
            rotating = true
            touchStartX = touchDownX
            touchStartY = touchDownY
            startRotation = stylePageLayout.getRotation()
            return true
        }

        // A touch off the page returns false; by the usual Android dispatch rule the rest of that
        // gesture is then not delivered to this view.
        var handled = false
        if (isTouchOnPage(event)) {
            setStylePageSelected(true)
            // The layers receive the down event in their own coordinates, and the layer selected
            // by it is remembered so a later drag can hide and redraw it.
            runInPageSpace(event) {
                handled = true
                stylePageLayout.handleTouchEvent(event)
                gestureDetector.onTouchEvent(event)
                selectedLayer = stylePageLayout.selected
            }
            touchListener?.onPageSelected()
        } else if (stylePageSelected) {
            setStylePageSelected(false)
            touchListener?.onPageDeselected()
        }

        invalidate()
        return handled
    }

    /**
     * Deselecting the page also clears the layer selection, but only on an actual change from
     * selected to unselected.
     */
    private fun setStylePageSelected(value: Boolean) {
        val changed = stylePageSelected != value
        stylePageSelected = value
        if (changed && !value) {
            stylePageLayout.selectLayer(null, false, false)
        }
    }

    /**
     * Exactly one of rotate, scale or move runs per event, chosen by the flags set on touch-down;
     * the bounds, outline and handles are then rebuilt in dependency order.
     */
    private fun handleTouchMove(event: MotionEvent) {
        if (rotating) {
            val angle = rotationDetector.angleBetween(
                displayBounds.centerX(),
                displayBounds.centerY(),
                touchStartX,
                touchStartY,
                displayBounds.centerX(),
                displayBounds.centerY(),
                event.x,
                event.y
            )
            // The angle from the press point to the current point around the page center is taken
            // against startRotation and negated before being applied.
            stylePageLayout.setRotation(-(angle - startRotation))
            currentTransform.rotation = stylePageLayout.getRotation()
        } else if (scaling) {
            // Both distances are measured from the current page center: one to the original press
            // point, one to the finger now; their ratio drives the new scale.
            val oldDistance = sqrt(
                (touchDownX - displayBounds.centerX()).toDouble().pow(2) +
                        (touchDownY - displayBounds.centerY()).toDouble().pow(2)
            ).toFloat()
            val newDistance = sqrt(
                (event.x - displayBounds.centerX()).toDouble().pow(2) +
                        (event.y - displayBounds.centerY()).toDouble().pow(2)
            ).toFloat()
            // An out-of-range result returns early, so the scale, bounds and handles keep their
            // last valid values and no redraw is requested.
            val newScale = PosterPhotoItem.calculate(newDistance, oldDistance, startScale)
            if (!isScaleInRange(newScale)) {
                return
            }
            stylePageLayout.scaleX = newScale
            stylePageLayout.scaleY = newScale
            currentTransform.scale = newScale
            _scaleLiveData.setValue(newScale)
        } else {
            // On the first move of a drag the selected layer is hidden and the page is asked to
            // redraw without it; handleTouchUp shows it again.
            if (!moving) {
                selectedLayer?.setDrawn(false)
                stylePageLayout.invalidate()
            }
            moving = true
            if (!multiTouch) {
                // Each step keeps its fractional part before the down point is reset, so small
                // movements accumulate.
                stylePageLayout.x = stylePageLayout.x - (touchDownX - event.x)
                stylePageLayout.y = stylePageLayout.y - (touchDownY - event.y)
                currentTransform.x = stylePageLayout.x
                currentTransform.y = stylePageLayout.y
                touchDownX = event.x
                touchDownY = event.y
            }
        }

        // Snap lines are only recalculated while dragging, not while scaling or rotating.
        updateDisplayBounds()
        updatePageQuad()
        updateHandleRects()
        if (moving) {
            snapHelper.updateFromBounds(displayBounds)
        }
        invalidate()
    }

    /**
     * Also runs for ACTION_CANCEL, so a cancelled gesture still resets the flags and reports its
     * transform.
     */
    private fun handleTouchUp(event: MotionEvent) {
        GridPainter.hideGrid()
        runInPageSpace(event) {
            stylePageLayout.handleTouchEvent(event)
            gestureDetector.onTouchEvent(event)
        }

        // When the snap helper moves the page onto a guide, the bounds, outline and handles are
        // rebuilt so the border and hit areas match the snapped position.
        if (snapHelper.applyShift(displayBounds) { dx: Float, dy: Float -> shiftStylePage(dx, dy) }) {
            updateDisplayBounds()
            updatePageQuad()
            updateHandleRects()
        }

        selectedLayer?.setDrawn(true)
        multiTouch = false
        rotating = false
        scaling = false
        moving = false

        // Sent after the flags are cleared and after any snap shift, so the reported transform
        // includes the snapped position.
        itemChangeListener?.onItemAdded(createTransformItem("GROUP_TRANSFORM"))
        invalidate()
    }

    /**
     * Keeps the view scale, currentTransform and the derived bounds in step; notify is set by the
     * pinch path so observers of scaleLiveData follow it.
     */
    private fun applyScale(scale: Float, notify: Boolean = false) {
        stylePageLayout.scaleX = scale
        stylePageLayout.scaleY = scale
        currentTransform.scale = scale
        updateDisplayBounds()
        updatePageQuad()
        updateHandleRects()
        invalidate()

        if (notify) {
            _scaleLiveData.setValue(scale)
        }
    }

    /**
     * Moves the page by a delta and copies the result into currentTransform so drawing and
     * groupTransform see the same position.
     */
    private fun shiftStylePage(dx: Float, dy: Float) {
        stylePageLayout.x = stylePageLayout.x + dx
        stylePageLayout.y = stylePageLayout.y + dy
        currentTransform.x = stylePageLayout.x
        currentTransform.y = stylePageLayout.y
    }

    // Maps the event into the page's own coordinates while the block runs, then moves it back.
    private fun runInPageSpace(event: MotionEvent, block: () -> Unit) {
        // The offset turns container coordinates into the child's local coordinates, taking its
        // position and scroll into account.
        val offsetX = (stylePageLayout.scrollX - stylePageLayout.left).toFloat()
        val offsetY = (stylePageLayout.scrollY - stylePageLayout.top).toFloat()
        event.offsetLocation(offsetX, offsetY)
        // The page's scale and rotation are undone through the inverted view matrix, so layers get
        // coordinates in their unscaled, unrotated space.
        stylePageLayout.getMatrix().invert(matrix)
        event.transform(matrix)
        block()
        event.offsetLocation(-offsetX, -offsetY)
    }

    /**
     * Copies every field of a transform onto the page view; pivot is set before rotation so the
     * rotation happens around the stored pivot.
     */
    private fun applyTransform(transform: GroupTransform) {
        stylePageLayout.scaleX = transform.scale
        stylePageLayout.scaleY = transform.scale
        stylePageLayout.x = transform.x
        stylePageLayout.y = transform.y
        stylePageLayout.pivotX = transform.pivotX
        stylePageLayout.pivotY = transform.pivotY
        stylePageLayout.setRotation(transform.rotation)
    }

    /**
     * The item carries the page's normalized transform and an EmptyStyleItem placeholder, labelled
     * with the given event name.
     */
    fun createTransformItem(event: String): BaseStyleHistoryItem {
        return GroupTransformItem(event, EmptyStyleItem(0), false, groupTransform)
    }

    /**
     * Allows exactly one child and requires it to be a StylePageLayout; anything else throws
     * before the view is added.
     */
    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        check(childCount <= 0) { "StylePageLayoutContainer can host only one direct child" }
        require(child is StylePageLayout) { "StylePageLayoutContainer can host only StylePageLayout" }
        super.addView(child, index, params)
        stylePageLayout = child
    }

    /**
     * Draws nothing until the page child exists.
     */
    override fun dispatchDraw(canvas: Canvas) {
        if (!this::stylePageLayout.isInitialized) {
            return
        }

        // In edit mode the page is drawn by the normal child path with no extra transform;
        // otherwise drawContent applies currentTransform itself.
        if (editMode) {
            drawChild(canvas, stylePageLayout, drawingTime)
        } else {
            if (stylePageLayout.visibility == VISIBLE) {
                drawContent(canvas)
            }
        }

        // The border is hidden while dragging so it does not trail the page.
        if (stylePageSelected && !editMode && !moving) {
            drawPageBorder(canvas)
        }
    }

    /**
     * In edit mode touches go through the normal dispatch so the page's layers handle them
     * directly.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (!this::stylePageLayout.isInitialized || editMode) {
            return super.dispatchTouchEvent(event)
        }

        rotationDetector.onTouchEvent(event)
        if (event.getPointerCount() > 1) {
            scaleDetector.onTouchEvent(event)
        }

        return when (event.getActionMasked()) {
            MotionEvent.ACTION_DOWN -> handleTouchDown(event)
            MotionEvent.ACTION_POINTER_DOWN -> {
                multiTouch = event.getPointerCount() > 1
                true
            }

            MotionEvent.ACTION_MOVE -> {
                handleTouchMove(event)
                true
            }

            // Extra pointer up events and any other actions fall into the default branch and are
            // consumed with no effect.
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_UP -> {
                handleTouchUp(event)
                true
            }

            else -> true
        }
    }

    /**
     * Entering edit mode puts the page back to initialTransform; leaving it recomputes the content
     * bounds and pivot, reapplies the live transform and rebuilds everything derived from it.
     */
    fun setEditMode(value: Boolean) {
        editMode = value
        stylePageLayout.setNotSelectedLayersTouchable(!value)
        if (value) {
            applyTransform(initialTransform)
        } else {
            updateLayersBounds()
            captureTransformPivot(currentTransform)
            applyTransform(currentTransform)
            updateDisplayBounds()
            updatePageQuad()
            updateHandleRects()
            invalidate()
            // postValue is used here, unlike setValue during gestures, so the update is delivered
            // on the main thread even if this is called elsewhere.
            _scaleLiveData.postValue(currentTransform.scale)
        }
        setStylePageLayoutDrawControls(value)
        // Turns layer editing controls on in edit mode and off outside it.
        editModeApplied = true
    }

    /**
     * Text layers toggle editability; SVG layers toggle both their controls and their border.
     * Other layer types are left alone.
     */
    fun setStylePageLayoutDrawControls(drawControls: Boolean) {
        for (layer in stylePageLayout.touchableLayers) {
            if (layer is StyleTextLayer) {
                layer.component.setEditable(drawControls)
            } else if (layer is SvgLayerElement) {
                layer.svgView.drawControls = drawControls
                layer.svgView.isBorderVisible = drawControls
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        itemChangeListener = null
        touchListener = null
    }

    /**
     * Outside edit mode the container takes every touch from its child, so all gestures go through
     * dispatchTouchEvent's own handling.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return if (this::stylePageLayout.isInitialized && !editMode) true else super.onInterceptTouchEvent(event)
    }

    /**
     * The width always follows the parent's measure spec; the height is minHeight truncated to
     * whole pixels when it is set.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(width, if (minHeight != 0f) minHeight.toInt() else MeasureSpec.getSize(heightMeasureSpec))
    }

    /**
     * The detector's rotation is subtracted from the page rotation, and currentTransform is
     * updated so drawContent and groupTransform follow.
     */
    override fun onRotate(rotationDetector: RotationGestureDetector): Boolean {
        stylePageLayout.setRotation(stylePageLayout.getRotation() - rotationDetector.getRotation())
        currentTransform.rotation = stylePageLayout.getRotation()
        invalidate()
        return true
    }

    companion object {
        /**
         * Linear map of the 0.2..3.0 scale range onto 0..100: a scale of 1.0 gives (0.8 * 100) /
         * 2.8 = 28.57, truncated to 28.
         */
        fun toPercent(scale: Float): Int {
            return ((scale - 0.2f) * 100 / 2.8f).toInt()
        }
    }
}
