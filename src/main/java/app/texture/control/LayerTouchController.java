/*
 * Turns touch events into move, rotate, scale and pinch changes on the layer cookie (svgLayer) of
 * one loaded CookieTemplate, and draws that layer with its optional shadow bitmap and handle.
 * processTouchEvent feeds onTouchEvent. onTouchDown picks a mode from hit boxes around the rotated
 * layer polygon, onTouchMove routes each move to pinchLayer, dragLayer, scaleWithHandle or
 * moveLayer, and onTouchUp copies svgLayer's offsets into svgOverlay, the baseline the next
 * gesture starts from. syncLayerState rebuilds the shared layerRect, polygon and hit boxes before
 * they are read. Each change ends in invalidate, which notifies observers; call setViewRect, then
 * load a template, before handling touches.
 */
package app.texture.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;

import com.ixlevia.photostudio.data.TransformedPolygon;
import com.ixlevia.photostudio.data.cookies.CookieTemplate;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.utils.BitmapUtils;
import com.ixlevia.photostudio.utils.SelectionHandlesDrawer;
import com.ixlevia.photostudio.visual.components.GridPainter;
import com.ixlevia.photostudio.visual.components.TouchHandle;
import com.ixlevia.posters.ui.layer.LayerCallbacks;
import com.ixlevia.posters.ui.layer.ShiftMenuHelper;
import com.ixlevia.posters.utils.AlignType;
import com.ixlevia.posters.utils.shift.ShiftOffset;
import com.larvalabs.svgandroid.SVGParseException;

import java.util.Observable;
import java.util.UUID;

public class LayerTouchController extends Observable implements LayerCallbacks {
    private boolean shiftMenuOpened;
    /**
     * Finger spacing recorded on the first pinch move after a second finger lands; later pinch
     * moves scale by the ratio of the current spacing to it, and 0 skips scaling.
     */
    private float pointerDistance = 0.0f;
    /**
     * Distances from the scale pivot recorded on the first handle-scaling move, the previous field
     * for the X axis and this one for Y; a value of 0 skips that axis.
     */
    private float scaleStartDistance = 0.0f;
    private float scaleStartDistanceY = 0.0f;
    /**
     * Centre of the mirror box opposite the touched one, set by selectHandle; single-axis scaling
     * measures from this point, and centerOn keeps the box containing it in place.
     */
    private float pivotX = 0.0f;
    private float pivotY = 0.0f;
    /**
     * Pointer ids of the first and second finger, -1 when absent; onTouchMove pinches only while
     * both are set.
     */
    private int primaryPointer = -1;
    private int secondaryPointer = -1;
    /**
     * View-local point where the current single-finger gesture started; -1 on both marks no such
     * gesture, which stops drag, scale and move once a second finger lands or the finger lifts.
     */
    private float startX;
    private float startY;
    /**
     * Set by beginMove when the touch lands in topBox or bottomBox (only bottomBox under
     * lockAspect); while set, moves go to dragLayer, which rotates the layer.
     */
    private boolean invalidated;
    private RectF topLeftBox;
    private RectF topBox;
    private RectF bottomBox;
    private RectF rightBox;
    /**
     * Four handle boxes filled by TransformUtils.computeMirrorBoxes while mirrorEnabled; A and B
     * drive X scaling, C and D drive Y scaling, and each box is the pivot for its partner.
     */
    private RectF mirrorBoxA;
    private RectF mirrorBoxB;
    private RectF mirrorBoxC;
    private RectF mirrorBoxD;
    private boolean mirrorEnabled;
    /**
     * Layer rectangle grown by a padding and rotated by the layer angle; hitTestLayer tests
     * against it, and its corner points place the four outer hit boxes.
     */
    private TransformedPolygon polygon;
    private int handleSize;
    private Point canvasSize;
    private Point centerPoint;
    private boolean scalingX;
    private boolean scalingY;
    /**
     * layerRect is the unrotated on-canvas rectangle from TransformUtils.computeLayerRect;
     * layerBounds is that rectangle grown by computeRotation's padding on every side.
     */
    private RectF layerRect;
    private RectF layerBounds;
    private boolean lockGestures;
    /**
     * Reference point for the next angle computation: the layer centre in dragLayer and
     * scaleWithHandle, the second finger in pinchLayer, and the touch-down point at gesture start.
     */
    private float anchorX;
    private float anchorY;
    private boolean lockAspect;
    private boolean tappedFlag;
    private boolean handlerMode;
    private TouchHandle transformHandles;
    private Matrix tmpMatrix;
    private boolean longPress;
    private boolean scalingStarted;
    /**
     * Set on touch-down and when a second finger lands; the next move only records baselines
     * (start distances, saved scales, last point) instead of applying a change, so no change is
     * computed from references of an earlier gesture.
     */
    private boolean pendingReset;
    /**
     * Gate for onTouchEvent; onTouchUp clears it, so setTouchActive(true) must be called again
     * before the next gesture is handled.
     */
    private boolean touchActive;
    private boolean rotatingFlag;
    private TextureLayerController layerHandler;
    /**
     * Previous touch point in view-local coordinates, paired with anchorX/anchorY when the next
     * rotation angle is computed.
     */
    private float lastX;
    private float lastY;
    private Bitmap previewBitmap;
    private UUID layerId = UUID.randomUUID();
    private boolean fitOnLoad = true;
    private boolean fitInside = true;
    /**
     * Pixel offset between event coordinates and the layer's drawing position; touch code adds it
     * to events and drawing subtracts it, while moveLayer and applyShift fold it into the layer
     * offsets and reset it to 0.
     */
    private int translateX;
    private int translateY;
    /**
     * Overlay offsets saved by applyShift when asked to reset its start; restoreSavedPosition puts
     * them back and commit discards them.
     */
    private float savedX;
    private float savedY;
    private boolean hidden = false;
    private boolean handlesEnabled = false;
    private boolean flipped = false;
    private CookieTemplate layerData = new CookieTemplate(0, "", "");
    public boolean gridEnabled = true;
    private boolean touchEnabled = true;
    private int contentWidth;
    private int contentHeight;
    private int viewWidth;
    private int viewHeight;
    private final Rect visibleRect = new Rect();
    /**
     * Top-left of the rectangle passed to setViewRect; event coordinates minus this origin give
     * the view-local coordinates every hit box uses.
     */
    private int originX;
    private int originY;

    public LayerTouchController(Context ctx) {
        initViews(ctx);
    }

    /**
     * Coordinates are made view-local first because the four boxes around the polygon corners are
     * stored in view-local space.
     */
    private boolean isOverTransformBox(MotionEvent event) {
        float x = event.getX() - originX;
        float y = event.getY() - originY;
        return topLeftBox.contains(x, y) || topBox.contains(x, y) || bottomBox.contains(x, y) || rightBox.contains(x, y);
    }

    /**
     * Returns false while mirroring is off, since the mirror boxes are then not recomputed and may
     * hold old rectangles.
     */
    private boolean isOverMirrorBox(MotionEvent event) {
        if (!mirrorEnabled) {
            return false;
        }
        float x = event.getX() - originX;
        float y = event.getY() - originY;
        return mirrorBoxA.contains(x, y) || mirrorBoxB.contains(x, y) || mirrorBoxC.contains(x, y) || mirrorBoxD.contains(x, y);
    }

    // Builds the renderer flags for the current selection and interaction state
    private int computeFlags(boolean hasBitmap, boolean assetNeeded, boolean activeMode, boolean isScaling) {
        // Worked values: with no bitmap, no active mode and no scaling the result is 16 and every
        // later bit is skipped, even with the shift menu open; scaling gives 144; active mode with
        // a bitmap and a closed shift menu gives 17 | 0x200 | 0x100 = 785 before the remaining
        // checks.
        int result = 16;
        if (!hasBitmap && !activeMode && !isScaling) {
            return 16;
        }
        // Scaling takes precedence; otherwise 17 is chosen in active mode, or when the layer is
        // neither long-pressed nor hidden, and 16 stays for a long-pressed or hidden layer outside
        // active mode.
        if (isScaling) {
            result = 144;
        } else if (activeMode || (!longPress && !hidden)) {
            result = 17;
        }

        if (activeMode) {
            if (hasBitmap && !shiftMenuOpened) {
                result |= 0x200;
            }
            result |= 0x100;
        }

        if (assetNeeded && previewBitmap == null) {
            result |= 8;
        }

        // Values 2 and 4 are added only outside active mode with touch enabled and the shift menu
        // closed; 2 also needs mirroring on.
        if (!activeMode && mirrorEnabled && touchEnabled && !shiftMenuOpened) {
            result |= 2;
        }

        if (!activeMode && touchEnabled && !shiftMenuOpened) {
            result |= 4;
        }

        if (lockAspect && !shiftMenuOpened) {
            result |= 0x400;
        }

        // An open shift menu suppresses 0x200, 2, 4 and 0x400 above and adds 0x800 instead.
        if (shiftMenuOpened) {
            return result | 0x800;
        }

        return result;
    }

    /**
     * Marks the gesture as a rotation drag so onTouchMove sends later moves to dragLayer, then
     * notifies observers.
     */
    private void beginMove() {
        invalidated = true;
        invalidate();
    }

    /**
     * Computes an angle from the previous point and reference and the current point and layer
     * centre, then rotates svgLayer and the handle by it; the layer rectangle is recomputed first
     * so the centre reflects the current scale and offset.
     */
    private void dragLayer(MotionEvent event) {
        int idx = event.findPointerIndex(primaryPointer);
        if (idx == -1) {
            return;
        }
        longPress = false;
        TransformUtils.computeLayerRect(layerData, canvasSize.x, canvasSize.y, layerRect);
        float newX = event.getX(idx) - originX;
        float newY = event.getY(idx) - originY;
        float cx = layerRect.centerX();
        float cy = layerRect.centerY();
        // On the first move lastX/lastY still hold the previous gesture's last point, so no angle
        // is applied; only the references are recorded.
        if (pendingReset) {
            pendingReset = false;
        } else {
            float angle = TransformUtils.computeAngle(lastX, lastY, anchorX, anchorY, newX, newY, cx, cy);
            layerData.svgLayer.rotate(angle);
            transformHandles.rotateBy(angle, originX, originY, layerRect);
        }
        lastX = newX;
        lastY = newY;
        // The current centre becomes the reference, so each following angle is measured around
        // where the layer is now.
        anchorX = cx;
        anchorY = cy;
        invalidate();
    }

