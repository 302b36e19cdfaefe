/*
 * Places one decoded GIF on a page of parentWidth by parentHeight pixels, where the whole
 * placement is a uniform scale about the native frame's center plus offsetDx/offsetDy and a
 * separate rotation. updateMatrix turns those values into the unrotated bounds and the rotated
 * transform polygon, and updateHandleRects then builds the four corner handles from that polygon.
 * Touch gestures, alignment and cookies only change scale, offsets or rotation and then rebuild
 * this geometry. drawMovie replays the same scale and shift on the canvas, and invalidate tells
 * observers to redraw.
 */
package com.ixlevia.posters.ui.layer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Movie
import android.graphics.RectF
import android.view.MotionEvent
import com.ixlevia.photostudio.data.TransformedPolygon
import com.ixlevia.photostudio.utils.BitmapUtils
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.RotationGestureDetector
import com.ixlevia.photostudio.utils.SelectionHandlesDrawer
import com.ixlevia.photostudio.visual.components.GridPainter
import com.ixlevia.posters.data.cookie.GifCookie
import com.ixlevia.posters.utils.AlignType
import logging.Logger
import java.util.Observable
import java.util.UUID
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Layer that renders animated GIF using Android's Movie API.
 * Supports transform operations (move, scale, rotate) with touch gestures.
 */