    /**
     * Flagging both axes makes scaleWithHandle scale uniformly about the layer centre instead of
     * from a pivot box.
     */
    private void beginScale() {
        scalingStarted = true;
        scalingX = true;
        scalingY = true;
        invalidate();
    }

    /**
     * Rebuilds layerRect, layerBounds, the rotated polygon and every hit box from the current
     * cookie values; hit tests and handle placement read these fields, so call it after any change
     * to offset, scale or angle and before they are read.
     */
    private void syncLayerState() {
        TransformUtils.computeLayerRect(layerData, canvasSize.x, canvasSize.y, layerRect);
        updateLayerBounds();
        polygon.setRect(layerBounds);
        polygon.setPivot(layerBounds.centerX(), layerBounds.centerY());
        polygon.rotate(layerData.svgLayer.getAngle());
        updateHandleRects(polygon);
    }

    /**
     * Scales svgLayer by the finger's distance to a pivot relative to the distance on the first
     * move, applied to the scales svgOverlay saved then. Corner drags scale both axes about the
     * centre; mirror-box drags scale one axis about the opposite box and then shift the layer so
     * that box stays put.
     */
    private void scaleWithHandle(MotionEvent event) {
        int idx = event.findPointerIndex(primaryPointer);
        if (idx == -1) {
            return;
        }
        longPress = false;
        TransformUtils.computeLayerRect(layerData, canvasSize.x, canvasSize.y, layerRect);
        float nx = event.getX(idx) - originX;
        float ny = event.getY(idx) - originY;

        // Example: with both axes the pivot is the layer centre; after selectHandle on mirrorBoxA
        // only X scales and the pivot is mirrorBoxB's centre.
        float px = (scalingX && scalingY) ? layerRect.centerX() : pivotX;
        float py = (scalingX && scalingY) ? layerRect.centerY() : pivotY;

        // A single-axis handle must not cross the layer center
        if (!scalingX || !scalingY) {
            // Example: pivot at x 300 with the centre at 200; a finger at x 250 is clamped to 200,
            // so the distance to the pivot cannot drop below the pivot-to-centre span.
            if (pivotX > layerRect.centerX()) {
                if (nx > layerRect.centerX()) {
                    nx = layerRect.centerX();
                }
            }
            if (pivotX < layerRect.centerX()) {
                if (nx < layerRect.centerX()) {
                    nx = layerRect.centerX();
                }
            }
            if (pivotY > layerRect.centerY()) {
                if (ny > layerRect.centerY()) {
                    ny = layerRect.centerY();
                }
            }
            if (pivotY < layerRect.centerY()) {
                if (ny < layerRect.centerY()) {
                    ny = layerRect.centerY();
                }
            }
        }

        float dx = nx - px;
        float dy = ny - py;
        float distance = (float) Math.sqrt(dx * dx + dy * dy);

        // First move: record the starting distance for both axes and copy the live scales into
        // svgOverlay, which every later move scales from, so repeated moves do not compound.
        if (pendingReset) {
            pendingReset = false;
            scaleStartDistance = distance;
            scaleStartDistanceY = distance;
            layerData.svgOverlay.setScaleX(layerData.svgLayer.getScaleX());
            layerData.svgOverlay.setScaleY(layerData.svgLayer.getScaleY());
        } else {
            // For a single-axis drag both the current and the starting distance are halved before
            // computeScale receives them together with svgOverlay's saved scale and fitInside.
            if (scaleStartDistance != 0.0f && scalingX) {
                float scaleX = TransformUtils.computeScale(distance / (scalingY ? 1 : 2), scaleStartDistance / (scalingY ? 1 : 2), layerData.svgOverlay.getScaleX(), fitInside);
                layerData.svgLayer.setScaleX(scaleX);
                // After X changes, centerOn shifts the layer so the pivot box (B when A was
                // dragged, A when B was dragged) keeps its centre.
                if (mirrorBoxB.contains(pivotX, pivotY)) {
                    centerOn(mirrorBoxB);
                } else if (mirrorBoxA.contains(pivotX, pivotY)) {
                    centerOn(mirrorBoxA);
                }
            }
            if (scaleStartDistanceY != 0.0f) {
                if (scalingY) {
                    float scaleY = TransformUtils.computeScale(distance / (scalingX ? 1 : 2), scaleStartDistanceY / (scalingX ? 1 : 2), layerData.svgOverlay.getScaleY(), fitInside);
                    layerData.svgLayer.setScaleY(scaleY);
                    if (mirrorBoxC.contains(pivotX, pivotY)) {
                        centerOn(mirrorBoxC);
                    } else if (mirrorBoxD.contains(pivotX, pivotY)) {
                        centerOn(mirrorBoxD);
                    }
                }
            }
        }

        // The handle is re-placed from the stored shadow ratios because the layer rectangle it is
        // relative to changed; the reference updates keep the next move's inputs current.
        updateMatrix();
        lastX = nx;
        lastY = ny;
        anchorX = layerRect.centerX();
        anchorY = layerRect.centerY();
        updateHandler();
        invalidate();
    }

    /**
     * Two-finger gesture: rotates svgLayer by an angle computed from the previous and current
     * positions of both fingers, and scales both axes by the current spacing over the spacing on
     * the first move, applied to the scales svgOverlay saved then.
     */
    private void pinchLayer(MotionEvent event) {
        int aIdx = event.findPointerIndex(primaryPointer);
        int bIdx = event.findPointerIndex(secondaryPointer);
        if (aIdx == -1 || bIdx == -1) {
            return;
        }

        float x1 = event.getX(aIdx) - originX;
        float y1 = event.getY(aIdx) - originY;
        float x2 = event.getX(bIdx) - originX;
        float y2 = event.getY(bIdx) - originY;

        float dx = x1 - x2;
        float dy = y1 - y2;
        float distance = (float) Math.sqrt(dx * dx + dy * dy);

        // Example: fingers 200 px apart on the first move set pointerDistance to 200; at 300 px
        // later, computeScale receives 300 and 200 with the saved scale.
        if (pendingReset) {
            pendingReset = false;
            pointerDistance = distance;
            layerData.svgOverlay.setScaleX(layerData.svgLayer.getScaleX());
            layerData.svgOverlay.setScaleY(layerData.svgLayer.getScaleY());
        } else {
            float angle = TransformUtils.computeAngle(lastX, lastY, anchorX, anchorY, x1, y1, x2, y2);
            layerData.svgLayer.rotate(angle);
            transformHandles.rotateBy(angle, originX, originY, layerRect);
            if (pointerDistance != 0.0f) {
                float scaleX = TransformUtils.computeScale(distance, pointerDistance, layerData.svgOverlay.getScaleX(), fitInside);
                float scaleY = TransformUtils.computeScale(distance, pointerDistance, layerData.svgOverlay.getScaleY(), fitInside);
                layerData.svgLayer.setScaleX(scaleX);
                layerData.svgLayer.setScaleY(scaleY);
            }
            invalidate();
            TransformUtils.computeLayerRect(layerData, canvasSize.x, canvasSize.y, layerRect);
            TransformUtils.applyLayerBounds(layerData.svgLayer, layerRect);
        }

        updateMatrix();
        // The first finger becomes lastX/lastY and the second anchorX/anchorY, the pair the next
        // angle is measured from.
        lastX = x1;
        lastY = y1;
        anchorX = x2;
        anchorY = y2;
        updateHandler();
        invalidate();
    }

    /**
     * Runs on ACTION_POINTER_DOWN: stores the new finger's id and arms pendingReset so the first
     * pinch move records the spacing. Setting startX/startY to -1 ends single-finger drag, scale
     * and move, which do not resume if a finger lifts before all are up.
     */
    private void startSingleTouch(MotionEvent event) {
        lastX = event.getX() - originX;
        lastY = event.getY() - originY;
        secondaryPointer = event.getPointerId(event.getActionIndex());
        pendingReset = true;
        startX = -1.0f;
        startY = -1.0f;
    }

    /**
     * Writes the on-canvas bounds back after scaling: to the texture controller when a texture id
     * above 0 is set, otherwise as the preview picture width and height. Nothing happens without
     * layer data or a picture.
     */
    private void updateLayerSize() {
        if (hasLayerData() && layerData.picture != null) {
            RectF bounds = TransformUtils.calculateBounds(layerData.svgLayer, canvasSize.x, canvasSize.y, layerData.marginRight, layerData.marginBottom);
            if (layerHandler != null && layerData.svgLayer.getTextureId() > 0) {
                layerHandler.setViewBounds(bounds, canvasSize.x, canvasSize.y);
                return;
            }
            layerData.svgLayer.setPreviewPictRectWidth(bounds.width());
            layerData.svgLayer.setPreviewPictRectHeight(bounds.height());
        }
    }

    /**
     * Runs on ACTION_POINTER_UP; clearing the second id ends pinching, and because startX stays -1
     * the remaining finger moves nothing until the gesture ends.
     */
    private void endPointer() {
        secondaryPointer = -1;
        longPress = false;
        invalidate();
    }

    /**
     * Only a texture id above 0 with a controller present triggers the refresh; other layers are
     * left alone.
     */
    private void updateHandler() {
        if (hasLayerData() && layerData.picture != null && layerHandler != null && layerData.svgLayer.getTextureId() > 0) {
            layerHandler.refreshLayer();
        }
    }

    /**
     * Maps the touched mirror box to its axis: A or B scales X, C or D scales Y; scalingStarted
     * routes later moves to scaleWithHandle.
     */
    private void selectHandle(float x, float y) {
        scalingX = mirrorBoxA.contains(x, y) || mirrorBoxB.contains(x, y);
        scalingY = mirrorBoxC.contains(x, y) || mirrorBoxD.contains(x, y);
        scalingStarted = true;
        // The pivot is the handle opposite to the touched one
        if (mirrorBoxA.contains(x, y)) {
            pivotX = mirrorBoxB.centerX();
            pivotY = mirrorBoxB.centerY();
        }
        if (mirrorBoxB.contains(x, y)) {
            pivotX = mirrorBoxA.centerX();
            pivotY = mirrorBoxA.centerY();
        }
        if (mirrorBoxC.contains(x, y)) {
            pivotX = mirrorBoxD.centerX();
            pivotY = mirrorBoxD.centerY();
        }
        if (mirrorBoxD.contains(x, y)) {
            pivotX = mirrorBoxC.centerX();
            pivotY = mirrorBoxC.centerY();
        }
        invalidate();
    }

    /**
     * Translates the layer by the finger's travel since touch-down, in canvas fractions added to
     * the offsets svgOverlay held when the gesture began. Example: canvas 1000 px wide, overlay
     * left 0.2, finger 100 px right of startX gives a left offset of 0.3. The handle moves by the
     * same pixels.
     */
    private void moveLayer(MotionEvent event) {
        int idx = event.findPointerIndex(primaryPointer);
        if (idx == -1) {
            return;
        }
        // A pending translation is folded into the baseline: removed from the event, subtracted
        // from the overlay offsets and from startX/startY, then cleared, so later moves measure
        // from a baseline without it.
        if (translateY != 0 || translateX != 0) {
            event.offsetLocation(-translateX, -translateY);
            layerData.svgOverlay.setLeftOffset(layerData.svgOverlay.getLeftOffset() - (float) translateX / canvasSize.x);
            layerData.svgOverlay.setTopOffset(layerData.svgOverlay.getTopOffset() - (float) translateY / canvasSize.y);
            startX -= (float) translateX;
            startY -= (float) translateY;
            translateY = 0;
            translateX = 0;
        }
        float x = event.getX(idx) - originX;
        float y = event.getY(idx) - originY;
        float cx = ((x - startX) / canvasSize.x) + layerData.svgOverlay.getLeftOffset();
        float cy = ((y - startY) / canvasSize.y) + layerData.svgOverlay.getTopOffset();
        transformHandles.offsetPosition(x - startX, y - startY);
        transformHandles.offsetRotatePoint(x - startX, y - startY);
        layerData.svgLayer.setLeftOffset(cx);
        layerData.svgLayer.setTopOffset(cy);
        // With an active handle, the shadow ratios are recomputed from its moved position so the
        // stored offset matches where the handle is drawn.
        if (transformHandles.isActive()) {
            moveToPoint(transformHandles.getPosition());
        }
        invalidate();
    }

    /**
     * Starts a gesture: records the touch point and first pointer id, arms pendingReset, rebuilds
     * the hit boxes and saves the handle positions. The first matching region sets the mode:
     * corner area for uniform scale, top or bottom box for rotation drag, mirror box for
     * single-axis scale, top-left box under lockAspect as tap area; elsewhere moves translate the
     * layer.
     */
    private boolean onTouchDown(MotionEvent event) {
        anchorX = event.getX() - originX;
        anchorY = event.getY() - originY;
        primaryPointer = event.getPointerId(0);
        secondaryPointer = -1;
        pendingReset = true;
        syncLayerState();
        transformHandles.savePosition();
        transformHandles.saveRotatePoint();
        // Order matters: without lockAspect topLeftBox belongs to the corner area, and
        // isInRotateArea only answers under lockAspect.
        if (isInCornerArea(anchorX, anchorY)) {
            beginScale();
        } else if (isInScaleArea(anchorX, anchorY)) {
            beginMove();
        } else if (isOverMirrorBox(event)) {
            selectHandle(anchorX, anchorY);
        } else if (isInRotateArea(anchorX, anchorY)) {
            rotatingFlag = true;
        } else {
            scalingStarted = false;
        }
        startX = anchorX;
        startY = anchorY;
        if (gridEnabled) {
            GridPainter.showGrid();
        }
        invalidate();
        // Reports whether the touch hit the layer polygon or one of the boxes; the mode fields
        // above are set regardless of the answer.
        return hitTestLayer(event) || hitTestAll(event);
    }