class GifLayer(
  context: Context,
  private val filePath: String,
  private val fileUri: String,
  private val initialLeft: Float,
  private val initialTop: Float,
  private val requestedWidth: Int,
  angle: Float,
  durationMultiplier: Float,
  private val parentWidth: Int,
  private val parentHeight: Int
) : Observable(), RotationGestureDetector.OnRotationListener, LayerCallbacks {

  /**
   * Length of the GIF in milliseconds from Movie.duration(); it stays 0 when decoding failed,
   * which also stops playAnimation from advancing.
   */
  var duration = 0
    private set
  
  /**
   * Null when the file could not be opened or decoded; draw then draws nothing.
   */
  private var movie: Movie? = null
  /**
   * Frame position in milliseconds passed to Movie.setTime; it starts at the middle of the clip,
   * so a still layer shows a middle frame.
   */
  private var currentTime = 0
  /**
   * Uniform scale relative to the GIF's native size, applied about initialRect's center.
   */
  private var scale = 1.0f
  /**
   * Scale captured when a handle or two-finger gesture begins; calculatePinchScale multiplies it,
   * so each gesture scales relative to where it started.
   */
  private var globalScale = 1.0f
  /**
   * Pointer indices of the first and second finger; -1 until a pointer has been recorded.
   */
  private var startPt1 = -1
  private var startPt2 = -1
  /**
   * Wall-clock time of the first playAnimation call; 0 means the clock has not started, and
   * setPlaying resets it to 0.
   */
  private var startTime = 0L
  private var startAngle = 0.0f
  
  /**
   * Last position of the first finger; the drag branch updates it after each move, so offsets
   * change only by the step since the previous event.
   */
  private var touchX = 0.0f
  private var touchY = 0.0f
  private var startPoint2X = 0.0f
  private var startPoint2Y = 0.0f
  /**
   * Where a handle or body touch began; the rotate branch measures the angle swept from here
   * around the layer center.
   */
  private var anchorX = 0.0f
  private var anchorY = 0.0f
  
  /**
   * Translation applied after scaling. Because scaling is about initialRect's center, the layer
   * center is always initialRect.centerX() + offsetDx and initialRect.centerY() + offsetDy.
   */
  private var offsetDx = 0.0f
  private var offsetDy = 0.0f
  
  var rotation = angle
  var durationScale = durationMultiplier
  
  private var shouldRotate = false
  private var shouldScale = false
  /**
   * True while a two-finger pinch runs: set when the second pointer goes down, cleared when either
   * finger lifts.
   */
  private var touched = false
  private var gestureActive = false
  private var moved = false
  /**
   * animationEnabled makes draw advance frames through playAnimation; autoPlay makes draw keep
   * calling invalidate, so redraws keep coming.
   */
  private var animationEnabled = false
  private var autoPlay = false
  private var showFrame = true
  private var shiftMenuOpened = false
  
  /**
   * 24 dp in pixels; each handle reaches twice this outward from its corner and half of it inward.
   */
  private val handleRadius = context.resources.displayMetrics.density * 24
  /**
   * Native frame at the origin; it is not changed after init and is the source rectangle for every
   * mapping.
   */
  private val initialRect = RectF()
  /**
   * Axis-aligned, unrotated placement on the page; rotation lives only in transform and in the
   * canvas rotation in draw.
   */
  val bounds = RectF()
  val transform = TransformedPolygon()
  
  private val topLeftHandle = RectF()
  private val topRightHandle = RectF()
  private val bottomLeftHandle = RectF()
  private val bottomRightHandle = RectF()
  private val matrix = Matrix()
  private val rotationGestureDetector = RotationGestureDetector(this)

  init {
    // Open and decode errors are only logged and leave movie null; use closes the stream whether
    // or not decoding succeeds.
    try {
      val inputStream = FileIOTools.openStream(context, filePath, fileUri)
      movie = inputStream?.use { stream -> Movie.decodeStream(stream) }
    } catch (e: Exception) {
      Logger.logError(e)
    }

    try {
      movie?.let {
        duration = it.duration()
        currentTime = duration / 2
        initialRect.set(0f, 0f, it.width().toFloat(), it.height().toFloat())
        // With a requested width, the GIF is scaled to it and its scaled top-left is placed at
        // initialLeft/initialTop. For example, native width 200 and requestedWidth 100 give scale
        // 0.5, so 0..200 shrinks about x 100 to 50..150 and offsetDx becomes initialLeft - 50.
        if (requestedWidth > 0) {
          scale = requestedWidth.toFloat() / it.width()
          val newRect = RectF(initialRect)
          matrix.reset()
          matrix.preScale(scale, scale, initialRect.centerX(), initialRect.centerY())
          matrix.mapRect(newRect)
          offsetDx = initialLeft - newRect.left
          offsetDy = initialTop - newRect.top
          updateMatrix()
        } else {
          // Without a requested width the GIF keeps its native size and is centered: a parent 1080
          // wide and a GIF 200 wide give offsetDx 440, so it spans 440..640.
          offsetDx = (parentWidth - initialRect.width()) / 2
          offsetDy = (parentHeight - initialRect.height()) / 2
          updateMatrix()
        }
      }
    } catch (e: Exception) {
      Logger.logError(e)
    }
  }

  /**
   * Builds each handle from a corner pair in transform.points, so the handles follow the rotated
   * corners. This code reads 0/1 as top-left, 2/3 as top-right, 4/5 as bottom-right and 6/7 as
   * bottom-left. With handleRadius 48, a handle reaches 96 px outward and 24 px inward. It must
   * run after updateMatrix, or the handles sit at the previous placement.
   */
  private fun updateHandleRects() {
    val points = transform.points
    topLeftHandle.set(
        points[0] - handleRadius * 2f,
        points[1] - handleRadius * 2f,
        points[0] + handleRadius / 2,
        points[1] + handleRadius / 2
    )
    topRightHandle.set(
        points[2] - handleRadius / 2,
        points[3] - handleRadius * 2f,
        points[2] + handleRadius * 2f,
        points[3] + handleRadius / 2
    )
    bottomLeftHandle.set(
        points[6] - handleRadius * 2f,
        points[7] - handleRadius / 2,
        points[6] + handleRadius / 2,
        points[7] + handleRadius * 2f
    )
    bottomRightHandle.set(
        points[4] - handleRadius / 2,
        points[5] - handleRadius / 2,
        points[4] + handleRadius * 2f,
        points[5] + handleRadius * 2f
    )
  }

  /**
   * Rebuilds bounds as initialRect scaled about its center and then shifted by the offsets. It
   * then resets transform to bounds and rotates it about the center of bounds by rotation.
   */
  private fun updateMatrix() {
    bounds.set(initialRect)
    matrix.reset()
    matrix.preScale(scale, scale, initialRect.centerX(), initialRect.centerY())
    matrix.postTranslate(offsetDx, offsetDy)
    matrix.mapRect(bounds)
    
    transform.setRect(bounds)
    transform.setPivot(bounds.centerX(), bounds.centerY())
    transform.rotate(rotation)
  }

  /**
   * Applies the same shift and center scaling as updateMatrix, so the frame drawn at 0,0 in native
   * coordinates lands on bounds. The caller has already rotated the canvas and restores it
   * afterwards.
   */
  private fun drawMovie(canvas: Canvas) {
    canvas.translate(offsetDx, offsetDy)
    canvas.scale(scale, scale, initialRect.centerX(), initialRect.centerY())
    movie?.let {
      it.setTime(currentTime)
      it.draw(canvas, 0f, 0f)
    }
  }

  private fun hitsRotateHandle(x: Float, y: Float) = 
      topRightHandle.contains(x, y) || bottomLeftHandle.contains(x, y)

  private fun hitsScaleHandle(x: Float, y: Float) = 
      topLeftHandle.contains(x, y) || bottomRightHandle.contains(x, y)

  /**
   * Sets whether draw keeps requesting redraws. It restarts the playback clock on the next
   * playAnimation call and shows the middle frame until then.
   */
  fun setPlaying(value: Boolean) {
    autoPlay = value
    startTime = 0
    currentTime = duration / 2
  }

  fun enableDrawFrame(isDraw: Boolean) {
    showFrame = isDraw
  }

  /**
   * Turns frame advancing in draw on or off through animationEnabled and jumps back to the middle
   * frame, leaving startTime untouched.
   */
  fun setAutoPlay(value: Boolean) {
    animationEnabled = value
    currentTime = duration / 2
  }

  /**
   * Shifts bounds, then sends it through a cookie round trip so applyCookie recomputes scale and
   * offsets from the moved rectangle; updateMatrix then rebuilds bounds from those values.
   * Observers are not notified.
   */
  fun move(left: Float, top: Float) {
    bounds.offset(left, top)
    applyCookie(toCookie())
    updateMatrix()
    updateHandleRects()
  }

  /**
   * Frame time is the milliseconds elapsed since the first call, modulo duration: duration 1000
   * with 2350 ms elapsed gives frame 350. A zero duration is skipped because the integer modulo
   * would throw.
   */
  fun playAnimation() {
    val now = System.currentTimeMillis()
    if (startTime == 0L) {
      startTime = now
    }
    if (duration != 0) {
      currentTime = ((now - startTime) % duration).toInt()
    }
  }

  /**
   * Centers the layer at any scale, because scaling is about initialRect's center: parent 1080 and
   * native width 200 give offsetDx 440, which puts the center at 540.
   */
  fun centerHorizontally() {
    offsetDx = (parentWidth - initialRect.width()) / 2
    updateMatrix()
    invalidate()
  }

  /** Resetting the transform centers the GIF on the page. */
  fun reset() {
    centerHorizontally()
    centerVertically()
  }

  fun centerVertically() {
    offsetDy = (parentHeight - initialRect.height()) / 2
    updateMatrix()
    invalidate()
  }

  override fun onLayerTap() {
    ShiftMenuHelper.showShiftMenu(this)
  }

  /**
   * Each case sets one offset so the layer center lands where the requested edge or center should
   * be, using center = initialRect center + offset. For LEFT_TO_LEFT, the center goes to
   * rectF.left + transform.width / 2, so the left edge meets rectF.left. The other axis is left
   * unchanged.
   */
  fun alignTo(rectF: RectF, alignType: AlignType) {
    when (alignType) {
      AlignType.TOP_TO_TOP -> offsetDy = rectF.top - initialRect.centerY() + transform.height / 2
      AlignType.TOP_TO_BOTTOM -> offsetDy = rectF.bottom - initialRect.centerY() + transform.height / 2
      AlignType.BOTTOM_TO_BOTTOM -> offsetDy = rectF.bottom - initialRect.centerY() - transform.height / 2
      AlignType.BOTTOM_TO_TOP -> offsetDy = rectF.top - initialRect.centerY() - transform.height / 2
      AlignType.RIGHT_TO_RIGHT -> offsetDx = rectF.right - initialRect.centerX() - transform.width / 2
      AlignType.RIGHT_TO_LEFT -> offsetDx = rectF.left - initialRect.centerX() - transform.width / 2
      AlignType.LEFT_TO_LEFT -> offsetDx = rectF.left - initialRect.centerX() + transform.width / 2
      AlignType.LEFT_TO_RIGHT -> offsetDx = rectF.right - initialRect.centerX() + transform.width / 2
      AlignType.VERTICAL_CENTER -> offsetDy = rectF.centerY() - initialRect.centerY()
      AlignType.HORIZONTAL_CENTER -> offsetDx = rectF.centerX() - initialRect.centerX()
    }
    updateMatrix()
    invalidate()
  }

  /**
   * Cookie rects are fractions of the parent, so they are scaled back to pixels. Only the target
   * width sets scale, so the aspect ratio is kept: a width fraction of 0.25 in a 1080 parent with
   * native width 200 gives scale 1.35.
   */
  fun applyCookie(cookie: GifCookie) {
    val targetRect = RectF(cookie.rect)
    targetRect.left *= parentWidth
    targetRect.top *= parentHeight
    targetRect.right *= parentWidth
    targetRect.bottom *= parentHeight

    val resizedRect = RectF(initialRect)
    scale = targetRect.width() / initialRect.width()

    matrix.reset()
    matrix.preScale(scale, scale, initialRect.centerX(), initialRect.centerY())
    matrix.mapRect(resizedRect)

    // Both branches put the scaled top-left at the target's top-left, because resizedRect.left
    // equals initialRect.centerX() - resizedRect.width() / 2; only withLastOffset also notifies
    // observers at the end.
    if (cookie.withLastOffset) {
      offsetDx = targetRect.left - initialRect.centerX() + resizedRect.width() / 2
      offsetDy = targetRect.top - initialRect.centerY() + resizedRect.height() / 2
    } else {
      offsetDx = targetRect.left - resizedRect.left
      offsetDy = targetRect.top - resizedRect.top
    }

    rotation = cookie.angle
    durationScale = cookie.durationMultiplier
    updateMatrix()
    updateHandleRects()
    if (cookie.withLastOffset) {
      invalidate()
    }
  }

  fun clearObservers() {
    deleteObservers()
  }

  /**
   * Draws nothing until a movie is decoded. Decorations and the movie share one save/restore with
   * the canvas rotated about the center of bounds, so they turn together. The full border appears
   * only for a primary selection with showFrame on and the shift menu closed; corner circles
   * appear only when both selected flags are set and the menu is closed.
   */
  fun draw(canvas: Canvas, isSelected: Boolean, isSecondarySelected: Boolean, selectForAttach: Boolean = false) {
    if (movie != null) {
      if (animationEnabled) {
        playAnimation()
      }
      canvas.save()
      canvas.rotate(rotation, bounds.centerX(), bounds.centerY())
      if (isSelected || isSecondarySelected) {
        SelectionHandlesDrawer.drawFrame(canvas, bounds, isShiftMenuOpened(), isSecondarySelected)
        if (isSecondarySelected || !showFrame || isShiftMenuOpened()) {
          if (isSelected && isSecondarySelected && !isShiftMenuOpened()) {
            SelectionHandlesDrawer.drawCornerCircles(canvas, bounds)
          }
        } else {
          SelectionHandlesDrawer.drawBorder(canvas, bounds)
        }
      } else if (selectForAttach) {
        SelectionHandlesDrawer.drawDashedBorder(canvas, bounds)
      }
      drawMovie(canvas)
      canvas.restore()
      // Requesting another redraw after each draw keeps frames coming while the layer is selected,
      // playing or highlighted for attaching.
      if (isSelected || autoPlay || selectForAttach) {
        invalidate()
      }
    }
  }

  override fun invalidate() {
    setChanged()
    notifyObservers()
  }

  /**
   * Stores bounds as fractions of the parent, so left 540 in a 1080 parent becomes 0.5. Rotation
   * is kept separately, and each call creates a fresh random id. A zero parent size gives infinite
   * or NaN fractions rather than an exception.
   */
  fun toCookie(withLastOffset: Boolean = false): GifCookie {
    val rect = RectF(bounds)
    rect.left /= parentWidth
    rect.top /= parentHeight
    rect.right /= parentWidth
    rect.bottom /= parentHeight

    val id = UUID.randomUUID()
    return GifCookie(filePath, fileUri, rect, rotation, duration, durationScale, id, withLastOffset = withLastOffset)
  }

  override fun onLayerRelease() {
    ShiftMenuHelper.hideShiftMenu(this)
  }

  /**
   * Called by rotationGestureDetector; subtracting the detector's rotation from the current angle
   * adds up the turn across events.
   */
  override fun onRotate(rotationDetector: RotationGestureDetector): Boolean {
    rotation -= rotationDetector.rotation
    updateMatrix()
    updateHandleRects()
    return true
  }

  fun isShiftMenuOpened() = shiftMenuOpened

  override fun setShiftMenuOpened(shiftMenuOpened: Boolean) {
    this.shiftMenuOpened = shiftMenuOpened
  }

  /**
   * Refreshes the geometry first so the test uses the current placement. Handles reach outside
   * bounds, so a touch just past a corner still counts.
   */
  fun containsTouch(event: MotionEvent): Boolean {
    updateMatrix()
    updateHandleRects()
    val x = event.x
    val y = event.y
    return topLeftHandle.contains(x, y)
        || topRightHandle.contains(x, y)
        || bottomLeftHandle.contains(x, y)
        || bottomRightHandle.contains(x, y)
        || bounds.contains(x, y)
  }

  /**
   * Uses the pointer of the current action and the handle rects from the last refresh, without
   * recomputing them.
   */
  fun hitsHandle(event: MotionEvent): Boolean {
    val index = event.actionIndex
    val x = event.getX(index)
    val y = event.getY(index)
    return hitsRotateHandle(x, y) || hitsScaleHandle(x, y)
  }

  /**
   * Each event goes to rotationGestureDetector first, which may change rotation through onRotate.
   * The method returns true on every path, so the rest of the gesture keeps arriving.
   */
  fun onTouchEvent(event: MotionEvent): Boolean {
    rotationGestureDetector.onTouchEvent(event)
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        startPt1 = event.actionIndex
        touchX = event.getX(startPt1)
        touchY = event.getY(startPt1)

        updateMatrix()
        updateHandleRects()

        // Scale handles are tested before rotate handles, so an overlapping touch scales. A touch
        // on the body only records the anchor, and later moves drag the layer.
        when {
          hitsScaleHandle(touchX, touchY) -> {
            shouldScale = true
            globalScale = scale
            anchorX = touchX
            anchorY = touchY
          }
          hitsRotateHandle(touchX, touchY) -> {
            shouldRotate = true
            startAngle = rotation
            anchorX = touchX
            anchorY = touchY
          }
          bounds.contains(touchX, touchY) -> {
            anchorX = touchX
            anchorY = touchY
          }
        }
      }

      MotionEvent.ACTION_MOVE -> {
        GridPainter.showGrid()
        moved = true
        // Branch priority: an active pinch first, then a scale handle, then a rotate handle, then
        // a plain drag.
        when {
          // The pinch compares the current distance between both pointers with their distance when
          // the second finger went down.
          touched && event.pointerCount == 2 -> {
            val scale1 = sqrt(
              (touchX - startPoint2X).toDouble().pow(2.0) + (touchY - startPoint2Y).toDouble().pow(2.0)
            ).toFloat()
            val scale2 = sqrt(
              (event.getX(startPt1) - event.getX(startPt2)).toDouble().pow(2.0) +
                  (event.getY(startPt1) - event.getY(startPt2)).toDouble().pow(2.0)
            ).toFloat()
            scale = calculatePinchScale(scale2, scale1, globalScale)
          }

          // Handle scaling compares the finger's distance from the layer center now with its
          // distance at touch down: 100 px growing to 400 px gives sqrt(4) times globalScale, so
          // 2.0 from a scale of 1.
          shouldScale -> {
            moved = false
            val scale1 = sqrt(
              (touchX - bounds.centerX()).toDouble().pow(2.0) + (touchY - bounds.centerY()).toDouble().pow(2.0)
            ).toFloat()
            val scale2 = sqrt(
              (event.x - bounds.centerX()).toDouble().pow(2.0) + (event.y - bounds.centerY()).toDouble().pow(2.0)
            ).toFloat()
            scale = calculatePinchScale(scale2, scale1, globalScale)
          }

          // Rotation is the angle swept around the center from the anchor to the finger, applied
          // relative to the angle at touch down.
          shouldRotate -> {
            moved = false
            val angle1 = rotationGestureDetector.angleBetween(
              bounds.centerX(), bounds.centerY(), anchorX, anchorY,
              bounds.centerX(), bounds.centerY(), event.x, event.y
            )
            rotation = -(angle1 - startAngle)
          }

          // Drag shifts the offsets by the step since the last event and stores the new position,
          // so no step is applied twice.
          !touched -> {
            offsetDx -= touchX - event.x
            offsetDy -= touchY - event.y
            touchX = event.x
            touchY = event.y
          }
        }
        updateMatrix()
        updateHandleRects()
      }

      // Lifting the last finger ends every mode, so the next gesture starts clean from
      // ACTION_DOWN.
      MotionEvent.ACTION_UP -> {
        GridPainter.hideGrid()
        touched = false
        shouldScale = false
        shouldRotate = false
        gestureActive = false
        moved = false
      }

      MotionEvent.ACTION_POINTER_DOWN -> {
        // pointerCount already includes the new finger, so this runs only when the second finger
        // lands; it sets the baseline scale for the pinch.
        if (event.pointerCount == 2) {
          startPt2 = event.actionIndex
          startPoint2X = event.getX(startPt2)
          startPoint2Y = event.getY(startPt2)
          touched = true
          globalScale = scale
        }
      }

      MotionEvent.ACTION_POINTER_UP -> {
        // pointerCount still counts the lifting finger, so this handles the step from two fingers
        // to one. The drag position moves to the remaining finger so the layer does not jump, and
        // the first index falls back to 0 when it is out of range.
        if (event.pointerCount == 2) {
          touched = false
          if (event.actionIndex == startPt2) {
            val newIndex = if (startPt1 > -1 && startPt1 < event.pointerCount) startPt1 else 0
            touchX = event.getX(newIndex)
            touchY = event.getY(newIndex)
          } else {
            startPt1 = startPt2
            touchX = event.getX(startPt2)
            touchY = event.getY(startPt2)
          }
        }
      }
    }
    return true
  }

  companion object {
    /**
     * Takes the square root of the length ratio to damp the gesture, then clamps to 0.1..2.5: 400
     * against 100 with last scale 1 gives 2.0, while 900 against 100 gives 3.0, clamped to 2.5. A
     * zero initLength with a nonzero curLength gives infinity, which clamps to 2.5 when
     * lastCookieScale is positive.
     */
    fun calculatePinchScale(curLength: Float, initLength: Float, lastCookieScale: Float): Float {
      var result = sqrt(curLength / initLength) * lastCookieScale
      if (result <= 0.1f) result = 0.1f
      if (result >= 2.5f) result = 2.5f
      return result
    }
  }
}