    private boolean onTouchEvent(MotionEvent event) {
        if (!touchActive) {
            return false;
        }
        // Handler mode hands every event to the texture controller and skips the gesture code
        // entirely.
        if (handlerMode) {
            return layerHandler.handleTouch(this, event);
        }
        // An active handle gets the first chance, so a touch on it never starts a layer gesture.
        if (handleEvent(event)) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return onTouchDown(event);
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                onTouchUp(event);
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                startSingleTouch(event);
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                endPointer();
                return true;
            default:
                return true;
        }
    }

    /**
     * While the tap area is held nothing moves. Otherwise two fingers without handle scaling
     * pinch, and a single-finger gesture goes to rotation drag, handle scaling or plain move, in
     * that priority.
     */
    private void onTouchMove(MotionEvent event) {
        if (rotatingFlag) {
            return;
        }
        // longPress turns true once the gesture outlasts the tap timeout or the batched history
        // spans at least 2 px; computeFlags reads it when choosing the base value.
        longPress = (event.getEventTime() - event.getDownTime() > ViewConfiguration.getTapTimeout()) || isFlingMove(event);
        // With gridEnabled the grid was already shown at touch-down; otherwise it appears only
        // once the gesture counts as a long press.
        if (!gridEnabled && longPress) {
            GridPainter.showGrid();
        }
        if (primaryPointer != -1 && secondaryPointer != -1 && !scalingStarted) {
            pinchLayer(event);
        } else if (startX != -1.0f && startY != -1.0f) {
            if (invalidated) {
                dragLayer(event);
            } else if (scalingStarted) {
                scaleWithHandle(event);
            } else {
                moveLayer(event);
            }
        }
    }

    /**
     * Ends the gesture: clears pointer and mode state, copies svgLayer's offsets into svgOverlay
     * so the next gesture starts from the current position, and writes sizes back only after
     * scaling. A release still inside the tap area sets tappedFlag so the following notification
     * carries TRUE. Clearing touchActive keeps touch handling off until setTouchActive(true).
     */
    private void onTouchUp(MotionEvent event) {
        primaryPointer = -1;
        startX = -1.0f;
        startY = -1.0f;
        float x = layerData.svgLayer.getLeftOffset();
        float y = layerData.svgLayer.getTopOffset();
        layerData.svgOverlay.setLeftOffset(x);
        layerData.svgOverlay.setTopOffset(y);
        if (scalingStarted) {
            updateLayerSize();
        }
        touchActive = false;
        scalingStarted = false;
        invalidated = false;
        longPress = false;
        scalingX = false;
        scalingY = false;
        if (rotatingFlag) {
            rotatingFlag = false;
            float mx = event.getX() - originX;
            float my = event.getY() - originY;
            if (isInRotateArea(mx, my)) {
                tappedFlag = true;
            }
        }
        GridPainter.hideGrid();
        invalidate();
    }

    /**
     * handleSize is taken from the handle bitmap's width and sizes every hit box in
     * updateHandleRects.
     */
    private void initViews(Context context) {
        polygon = new TransformedPolygon();
        topLeftBox = new RectF();
        topBox = new RectF();
        bottomBox = new RectF();
        rightBox = new RectF();
        mirrorBoxA = new RectF();
        mirrorBoxB = new RectF();
        mirrorBoxC = new RectF();
        mirrorBoxD = new RectF();
        layerRect = new RectF();
        layerBounds = new RectF();
        canvasSize = new Point();
        centerPoint = new Point();
        tmpMatrix = new Matrix();
        Bitmap base = BitmapUtils.getHandleBitmap();
        handleSize = base.getWidth();
        transformHandles = new TouchHandle();
    }

    /**
     * With allowScale and a bitmap larger than the view in either dimension, overwrites both
     * margins from the view's aspect. Example: a 1080 by 1920 view gives marginRight 0.5 and
     * marginBottom 0.5 × 1080 / 1920 = 0.28125.
     */
    private void fitBitmapToView(Bitmap bmp, CookieTemplate obj, boolean allowScale) {
        if (allowScale &&
                (bmp.getWidth() > viewWidth || bmp.getHeight() > viewHeight)) {
            int w = viewWidth;
            int h = viewHeight;
            if (w < h) {
                obj.marginRight = 0.5f;
                obj.marginBottom = 0.5f * w / h;
            } else {
                obj.marginBottom = 0.5f;
                obj.marginRight = 0.5f * h / w;
            }
        }
    }

    /**
     * Takes the canvas size from the view size and moves the visible rectangle to the view origin;
     * with either view dimension 0 nothing changes and canvasSize keeps earlier values.
     */
    private void updateVisibleRect() {
        if (viewWidth != 0 && viewHeight != 0) {
            canvasSize.x = viewWidth;
            canvasSize.y = viewHeight;
            visibleRect.set(0, 0, viewWidth, viewHeight);
            visibleRect.offset(originX, originY);
        }
    }

    /**
     * Places four hit boxes on the polygon corners, read from getPoints as x,y pairs at indices
     * 0–1, 2–3, 4–5 and 6–7. Each box reaches two handle sizes outward and half a handle inward.
     * Example: handleSize 40 and a first corner at (100, 100) give topLeftBox from (20, 20) to
     * (120, 120).
     */
    private void updateHandleRects(TransformedPolygon p) {
        float[] corners = p.getPoints();
        float inset = handleSize / 2.0f;
        topLeftBox.set(corners[0] - handleSize * 2.0f,
                corners[1] - handleSize * 2.0f,
                corners[0] + inset,
                corners[1] + inset);
        topBox.set(corners[2] - inset,
                corners[3] - handleSize * 2.0f,
                corners[2] + handleSize * 2.0f,
                corners[3] + inset);
        bottomBox.set(corners[6] - handleSize * 2.0f,
                corners[7] - inset,
                corners[6] + inset,
                corners[7] + handleSize * 2.0f);
        rightBox.set(corners[4] - inset,
                corners[5] - inset,
                corners[4] + handleSize * 2.0f,
                corners[5] + handleSize * 2.0f);

        // Mirror boxes are rebuilt only while mirroring is on; otherwise they keep their last
        // rectangles.
        if (mirrorEnabled) {
            TransformUtils.computeMirrorBoxes(layerBounds,
                    layerData.svgLayer.getAngle(),
                    tmpMatrix,
                    SelectionHandlesDrawer.barHalfWidth,
                    SelectionHandlesDrawer.barHalfLength,
                    mirrorBoxA,
                    mirrorBoxB,
                    mirrorBoxC,
                    mirrorBoxD);
        }
    }

    // Keeps the given handle in place after the layer was rescaled
    private void centerOn(RectF targetRect) {
        // targetRect is one of the mirror-box fields, which syncLayerState rewrites; its centre is
        // saved first, and the distance it moved after the rescale is subtracted from the layer
        // offsets in canvas fractions. Example: a box centre drifting 30 px right on a 1000 px
        // canvas lowers the left offset by 0.03. The second sync rebuilds the boxes at the
        // corrected position.
        float targetX = targetRect.centerX();
        float targetY = targetRect.centerY();
        syncLayerState();
        layerData.svgLayer.setLeftOffset(layerData.svgLayer.getLeftOffset() - (targetRect.centerX() - targetX) / canvasSize.x);
        layerData.svgLayer.setTopOffset(layerData.svgLayer.getTopOffset() - (targetRect.centerY() - targetY) / canvasSize.y);
        syncLayerState();
    }

    private boolean isInRotateArea(float x, float y) {
        return lockAspect && topLeftBox.contains(x, y);
    }

    /**
     * Under lockAspect topBox no longer starts a rotation drag; only bottomBox does.
     */
    private boolean isInScaleArea(float x, float y) {
        if (!lockAspect) {
            return topBox.contains(x, y) || bottomBox.contains(x, y);
        }
        return bottomBox.contains(x, y);
    }

    /**
     * Under lockAspect topLeftBox leaves the corner area and becomes the tap area checked by
     * isInRotateArea.
     */
    private boolean isInCornerArea(float x, float y) {
        if (!lockAspect) {
            return topLeftBox.contains(x, y) || rightBox.contains(x, y);
        }
        return rightBox.contains(x, y);
    }

    /**
     * Returns the padding CookieRenderer derives from layerRect; updateLayerBounds grows the
     * rectangle by it on every side.
     */
    private float computeRotation() {
        return CookieRenderer.getMinSizePadding(layerRect);
    }

    /**
     * Counts a move as a fling when its batched history has at least two samples whose first and
     * last differ by 2 px or more on either axis.
     */
    private boolean isFlingMove(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_MOVE || event.getHistorySize() < 2) {
            return false;
        }
        int lastIdx = event.getHistorySize() - 1;
        float dx = Math.abs(event.getHistoricalX(0) - event.getHistoricalX(lastIdx));
        float dy = Math.abs(event.getHistoricalY(0) - event.getHistoricalY(lastIdx));
        return dx >= 2 || dy >= 2;
    }

    public float getRotation() {
        if (!hasLayerData()) {
            return 0.0f;
        }
        return layerData.svgLayer.getAngle();
    }

    public void setRotation(float angle) {
        if (!hasLayerData()) {
            return;
        }
        layerData.svgLayer.setAngle(angle);
        invalidate();
    }

    public boolean isHandlerMode() {
        return handlerMode;
    }

    public void setContentSize(int width, int height) {
        contentWidth = width;
        contentHeight = height;
    }

    public int getOriginX() {
        return originX;
    }

    /**
     * Applies the pending translation to the event, tests the view-local point against the freshly
     * rebuilt polygon, then removes the translation so the caller's event coordinates are
     * restored. Handler mode counts every point as a hit; without layer data nothing is.
     */
    public boolean hitTestLayer(MotionEvent event) {
        if (hasLayerData()) {
            event.offsetLocation(translateX, translateY);
            float x = event.getX() - originX;
            float y = event.getY() - originY;
            boolean hit = false;
            syncLayerState();
            if (handlerMode || polygon.contains(x, y)) {
                hit = true;
            }
            event.offsetLocation(-translateX, -translateY);
            return hit;
        }
        return false;
    }

    public void setHandlerMode(boolean enabled) {
        handlerMode = enabled;
        layerHandler.refreshTransform(enabled);
        invalidate();
    }

    public int getOriginY() {
        return originY;
    }

    /**
     * Same translation handling as hitTestLayer; a corner or mirror box counts only while touch is
     * enabled, and otherwise handleEvent decides.
     */
    public boolean hitTestAll(MotionEvent event) {
        event.offsetLocation(translateX, translateY);
        syncLayerState();
        boolean hit = (touchEnabled && (isOverTransformBox(event) || isOverMirrorBox(event))) ||
                handleEvent(event);
        event.offsetLocation(-translateX, -translateY);
        return hit;
    }

    public void setBlurRadius(float radius) {
        if (!hasLayerData()) {
            return;
        }
        layerData.svgLayer.setTextureScaleX(radius);
    }

    public int getStrokeWidth() {
        if (!hasLayerData()) {
            return 0;
        }
        return layerData.svgLayer.getBorderColor();
    }

    public void setStrokeWidth(float width) {
        if (!hasLayerData()) {
            return;
        }
        layerData.svgLayer.setTextureScaleY(width);
    }

    public int getShadowWidth() {
        if (!hasLayerData()) {
            return 0;
        }
        return layerData.svgLayer.getBorderSize();
    }

    /**
     * Lets the active handle claim events: a single-finger down on it records the anchor and
     * pointer id, an up is consumed while it is touched, and a one-finger move shifts it by the
     * travel since down and re-derives the shadow ratios. Every other case returns false so normal
     * gestures run.
     */
    public boolean handleEvent(MotionEvent event) {
        if (!transformHandles.isActive()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (event.getPointerCount() == 1) {
                    transformHandles.checkTouch(event);
                }
                if (transformHandles.isTouched()) {
                    anchorX = event.getX() - originX;
                    anchorY = event.getY() - originY;
                    primaryPointer = event.getPointerId(0);
                    transformHandles.savePosition();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (transformHandles.isTouched()) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() != 1 || !transformHandles.isTouched()) {
                    return false;
                }
                // If the recorded pointer is gone, index 0 and its id take over so the drag
                // continues with the remaining finger.
                int idx = event.findPointerIndex(primaryPointer);
                if (idx < 0) {
                    idx = 0;
                    primaryPointer = event.getPointerId(0);
                }
                float cx = event.getX(idx) - originX;
                float cy = event.getY(idx) - originY;
                transformHandles.offsetPosition(cx - anchorX, cy - anchorY);
                moveToPoint(transformHandles.getPosition());
                invalidate();
                return true;
            default:
                break;
        }
        return false;
    }

    public void setShadowWidth(float width) {
        if (!hasLayerData()) {
            return;
        }
        layerData.svgLayer.setTextureTranslateX(width);
    }

    public int getCornerRadius() {
        if (!hasLayerData()) {
            return 0;
        }
        return layerData.svgLayer.getNewColor();
    }

    public void setCornerRadius(float radius) {
        if (!hasLayerData()) {
            return;
        }
        layerData.svgLayer.setTextureTranslateY(radius);
    }

    /**
     * For templates with flipped unset and known picture bounds, maps those bounds from picture
     * pixels into the layer rectangle. Example: bounds left 50 on a 200 px wide picture and a 400
     * px layer at left 100 give 100 + 400 × 0.25 = 200. Templates loaded through
     * loadBitmapTemplate have flipped set and get the plain layer rectangle.
     */
    public RectF getBoundsRect() {
        RectF bounds = getLayerRect();
        if (layerData.flipped || layerData.picture.getBounds() == null) {
            return bounds;
        }
        float w = bounds.width();
        float h = bounds.height();
        RectF boundsF = layerData.picture.getBounds();
        RectF relative = new RectF(boundsF);
        relative.set(relative.left / layerData.picture.getPicture().getWidth(), relative.top / layerData.picture.getPicture().getHeight(),
                relative.right / layerData.picture.getPicture().getWidth(), relative.bottom / layerData.picture.getPicture().getHeight());
        RectF rect = new RectF(bounds.left + w * relative.left, bounds.top + h * relative.top,
                bounds.left + w * relative.right, bounds.top + h * relative.bottom);
        return rect;
    }

    public boolean dispatchTouch(MotionEvent event) {
        return hitTestLayer(event) || hitTestAll(event);
    }

    public void setTranslateY(int y) {
        translateY = y;
        invalidate();
    }

    /**
     * Builds a separate cookie from svgLayer plus the template's name, path (as a Uri when
     * present), layer index and id; the template margins become the copy's x and y.
     */
    public SvgCookies copyCookies() {
        SvgCookies copy = new SvgCookies(layerData.svgLayer);
        copy.setFilePath(layerData.name);
        String path = layerData.path;
        if (path != null) {
            copy.setUri(Uri.parse(path));
        }
        copy.setResId(layerData.layerIndex);
        copy.setId(layerData.id);
        copy.setX(layerData.marginRight);
        copy.setY(layerData.marginBottom);
        return copy;
    }

    public boolean hasLayerData() {
        return (layerData != null && layerData.svgLayer != null);
    }

    /**
     * Places the layer so the top-left of its computed bounds lands on the given pixel point. The
     * point as a canvas fraction is a first guess, corrected by how far the resulting bounds miss
     * it. Example: target x 200 on a 1000 px canvas gives 0.2; bounds at left 180 make it 0.2 −
     * (180 − 200) / 1000 = 0.22. Both cookies get the result.
     */
    public void setPosition(float targetX, float targetY) {
        if (!hasLayerData()) {
            return;
        }
        int cw = canvasSize.x;
        int ch = canvasSize.y;
        SvgCookies svgLayer = layerData.svgLayer;
        float x = targetX / cw;
        float y = targetY / ch;
        svgLayer.setLeftOffset(x);
        svgLayer.setTopOffset(y);
        RectF rect = TransformUtils.calculateBounds(svgLayer, cw, ch, svgLayer.getX(), svgLayer.getY());
        x -= (rect.left - targetX) / cw;
        y -= (rect.top - targetY) / ch;
        svgLayer.setLeftOffset(x);
        svgLayer.setTopOffset(y);
        layerData.svgOverlay.setLeftOffset(x);
        layerData.svgOverlay.setTopOffset(y);
        invalidate();
    }

    /**
     * Moves the layer by the shift menu's offset unless less than a fifth of its area would stay
     * inside boundsRect. With resetStart the overlay offsets are saved first so
     * restoreSavedPosition can undo the shift. A pending translation is folded in as in moveLayer,
     * an axis with a zero offset keeps its current value, and accepted results are copied to
     * svgOverlay and the size written back.
     */
    public void applyShift(@NonNull ShiftOffset shift, boolean resetStart) {
        if (resetStart) {
            savedX = layerData.svgOverlay.getLeftOffset();
            savedY = layerData.svgOverlay.getTopOffset();
        }
        RectF boundsRect = new RectF(contentWidth, contentHeight, viewWidth, viewHeight);
        float dx = shift.getOffsetX();
        float dy = shift.getOffsetY();
        RectF layerRect = new RectF(getLayerRect());
        if (layerRect.intersect(layerRect)) {
            if (translateY != 0 || translateX != 0) {
                layerData.svgOverlay.setLeftOffset(layerData.svgOverlay.getLeftOffset() - (float) translateX / canvasSize.x);
                layerData.svgOverlay.setTopOffset(layerData.svgOverlay.getTopOffset() - (float) translateY / canvasSize.y);
                startX -= (float) translateX;
                startY -= (float) translateY;
                translateY = 0;
                translateX = 0;
            }
            float newX = layerData.svgLayer.getLeftOffset() + dx;
            float newY = layerData.svgLayer.getTopOffset() + dy;
            float ox = dx != 0.0f ? (((newX - startX) / canvasSize.x) + layerData.svgOverlay.getLeftOffset()) : layerData.svgLayer.getLeftOffset();
            float oy = dy != 0.0f ? (((newY - startY) / canvasSize.y) + layerData.svgOverlay.getTopOffset()) : layerData.svgLayer.getTopOffset();
            layerRect.offset(dx, dy);
            RectF overlap = new RectF(Math.max(boundsRect.left, layerRect.left), Math.max(boundsRect.top, layerRect.top),
                    Math.min(boundsRect.right, layerRect.right), Math.min(boundsRect.bottom, layerRect.bottom));
            // Example: a 200 by 100 layer with a 60 by 60 overlap gives 3600 against 20000 / 5 =
            // 4000, so the shift is refused and nothing changes.
            float originalArea = layerRect.width() * layerRect.height();
            float currentArea = overlap.width() * overlap.height();
            // Refuse a shift that leaves less than a fifth of the layer inside the bounds
            if (currentArea < (originalArea / 5)) {
                return;
            }
            transformHandles.offsetPosition(newX - startX, newY - startY);
            transformHandles.offsetRotatePoint(newX - startX, newY - startY);
            layerData.svgLayer.setLeftOffset(ox);
            layerData.svgLayer.setTopOffset(oy);
            if (transformHandles.isActive()) {
                moveToPoint(transformHandles.getPosition());
            }
            ox = layerData.svgLayer.getLeftOffset();
            oy = layerData.svgLayer.getTopOffset();
            layerData.svgOverlay.setLeftOffset(ox);
            layerData.svgOverlay.setTopOffset(oy);
            updateLayerSize();
            invalidate();
        }
    }

    public int getOpacity() {
        if (!hasLayerData()) {
            return 255;
        }
        return layerData.svgLayer.getGlowAlpha();
    }

    /**
     * Converts pixel deltas to canvas fractions, e.g. 50 px on a 1000 px canvas adds 0.05, and
     * copies the result to svgOverlay so the next gesture starts there. With a shadow the handle
     * moves the same distance and gestures are locked.
     */
    public void moveBy(float dx, float dy) {
        if (!hasLayerData()) {
            return;
        }
        layerData.svgLayer.setLeftOffset(layerData.svgLayer.getLeftOffset() + dx / canvasSize.x);
        layerData.svgLayer.setTopOffset(layerData.svgLayer.getTopOffset() + dy / canvasSize.y);
        layerData.svgOverlay.setLeftOffset(layerData.svgLayer.getLeftOffset());
        layerData.svgOverlay.setTopOffset(layerData.svgLayer.getTopOffset());
        if (layerData.svgLayer.getHasShadow()) {
            setGestureLocked(true);
            syncLayerState();
            transformHandles.savePosition();
            transformHandles.offsetPosition(dx, dy);
            moveToPoint(transformHandles.getPosition());
        }
        invalidate();
    }

    public int getTint() {
        if (!hasLayerData()) {
            return 0;
        }
        return layerData.svgLayer.getGlowColor();
    }

    /**
     * Rebuilt before returning so the polygon matches the current cookie values; callers get the
     * shared instance, which the next sync overwrites.
     */
    public TransformedPolygon getPolygon() {
        syncLayerState();
        return polygon;
    }

    /**
     * Reads layerRect as last computed; syncLayerState refreshes it through computeLayerRect
     * before calling here.
     */
    public void updateLayerBounds() {
        float padding = computeRotation();
        layerBounds.set(layerRect);
        layerBounds.inset(-padding, -padding);
    }

    public float getPolygonBottom() {
        syncLayerState();
        return polygon.getBounds().bottom;
    }

    /**
     * Only with a shadow bitmap: rebuilds the layer state and re-derives the shadow ratios from
     * the handle's position.
     */
    public void refreshShadowPosition() {
        if (previewBitmap == null) {
            return;
        }
        syncLayerState();
        moveToPoint(transformHandles.getPosition());
        invalidate();
    }

    public float getPolygonLeft() {
        syncLayerState();
        return polygon.getBounds().left;
    }

    public float getPolygonRight() {
        syncLayerState();
        return polygon.getBounds().right;
    }

    public int getAlpha() {
        if (!hasLayerData()) {
            return 255;
        }
        return layerData.svgLayer.getAlpha();
    }

    public int getShadowAlpha() {
        if (!hasLayerData()) {
            return 255;
        }
        return layerData.svgLayer.getShadowAlpha();
    }

    public int getShadowColor() {
        if (!hasLayerData()) {
            return 0xFF000000;
        }
        return layerData.svgLayer.getShadowColor();
    }

    public Pair<Float, Float> getShadowOffset(RectF rect) {
        return CookieRenderer.getShadowOffset(rect, layerData, layerData.svgLayer.getShadowXRatio(), layerData.svgLayer.getShadowYRatio());
    }

    /**
     * Adds the translation so coordinates match the layer's hit boxes, dispatches, then subtracts
     * the current fields again; moveLayer may have zeroed them during dispatch.
     */
    public boolean processTouchEvent(MotionEvent event) {
        event.offsetLocation(translateX, translateY);
        boolean handled = onTouchEvent(event);
        event.offsetLocation(-translateX, -translateY);
        return handled;
    }

    public int getShadowSize() {
        return layerData.svgLayer.getShadowSize();
    }

    public float getShadowOffsetX() {
        if (!hasLayerData()) {
            return 0.0f;
        }
        return layerData.svgLayer.getShadowXRatio();
    }

    public float getShadowOffsetY() {
        if (!hasLayerData()) {
            return 0.0f;
        }
        return layerData.svgLayer.getShadowYRatio();
    }

    /**
     * Same left/top as draw with no extra offset, so it describes where draw places the layer.
     */
    public RectF getDrawRect() {
        int left = originX - translateX;
        int top = originY - translateY;
        return CookieRenderer.getCookieRect(left, top, canvasSize.x, canvasSize.y, layerData);
    }

    // Stores the handle position as a shadow offset relative to the layer size
    public void moveToPoint(PointF position) {
        // mapToLocal undoes the layer angle, so the ratios are in unrotated layer space. Example:
        // a handle 20 px left of the centre of a 200 px wide layer gives an X ratio of 0.1;
        // updateMatrix performs the inverse.
        RectF bounds = getLayerRect();
        PointF point = transformHandles.mapToLocal(position, -layerData.svgLayer.getAngle(), originX, originY, layerRect);
        float offsetX = (layerRect.centerX() - point.x) / bounds.width();
        layerData.svgLayer.setShadowXRatio(offsetX);
        float offsetY = (layerRect.centerY() - point.y) / bounds.height();
        layerData.svgLayer.setShadowYRatio(offsetY);
    }

    public int getTemplateId() {
        return layerData.id;
    }

    public void resetTranslation() {
        translateY = 0;
        translateX = 0;
        invalidate();
    }

    public RectF getLayerRect() {
        TransformUtils.computeLayerRect(layerData, canvasSize.x, canvasSize.y, layerRect);
        return layerRect;
    }

    public void resetTexture() {
        if (hasLayerData() && layerData.picture != null) {
            if (layerHandler != null) {
                layerHandler.reset();
                invalidate();
            }
        }
    }

    public int getContentWidth() {
        return contentWidth;
    }

    public void alignHandle() {
        if (previewBitmap == null) {
            return;
        }
        syncLayerState();
        transformHandles.updateTransform(layerRect, originX, originY, layerData.svgLayer.getAngle());
    }

    /**
     * Left offset becomes half the free width as a canvas fraction: marginRight 0.4 gives 0.3.
     * Only the margin is used, not the rotated polygon, and both cookies are updated so the next
     * gesture starts from it.
     */
    public void centerHorizontally() {
        if (!hasLayerData()) {
            return;
        }
        SvgCookies svgLayer = layerData.svgLayer;
        SvgCookies svgOverlay = layerData.svgOverlay;
        float start = (1.0f - layerData.marginRight) / 2.0f;
        int width = canvasSize.x;
        float left = start * width / width;
        svgLayer.setLeftOffset(left);
        svgOverlay.setLeftOffset(left);
        invalidate();
    }

    public int getContentHeight() {
        return contentHeight;
    }

    public void resetHandle() {
        if (previewBitmap == null) {
            return;
        }
        syncLayerState();
        transformHandles.init(layerRect, layerData.svgLayer.getAngle());
    }

    /**
     * Vertical counterpart using marginBottom: 0.5 gives a top offset of 0.25.
     */
    public void centerVertically() {
        if (!hasLayerData()) {
            return;
        }
        SvgCookies svgLayer = layerData.svgLayer;
        SvgCookies svgOverlay = layerData.svgOverlay;
        float start = (1.0f - layerData.marginBottom) / 2.0f;
        int height = canvasSize.y;
        float top = start * height / height;
        svgLayer.setTopOffset(top);
        svgOverlay.setTopOffset(top);
        invalidate();
    }

    public CookieTemplate getLayerData() {
        return layerData;
    }

    /**
     * Disabling also deactivates a shown handle; enabling leaves the handle inactive until
     * setHandleActive.
     */
    public void setHandlesEnabled(boolean enabled) {
        handlesEnabled = enabled;
        if (!enabled && transformHandles.isActive()) {
            transformHandles.setActive(false);
        }
    }

    @Override
    public void onLayerTap() {
        ShiftMenuHelper.showShiftMenu(this);
    }

    public int getTextureId() {
        if (hasLayerData() && layerData.picture != null) {
            return layerData.svgLayer.getTextureId();
        }
        return -1;
    }

    public void setFitOnLoad(boolean fitOnLoad) {
        this.fitOnLoad = fitOnLoad;
    }

    /**
     * Vertical types set only the top offset and horizontal types only the left one, as canvas
     * fractions written to both cookies; the other axis keeps its value. layerRect and polygon are
     * read as last computed, without a sync here, so they should be current before calling.
     */
    public void align(RectF target, AlignType type) {
        if (!hasLayerData()) {
            return;
        }
        SvgCookies svgLayer = layerData.svgLayer;
        SvgCookies svgOverlay = layerData.svgOverlay;
        Float left = null;
        Float top = null;
        switch (type) {
            case TOP_TO_TOP: {
                float start = (1.0f - layerData.marginBottom) / 2.0f;
                int h = canvasSize.y;
                top = (start * h - (h / 2.0f - target.top - layerRect.height() / 2.0f) + (polygon.height - layerRect.height()) / 2.0f) / canvasSize.y;
                break;
            }
            case TOP_TO_BOTTOM: {
                float start = (1.0f - layerData.marginBottom) / 2.0f;
                int h = canvasSize.y;
                top = (start * h - (h / 2.0f - target.bottom - layerRect.height() / 2.0f) + (polygon.height - layerRect.height()) / 2.0f) / canvasSize.y;
                break;
            }
            case BOTTOM_TO_BOTTOM: {
                float start = (1.0f - layerData.marginBottom) / 2.0f;
                int h = canvasSize.y;
                top = (start * h - (h / 2.0f - target.bottom + layerRect.height() / 2.0f) - (polygon.height - layerRect.height()) / 2.0f) / canvasSize.y;
                break;
            }
            case BOTTOM_TO_TOP: {
                float start = (1.0f - layerData.marginBottom) / 2.0f;
                int h = canvasSize.y;
                top = (start * h - (h / 2.0f - target.top + layerRect.height() / 2.0f) - (polygon.height - layerRect.height()) / 2.0f) / canvasSize.y;
                break;
            }
            case LEFT_TO_LEFT: {
                float start = (1.0f - layerData.marginRight) / 2.0f;
                int w = canvasSize.x;
                left = (start * w - (w / 2.0f - target.left - layerRect.width() / 2.0f) + (polygon.width - layerRect.width()) / 2.0f) / canvasSize.x;
                break;
            }
            case LEFT_TO_RIGHT: {
                float start = (1.0f - layerData.marginRight) / 2.0f;
                int w = canvasSize.x;
                left = (start * w - (w / 2.0f - target.right - layerRect.width() / 2.0f) + (polygon.width - layerRect.width()) / 2.0f) / canvasSize.x;
                break;
            }
            case RIGHT_TO_RIGHT: {
                float start = (1.0f - layerData.marginRight) / 2.0f;
                int w = canvasSize.x;
                left = (start * w - (w / 2.0f - target.right + layerRect.width() / 2.0f) - (polygon.width - layerRect.width()) / 2.0f) / canvasSize.x;
                break;
            }
            case RIGHT_TO_LEFT: {
                float start = (1.0f - layerData.marginRight) / 2.0f;
                int w = canvasSize.x;
                left = (start * w - (w / 2.0f - target.left + layerRect.width() / 2.0f) - (polygon.width - layerRect.width()) / 2.0f) / canvasSize.x;
                break;
            }
            case VERTICAL_CENTER: {
                float start = (1.0f - layerData.marginBottom) / 2.0f;
                int h = canvasSize.y;
                top = (start * h - (h / 2.0f - target.centerY())) / canvasSize.y;
                break;
            }
            // Example: marginRight 0.4 on a 1000 px canvas with target centreX 600 gives (300 −
            // (500 − 600)) / 1000 = 0.4, putting the 400 px wide layer at left 400 and its centre
            // on 600.
            case HORIZONTAL_CENTER: {
                float start = (1.0f - layerData.marginRight) / 2.0f;
                int w = canvasSize.x;
                left = (start * w - (w / 2.0f - target.centerX())) / canvasSize.x;
                break;
            }
            default:
                break;
        }
        if (left != null) {
            svgLayer.setLeftOffset(left);
            svgOverlay.setLeftOffset(left);
        }
        if (top != null) {
            svgLayer.setTopOffset(top);
            svgOverlay.setTopOffset(top);
        }
        invalidate();
    }

    public float getStretchX() {
        if (!hasLayerData()) {
            return 1.0f;
        }
        return layerData.svgLayer.getScaleX();
    }

    public void setBorderSize(float size) {
        if (!hasLayerData()) {
            return;
        }
        layerData.svgLayer.setBorderSize((int) size);
        invalidate();
    }

    public void applyCookies(SvgCookies cookies) {
        applyCookieValues(cookies, false);
    }

    public float getStretchY() {
        if (!hasLayerData()) {
            return 1.0f;
        }
        return layerData.svgLayer.getScaleY();
    }

    public void replaceColor(int from, int to) {
        if (!hasLayerData()) {
            return;
        }
        if (!layerData.svgLayer.isImage) {
            layerData.picture.replaceColor(from, to);
        }
        layerData.svgLayer.setNewColor(to);
        invalidate();
    }

    /**
     * Copies cookie fields into both layer cookies, passing keep through. With flipped unset the
     * picture is restyled and the texture reselected. A shadow in the new values redraws the
     * existing bitmap or creates one; otherwise the shadow is removed.
     */
    public void applyCookieValues(SvgCookies cookies, boolean keep) {
        if (hasLayerData() && cookies != null) {
            layerData.svgLayer.copyFields(cookies, keep);
            layerData.svgOverlay.copyFields(cookies, keep);
            if (!layerData.flipped) {
                layerData.picture.applyCookies(layerData.svgLayer);
                setTexture(layerData.svgLayer.getTextureId(), layerData.svgLayer);
            }
            if (cookies.getHasShadow()) {
                Bitmap shadow = previewBitmap;
                if (shadow == null) {
                    createShadow();
                } else {
                    previewBitmap = CookieRenderer.drawShadow(layerData, shadow, cookies.getShadowSize(), cookies.getShadowColor());
                }
            } else {
                removeShadow();
            }
            invalidate();
        }
    }

    public float getSkewX() {
        if (!hasLayerData()) {
            return 0.0f;
        }
        return layerData.svgLayer.getLeftOffset();
    }

    /**
     * The rect's size becomes the view size and its top-left the origin subtracted from events;
     * null is ignored. canvasSize only follows when a template load calls updateVisibleRect.
     */
    public void setViewRect(Rect rect) {
        if (rect == null) {
            return;
        }
        int width = rect.width();
        int height = rect.height();
        if (viewWidth != width || viewHeight != height) {
            viewWidth = width;
            viewHeight = height;
        }
        centerPoint.x = viewWidth / 2;
        centerPoint.y = viewHeight / 2;
        originX = rect.left;
        originY = rect.top;
    }

    public void applyStyle(SvgCookies cookies) {
        if (hasLayerData() && cookies != null) {
            layerData.svgLayer.copyAppearanceFrom(cookies);
            if (!layerData.flipped) {
                layerData.picture.applyCookies(layerData.svgLayer);
                setTexture(layerData.svgLayer.getTextureId(), layerData.svgLayer);
            }
            invalidate();
        }
    }

    public float getSkewY() {
        if (!hasLayerData()) {
            return 0.0f;
        }
        return layerData.svgLayer.getTopOffset();
    }

    public void setColor(int color) throws SVGParseException {
        if (hasLayerData()) {
            SvgCookies svgLayer = layerData.svgLayer;
            if (!svgLayer.isImage) {
                svgLayer.setNewColor(color);
                layerData.picture.setColor(color);
                invalidate();
            }
        }
    }

    /**
     * Creates the texture controller on first use, except that -1 without a controller returns
     * early; selectTexture below does the same but chooses through selectItem.
     */
    public void setTexture(int textureId, @NonNull SvgCookies cookies) {
        if (hasLayerData() && layerData.picture != null) {
            if (layerHandler == null) {
                if (textureId == -1) {
                    return;
                }
                layerHandler = new TextureLayerController(layerData, canvasSize.x, canvasSize.y);
            }
            layerHandler.select(textureId, cookies);
            invalidate();
        }
    }

    public UUID getLayerId() {
        return layerId;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        invalidate();
    }

    public void selectTexture(int textureId, boolean keep) {
        if (hasLayerData() && layerData.picture != null) {
            if (layerHandler == null) {
                if (textureId == -1) {
                    return;
                }
                layerHandler = new TextureLayerController(layerData, canvasSize.x, canvasSize.y);
            }
            layerHandler.selectItem(textureId, keep);
            invalidate();
        }
    }

    /**
     * Writes this controller's own flag, separate from layerData.flipped, which the load and
     * styling code checks.
     */
    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    @Override
    public void invalidate() {
        setChanged();
        // Observable only calls observers after setChanged(), so that call must come first. Only
        // onTouchUp sets tappedFlag, and it is cleared after each notification, so only the next
        // notification carries TRUE.
        notifyObservers(tappedFlag ? Boolean.TRUE : Boolean.FALSE);
        tappedFlag = false;
    }

    public void setTouchActive(boolean active) {
        touchActive = active;
    }

    public void setBitmapTemplate(CookieTemplate template) {
        loadBitmapTemplate(template, true, false);
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    @Override
    public void onLayerRelease() {
        ShiftMenuHelper.hideShiftMenu(this);
    }

    /**
     * Loads a raster template: marks it flipped with left and top margins 1, sizes it from the
     * bitmap (limited to the view when limitSize), and gives it a fresh svgOverlay, creating
     * svgLayer only when missing. A null bitmap stops after layerData is replaced. A kept svgLayer
     * keeps its offsets unless fitOnLoad is off, which recentres; a new one, or offsets both equal
     * to Float.MIN_VALUE, is marked as an image and centred.
     */
    public void loadBitmapTemplate(CookieTemplate template, boolean applyScale, boolean limitSize) {
        layerData = template;
        template.flipped = true;
        template.marginLeft = 1.0f;
        template.marginTop = 1.0f;
        Bitmap bitmap = template.getLayerBitmap(0);
        if (bitmap == null) {
            return;
        }
        fitBitmapToView(bitmap, template, limitSize);
        updateVisibleRect();
        boolean isNew = template.svgLayer == null;
        template.svgOverlay = new SvgCookies(template.id);
        if (isNew) {
            template.svgLayer = new SvgCookies(template.id);
        }
        // Zero marginRight means no size yet: a kept svgLayer's non-zero x/y are reused, otherwise
        // bitmap size over canvas size, e.g. 500 by 300 on 1000 by 1000 gives 0.5 and 0.3.
        if (Float.compare(template.marginRight, 0.0f) == 0) {
            if (!isNew && Float.compare(template.svgLayer.getX(), 0.0f) != 0) {
                template.marginRight = template.svgLayer.getX();
                template.marginBottom = template.svgLayer.getY();
            } else {
                template.marginRight = (float) bitmap.getWidth() / canvasSize.x;
                template.marginBottom = (float) bitmap.getHeight() / canvasSize.y;
            }
        }
        fitBitmapToView(bitmap, template, limitSize);
        if (applyScale) {
            template.svgLayer.setDiff(2.0f);
            template.svgOverlay.setDiff(2.0f);
            TransformUtils.normalize(template);
        }
        // Centring example: marginRight 0.5 and marginBottom 0.3 give offsets 0.25 and 0.35.
        if (!isNew && (Float.compare(template.svgLayer.getLeftOffset(), Float.MIN_VALUE) != 0 || Float.compare(template.svgLayer.getTopOffset(), Float.MIN_VALUE) != 0)) {
            if (!fitOnLoad) {
                float left = (1.0f - template.marginRight) / 2.0f;
                float top = (1.0f - template.marginBottom) / 2.0f;
                template.svgLayer.setLeftOffset(left);
                template.svgLayer.setTopOffset(top);
            }
            template.svgOverlay.setLeftOffset(template.svgLayer.getLeftOffset());
            template.svgOverlay.setTopOffset(template.svgLayer.getTopOffset());
        } else {
            template.svgLayer.isImage = true;
            SvgCookies svgOverlay = template.svgOverlay;
            svgOverlay.isImage = true;
            float left = (1.0f - template.marginRight) / 2.0f;
            float top = (1.0f - template.marginBottom) / 2.0f;
            svgOverlay.setLeftOffset(left);
            template.svgOverlay.setTopOffset(top);
            template.svgLayer.setLeftOffset(left);
            template.svgLayer.setTopOffset(top);
        }
        applyCookies(template.svgLayer);
    }

    public void setOutlineColor(int color) {
        if (!hasLayerData()) {
            return;
        }
        if (!layerData.svgLayer.isImage) {
            layerData.picture.setOutlineColor(color);
        }
        layerData.svgLayer.setBorderColor(color);
        invalidate();
    }

    // Places the handle according to the stored shadow offset
    public void updateMatrix() {
        RectF bounds = getLayerRect();
        PointF point = new PointF();
        point.x = layerRect.centerX() - layerData.svgLayer.getShadowXRatio() * bounds.width();
        point.y = layerRect.centerY() - layerData.svgLayer.getShadowYRatio() * bounds.height();
        transformHandles.setPosition(transformHandles.mapToScreen(point, layerData.svgLayer.getAngle(), originX, originY, layerRect));
    }

    public void setSvgTemplate(CookieTemplate template) {
        loadSvgTemplate(template, true, false);
    }

    public void setOutlineAlpha(int alpha) {
        if (!hasLayerData()) {
            return;
        }
        if (!layerData.svgLayer.isImage) {
            layerData.picture.setOutlineAlpha(alpha);
        }
        layerData.svgLayer.setBorderColor(androidx.core.graphics.ColorUtils.setAlphaComponent(layerData.svgLayer.getBorderColor(), alpha));
        invalidate();
    }

    /**
     * SVG counterpart of loadBitmapTemplate with the same sizing and offset rules, except the
     * cookies are not marked as images. Without a view size the canvas falls back to the picture
     * size and the visible rectangle to the canvas, and the size is written back at the end.
     */
    public void loadSvgTemplate(CookieTemplate template, boolean applyScale, boolean limitSize) {
        layerData = template;
        updateVisibleRect();
        Picture picture = template.picture.getPicture();
        // Example: a 400 px wide picture with 200 px wide crop bounds gives marginLeft 2.
        if (template.picture.isCropped()) {
            template.marginLeft = picture.getWidth() / template.picture.getBounds().width();
            template.marginTop = picture.getHeight() / template.picture.getBounds().height();
        } else {
            template.marginLeft = 1.0f;
            template.marginTop = 1.0f;
        }
        if (limitSize && (picture.getWidth() > viewWidth || picture.getHeight() > viewHeight)) {
            int w = viewWidth;
            int h = viewHeight;
            if (w < h) {
                template.marginRight = 0.5f;
                template.marginBottom = 0.5f * w / h;
            } else {
                template.marginBottom = 0.5f;
                template.marginRight = 0.5f * h / w;
            }
        }
        boolean isNew = template.svgLayer == null;
        template.svgOverlay = new SvgCookies(template.id);
        if (isNew) {
            template.svgLayer = new SvgCookies(template.id);
        }
        if (canvasSize.x == 0) {
            canvasSize.x = picture.getWidth();
        }
        if (canvasSize.y == 0) {
            canvasSize.y = picture.getHeight();
        }
        if (visibleRect.isEmpty()) {
            visibleRect.set(0, 0, canvasSize.x, canvasSize.y);
            visibleRect.offset(originX, originY);
        }
        if (Float.compare(template.marginRight, 0.0f) == 0) {
            if (!isNew && Float.compare(template.svgLayer.getX(), 0.0f) != 0) {
                template.marginRight = template.svgLayer.getX();
                template.marginBottom = template.svgLayer.getY();
            } else {
                template.marginRight = (float) picture.getWidth() / canvasSize.x;
                template.marginBottom = (float) picture.getHeight() / canvasSize.y;
            }
        }
        if (applyScale) {
            template.svgLayer.setDiff(2.0f);
            template.svgOverlay.setDiff(2.0f);
            TransformUtils.normalize(template);
        }
        if (!isNew && (Float.compare(template.svgLayer.getLeftOffset(), Float.MIN_VALUE) != 0 || Float.compare(template.svgLayer.getTopOffset(), Float.MIN_VALUE) != 0)) {
            if (!fitOnLoad) {
                float left = (1.0f - template.marginRight) / 2.0f;
                float top = (1.0f - template.marginBottom) / 2.0f;
                template.svgLayer.setLeftOffset(left);
                template.svgLayer.setTopOffset(top);
            }
            template.svgOverlay.setLeftOffset(template.svgLayer.getLeftOffset());
            template.svgOverlay.setTopOffset(template.svgLayer.getTopOffset());
        } else {
            float left = (1.0f - template.marginRight) / 2.0f;
            float top = (1.0f - template.marginBottom) / 2.0f;
            template.svgOverlay.setLeftOffset(left);
            template.svgOverlay.setTopOffset(top);
            template.svgLayer.setLeftOffset(left);
            template.svgLayer.setTopOffset(top);
        }
        applyCookies(template.svgLayer);
        updateLayerSize();
    }

    public void setOutlineWidth(float width) {
        if (!hasLayerData()) {
            return;
        }
        if (!layerData.svgLayer.isImage) {
            layerData.picture.setOutlineWidth(width);
        }
        layerData.svgLayer.setBorderSize((int) width);
        invalidate();
    }

    /**
     * Resets the shadow ratios, size and flag on svgLayer and drops the bitmap, so draw skips the
     * shadow layer.
     */
    public void removeShadow() {
        layerData.svgLayer.setShadowXRatio(0.0f);
        layerData.svgLayer.setShadowYRatio(0.0f);
        layerData.svgLayer.setShadowSize(SvgCookies.defaultShadowSize);
        layerData.svgLayer.setHasShadow(false);
        clearShadowBitmap();
    }

    public boolean areHandlesEnabled() {
        return handlesEnabled;
    }

    public void setHandleActive(boolean active) {
        transformHandles.setActive(active);
    }

    /**
     * Restores only when both saved values are non-zero, then zeroes them so a second call does
     * nothing.
     */
    public void restoreSavedPosition() {
        float x = savedX;
        if (x != 0.0f && savedY != 0.0f) {
            layerData.svgLayer.setLeftOffset(x);
            layerData.svgOverlay.setLeftOffset(savedX);
            layerData.svgLayer.setTopOffset(savedY);
            layerData.svgOverlay.setTopOffset(savedY);
            savedX = 0.0f;
            savedY = 0.0f;
            invalidate();
        }
    }

    // Keeps the shifted position (the shift menu's apply): restoreSavedPosition has nothing left
    // to put back
    public void commit() {
        savedX = 0.0f;
        savedY = 0.0f;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setFitInside(boolean fitInside) {
        this.fitInside = fitInside;
    }

    /**
     * Draws the shadow first (skipped in handler mode), then the layer, then the handle unless
     * hidden, at origin plus dx/dy minus translation. Images are clipped to visibleRect, handler
     * mode draws through the texture controller, and flags are computed without active mode or
     * scaling.
     */
    public void draw(Canvas canvas, int dx, int dy, boolean hasBitmap, boolean assetNeeded) {
        if (hasLayerData()) {
            int left = originX + dx - translateX;
            int top = originY + dy - translateY;
            Bitmap shadow = previewBitmap;
            if (shadow != null && !handlerMode) {
                CookieRenderer.drawShadowLayer(canvas, left, top, canvasSize.x, canvasSize.y, layerData, shadow,
                        layerData.svgLayer.getShadowXRatio(), layerData.svgLayer.getShadowYRatio(), assetNeeded);
            }
            int flags = computeFlags(hasBitmap, assetNeeded, false, false);
            if (layerData.svgLayer.isImage) {
                CookieRenderer.drawCookieClipped(canvas, left, top, canvasSize.x, canvasSize.y, layerData, flags, visibleRect);
            } else if (handlerMode) {
                layerHandler.drawLayer(canvas, left, top, canvasSize.x, canvasSize.y);
            } else {
                CookieRenderer.drawPictureCookie(canvas, left, top, canvasSize.x, canvasSize.y, layerData, flags);
            }
            if (transformHandles.isActive() && !hidden) {
                transformHandles.draw(canvas);
            }
        }
    }

    public boolean isFlipped() {
        return flipped;
    }

    public void setTranslateX(int x) {
        translateX = x;
        invalidate();
    }

    /**
     * Same order as draw, but activeMode and isScaling reach computeFlags and images are drawn
     * without clipping to visibleRect.
     */
    public void drawFull(Canvas canvas, int dx, int dy, boolean hasBitmap, boolean assetNeeded, boolean activeMode, boolean isScaling) {
        if (hasLayerData()) {
            int left = originX + dx - translateX;
            int top = originY + dy - translateY;
            Bitmap shadow = previewBitmap;
            if (shadow != null && !handlerMode) {
                CookieRenderer.drawShadowLayer(canvas, left, top, canvasSize.x, canvasSize.y, layerData, shadow,
                        layerData.svgLayer.getShadowXRatio(), layerData.svgLayer.getShadowYRatio(), assetNeeded);
            }
            int flags = computeFlags(hasBitmap, assetNeeded, activeMode, isScaling);
            if (layerData.svgLayer.isImage) {
                CookieRenderer.drawCookie(canvas, left, top, canvasSize.x, canvasSize.y, layerData, flags);
            } else if (handlerMode) {
                layerHandler.drawLayer(canvas, left, top, canvasSize.x, canvasSize.y);
            } else {
                CookieRenderer.drawPictureCookie(canvas, left, top, canvasSize.x, canvasSize.y, layerData, flags);
            }
            if (transformHandles.isActive() && !hidden) {
                transformHandles.draw(canvas);
            }
        }
    }

    public void setBorderColor(int color) {
        if (!hasLayerData()) {
            return;
        }
        layerData.svgLayer.setBorderColor(color);
        SvgCookies svgLayer = layerData.svgLayer;
        if (!svgLayer.isImage) {
            layerData.picture.applyCookies(svgLayer);
        }
        invalidate();
    }

    /**
     * Rotates around the centre of layerRect as last computed, draws the border, then rotates back
     * so later drawing on the canvas is unaffected.
     */
    public void drawFrame(Canvas canvas) {
        canvas.rotate(getRotation(), layerRect.centerX(), layerRect.centerY());
        CookieRenderer.drawBorder(canvas, layerRect, false, false, false, false, false);
        canvas.rotate(-getRotation(), layerRect.centerX(), layerRect.centerY());
    }

    // Glow colour, alpha and size, as the glow options set them (getTint and getOpacity read the
    // first two back)
    public void setLayerShadow(int color) {
        if (!hasLayerData()) {
            return;
        }
        layerData.svgLayer.setGlowColor(color);
        applyGlow();
    }

    public void setLayerBlend(int alpha) {
        if (!hasLayerData()) {
            return;
        }
        layerData.svgLayer.setGlowAlpha(alpha);
        applyGlow();
    }

    public void setLayerStroke(float size) {
        if (!hasLayerData()) {
            return;
        }
        layerData.svgLayer.setGlowSize(size);
        applyGlow();
    }

    private void applyGlow() {
        if (!layerData.svgLayer.isImage) {
            layerData.picture.applyCookies(layerData.svgLayer);
        }
        invalidate();
    }

    public void setShadowAlpha(int alpha) {
        if (!hasLayerData()) {
            return;
        }
        layerData.svgLayer.setShadowAlpha(alpha);
        invalidate();
    }

    @Override
    public void setShiftMenuOpened(boolean opened) {
        // computeFlags reads this; an open menu replaces several values with 0x800.
        shiftMenuOpened = opened;
    }

    public void createShadow() {
        createShadowAt(null);
    }

    public void setGestureLocked(boolean lock) {
        lockGestures = lock;
    }

    /**
     * Without a bitmap: rebuilds the layer state, places the handle from the stored ratios (null
     * position) or at the given point, creates the bitmap, flags the shadow and stores ratios from
     * the handle, so an explicit point sets the offset. With a bitmap present only the handle is
     * re-placed and position is ignored.
     */
    public void createShadowAt(PointF position) {
        if (previewBitmap == null) {
            syncLayerState();
            if (position == null) {
                updateMatrix();
            } else {
                transformHandles.setPosition(position);
            }
            previewBitmap = CookieRenderer.createShadowBitmap(layerData, layerData.svgLayer.getShadowSize(), layerData.svgLayer.getShadowColor());
            layerData.svgLayer.setHasShadow(true);
            moveToPoint(transformHandles.getPosition());
        } else {
            updateMatrix();
        }
        invalidate();
    }

    public boolean isTouchActive() {
        return touchActive;
    }

    public void setShadowColor(int color) {
        if (!hasLayerData()) {
            return;
        }
        layerData.svgLayer.setShadowColor(color);
        previewBitmap = CookieRenderer.drawShadow(layerData, previewBitmap, getShadowSize(), color);
        invalidate();
    }

    public void flipHorizontally() {
        if (!hasLayerData()) {
            return;
        }
        layerData.svgLayer.toggleFlipHorizontal();
        invalidate();
    }

    public boolean isFlippedHorizontally() {
        CookieTemplate template = layerData;
        if (template != null) {
            SvgCookies svgLayer = template.svgLayer;
            if (svgLayer != null && svgLayer.isFlipHorizontal) {
                return true;
            }
        }
        return false;
    }

    public void setShadowSize(int size) {
        layerData.svgLayer.setShadowSize(size);
        previewBitmap = CookieRenderer.drawShadow(layerData, previewBitmap, size, getShadowColor());
    }

    public void flipVertically() {
        if (!hasLayerData()) {
            return;
        }
        layerData.svgLayer.toggleFlipVertical();
        invalidate();
    }

    public boolean isFlippedVertically() {
        CookieTemplate template = layerData;
        if (template != null) {
            SvgCookies svgLayer = template.svgLayer;
            if (svgLayer != null && svgLayer.isFlipVertical) {
                return true;
            }
        }
        return false;
    }

    public void setShadowOffsetX(float offset) {
        if (!hasLayerData()) {
            return;
        }
        layerData.svgLayer.setShadowXRatio(offset);
    }

    /**
     * Drops the shadow bitmap reference and the controller's bitmap; the template stays loaded.
     */
    public void release() {
        previewBitmap = null;
        if (layerHandler != null) {
            layerHandler.clearBitmap();
        }
    }

    public boolean isRaster() {
        CookieTemplate template = layerData;
        if (template != null) {
            SvgCookies svgLayer = template.svgLayer;
            if (svgLayer != null && svgLayer.isImage) {
                return true;
            }
        }
        return false;
    }

    public void setShadowOffsetY(float offset) {
        if (!hasLayerData()) {
            return;
        }
        layerData.svgLayer.setShadowYRatio(offset);
    }

    public void clearShadowBitmap() {
        previewBitmap = null;
    }

    public boolean isHandleActive() {
        return transformHandles.isActive();
    }

    public void setLockAspect(boolean lock) {
        lockAspect = lock;
    }

    /**
     * Notifies only on an actual change; the mirror boxes follow at the next syncLayerState.
     */
    public void setMirrorEnabled(boolean enabled) {
        if (mirrorEnabled != enabled) {
            mirrorEnabled = enabled;
            invalidate();
        }
    }
}
