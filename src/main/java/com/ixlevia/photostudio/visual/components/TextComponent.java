/*
 * Adds touch handling, click reporting and the selection frame to the text layer drawn by the
 * parent class. On a down event, handleTouchUp records the start point, the angle and distance
 * from the centre, the size, the wrap width and the scale factor. Each move then either shifts the
 * centre by the step since the previous event, or turns and sizes the text from those start
 * values. The up event decides whether the gesture was a tap and reports a click or a double
 * click. The mode field links these events: it is set on down and cleared on up or cancel.
 * drawContent draws the parent's layer, then a caret while the text is typed, then the frame and
 * handles while the text is selected.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.utils.SelectionHandlesDrawer;
import com.ixlevia.posters.utils.AlignType;

import app.listeners.TextClickListener;
import app.listeners.TextOutsideClickListener;
import app.listeners.TextStyleListener;

/**
 * One text of the text editor's layout. It is selected (marked through the hidden flag), it is
 * moved by a drag on its frame and turned and sized by a drag on its corner handle, a tap on it
 * reports a click and a second tap a double click, and it draws its frame and handle while
 * selected.
 */
public class TextComponent extends PhotoTextComponent {
    /**
     * Values of mode. MODE_NONE holds between gestures, MODE_MOVE drags the centre, and
     * MODE_TRANSFORM turns and sizes the text about its centre.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_MOVE = 1;
    private static final int MODE_TRANSFORM = 2;

    /**
     * getClipRect returns this same instance, so a caller that writes into it changes the one held
     * here.
     */
    private final Rect clipRect = new Rect();
    private boolean borderVisible = true;
    private boolean maskMode;
    /**
     * Caps the size reached by a transform drag at maxTextSize * maxZoom. For example, a
     * maxTextSize of 100 with the default 5 allows sizes up to 500.
     */
    private float maxZoom = 5f;
    /**
     * When false, this blocks both move and rotate through isMoveBlocked and isRotateBlocked,
     * hides the handles, and makes handleTouchMove report no hit.
     */
    private boolean moveAllowed = true;
    /**
     * While true, drawContent leaves out the selection frame and handles.
     */
    private boolean modifiedState;
    private boolean moveBlocked;
    private boolean rotateBlocked;
    private boolean touchEnabled = true;
    private TextClickListener textClickListener;
    private TextOutsideClickListener textOutsideClickListener;
    private TextStyleListener textStyleListener;
    private Object textWatcherHolder;

    private int mode = MODE_NONE;
    /**
     * The previous event's point, so that each move shifts the text by the step since that event.
     */
    private float lastX;
    private float lastY;
    /**
     * The down point and time, used on release to decide whether the gesture was a tap.
     */
    private float downX;
    private float downY;
    private long downTime;
    /**
     * Time of the last reported click. A tap within the double-tap timeout of it counts as a
     * double click.
     */
    private long lastClickTime;
    /**
     * Values captured at the down event. Each move derives the angle, size, wrap width and scale
     * factor from these start values and the current point, not from the previous event.
     */
    private float startAngle;
    private float startTouchAngle;
    private float startDistance;
    private float startSize;
    private float startWidth;
    private float startFactor;
    private boolean selectionEnabled = true;
    private boolean cursorVisible;
    /**
     * In pixels. A release that moved less than this on both axes from the down point can count as
     * a tap.
     */
    private final float touchSlop;
    /**
     * The handle hit test accepts points within twice this radius of the handle point.
     */
    private final float handleRadius;

    public TextComponent(Context context, int viewId) {
        super(context, viewId);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        handleRadius = context.getResources().getDimension(com.ixlevia.posters.R.dimen.selectionHandleSize);
    }

    public TextComponent(Context context, int viewId, boolean editable) {
        this(context, viewId);
        // drawContent draws the selection frame only for texts built as editable.
        this.isEditable = editable;
    }

    // ------------------------------------------------------------------ selection

    /** The selected text of the layout carries the hidden mark. */
    public boolean isActive() {
        return isHidden;
    }

    public void deactivate() {
        // Clearing editing stops the caret. Clearing mode makes any further move events of a
        // running gesture do nothing. The hidden mark read by isActive is left as it is.
        editing = false;
        mode = MODE_NONE;
        invalidate();
    }

    public boolean isTextEditing() {
        return editing;
    }

    public void setEditingFlag(boolean editing) {
        // Unlike deactivate, this only sets the flag and does not request a redraw.
        this.editing = editing;
    }

    /** Applies or drops the last change of the text, then lets it be touched again or not. */
    public void setEnabledState(boolean enabled, boolean apply) {
        // When apply is true, the text is laid out again before the redraw; otherwise only the
        // enabled state changes.
        setEnabled(enabled);
        if (apply) {
            layout();
        }
        invalidate();
    }

    public boolean hasModifications() {
        return isModified;
    }

    public boolean isModifiedState() {
        return modifiedState;
    }

    public void setModifiedState(boolean modifiedState) {
        this.modifiedState = modifiedState;
    }

    public Rect getClipRect() {
        return clipRect;
    }

    public void setBorderVisible(boolean borderVisible) {
        this.borderVisible = borderVisible;
        invalidate();
    }

    public boolean isMaskMode() {
        return maskMode;
    }

    public void setMaskMode(boolean maskMode) {
        this.maskMode = maskMode;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void setMoveAllowed(boolean moveAllowed) {
        this.moveAllowed = moveAllowed;
    }

    public boolean isMoveBlocked() {
        // Moves are blocked by this text's own flag, or by moveAllowed being false.
        // isRotateBlocked combines the two the same way.
        return moveBlocked || !moveAllowed;
    }

    public void setMoveBlocked(boolean moveBlocked) {
        this.moveBlocked = moveBlocked;
    }

    public boolean isRotateBlocked() {
        return rotateBlocked || !moveAllowed;
    }

    public void setRotateBlocked(boolean rotateBlocked) {
        this.rotateBlocked = rotateBlocked;
    }

    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
        invalidate();
    }

    public void setCursorVisible(boolean cursorVisible) {
        this.cursorVisible = cursorVisible;
        invalidate();
    }

    /** Drops a gesture in progress. */
    public void clearTouch() {
        // Also clears the parent's isAnimated flag. The next down reads that flag to choose
        // between transform and move, so the next grab starts as a move.
        mode = MODE_NONE;
        isLocked = false;
        isAnimated = false;
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    /** Keeps the photo and its pixels for the modes that draw the photo under the text. */
    public void updateShader(Bitmap bitmap, int[] pixels, TextCookie cookie) {
        // A null bitmap keeps the one already set. A non-null bitmap goes through setBitmap, which
        // takes its size and lays the text out again.
        if (bitmap != null) {
            setBitmap(bitmap);
        }
        invalidate();
    }

    // ------------------------------------------------------------------ listeners

    public void setTextClickListener(TextClickListener listener) {
        this.textClickListener = listener;
    }

    public void setTextOutsideClickListener(TextOutsideClickListener listener) {
        this.textOutsideClickListener = listener;
    }

    public void setTextStyleListener(TextStyleListener listener) {
        this.textStyleListener = listener;
    }

    /** The edit text that types into this text; while one is set the text is being edited. */
    public void setTextWatcherHolder(Object holder) {
        // The editing flag follows the holder, so the caret drawn by drawContent shows only while
        // a holder is set.
        this.textWatcherHolder = holder;
        editing = holder != null;
    }

    @Override
    public void setText(String text) {
        // The parent updates the text first, so the listener is called after the new text is in
        // place.
        super.setText(text);
        if (textStyleListener != null) {
            textStyleListener.onTextChanged();
        }
    }

    @Override
    public TextWatcher getTextWatcher() {
        return super.getTextWatcher();
    }

    // ------------------------------------------------------------------ drawing

    @Override
    public void drawContent(Canvas canvas) {
        super.drawContent(canvas);
        // The caret needs a built layout, because drawCursor reads its last line.
        if (cursorVisible && editing && textLayer != null) {
            drawCursor(canvas);
        }
        // The frame needs all of these: selected, border visible, editable, selection enabled and
        // no modified state. The canvas is turned about the centre so the frame lines up with the
        // turned text.
        if (isActive() && borderVisible && isEditable && selectionEnabled && !modifiedState) {
            int save = canvas.save();
            canvas.rotate(angle, centerX, centerY);
            SelectionHandlesDrawer.INSTANCE.drawFrame(canvas, textRect, false, false);
            // Handles are drawn only while moves are allowed, matching the check in
            // handleTouchMove.
            if (moveAllowed) {
                SelectionHandlesDrawer.INSTANCE.drawHandles(canvas, textRect, 0, 0f, false);
            }
            canvas.restoreToCount(save);
        }
    }

    /** A caret after the last character while the text is typed. */
    private void drawCursor(Canvas canvas) {
        // The caret sits at the right end of the last line. Its x is the frame's left edge plus
        // the padding plus that line's right edge. The vertical offset is taken off its top and
        // bottom, as drawLayers does for the text.
        int line = textLayer.getLineCount() - 1;
        float x = textRect.left + padding + textLayer.getLineRight(line);
        float top = textRect.top + padding + textLayer.getLineTop(line) - textLayer.getVerticalOffset();
        float bottom = textRect.top + padding + textLayer.getLineBottom(line) - textLayer.getVerticalOffset();
        android.graphics.Paint caret = new android.graphics.Paint();
        caret.setColor(withAlpha(255, style.getColor()));
        // The stroke is a twentieth of the text size but at least 2 px. For example, size 60 gives
        // 3 and size 30 gives 2.
        caret.setStrokeWidth(Math.max(2f, textSize / 20f));
        int save = canvas.save();
        canvas.rotate(angle, centerX, centerY);
        canvas.drawLine(x, top, x, bottom, caret);
        canvas.restoreToCount(save);
    }

    // ------------------------------------------------------------------ touch

    /** True when the point is on the corner handle that turns and sizes the text. */
    @Override
    public boolean handleTouchMove(MotionEvent event) {
        // Only a selected text that may move and takes touches can report a handle hit.
        if (!isActive() || !moveAllowed || !touchEnabled) {
            return false;
        }
        ensureLayout();
        // The point pair at indexes 4 and 5 of the turned frame is the handle's centre.
        float[] points = styleData.getPoints();
        float dx = event.getX() - points[4];
        float dy = event.getY() - points[5];
        // Squared distances are compared, so no square root is needed. For example, a handleRadius
        // of 12 accepts points up to 24 px away.
        return dx * dx + dy * dy <= handleRadius * handleRadius * 4;
    }

    @Override
    public boolean handleTouchDown(MotionEvent event) {
        // When touches are disabled, this rejects the point before the parent's frame hit test
        // runs.
        return touchEnabled && super.handleTouchDown(event);
    }

    /** Runs the gesture of a grabbed text: move, or turn and size from the corner handle. */
    @Override
    public boolean handleTouchUp(MotionEvent event) {
        if (!touchEnabled) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The parent's isAnimated flag decides at the down event whether this gesture
                // turns and sizes the text or moves it.
                mode = isAnimated ? MODE_TRANSFORM : MODE_MOVE;
                downX = lastX = x;
                downY = lastY = y;
                downTime = event.getEventTime();
                startAngle = angle;
                startTouchAngle = touchAngle(x, y);
                // Clamped to at least 1 so that the later division never divides by zero. A down
                // exactly on the centre gives 1.
                startDistance = Math.max(1f, distance(x, y));
                startSize = textSize;
                startWidth = layoutWidth;
                startFactor = style.getScaleFactor();
                return true;
            case MotionEvent.ACTION_MOVE:
                // The shift is the step since the previous event. lastX and lastY are updated even
                // when moving is blocked, so unblocking in the middle of a drag does not make the
                // text jump.
                if (mode == MODE_MOVE && !isMoveBlocked()) {
                    shiftLeftTop(x - lastX, y - lastY);
                    notifyRectChanged();
                } else if (mode == MODE_TRANSFORM) {
                    if (!isRotateBlocked()) {
                        // The angle grows by the angle the finger swept around the centre. For
                        // example, a start angle of 10 with the finger going from 0 to 30 degrees
                        // gives 40.
                        angle = startAngle + touchAngle(x, y) - startTouchAngle;
                    }
                    // The size scales with the finger's distance from the centre. For example, a
                    // start size of 40 with the distance going from 100 to 150 gives 60. The
                    // result is kept between MIN_TEXT_SIZE and maxTextSize * maxZoom.
                    float factor = distance(x, y) / startDistance;
                    float size = Math.max(MIN_TEXT_SIZE, Math.min(startSize * factor, maxTextSize * maxZoom));
                    // The wrap width scales by the same ratio, so the lines break at the same
                    // words. A wrap width of 0 (each line at its own width) stays 0.
                    if (startWidth > 0) {
                        layoutWidth = startWidth * size / startSize;
                    }
                    textSize = size;
                    layout();
                    invalidate();
                    // The scale factor follows the same ratio. For example, a start factor of 1
                    // with the size going from 40 to 60 gives 1.5.
                    style.setScaleFactor(startFactor * size / startSize);
                    if (textScaleListener != null) {
                        textScaleListener.onTextScaleChanged(style.getScaleFactor(), getTextSizeValue());
                    }
                    notifyRectChanged();
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                // A tap must stay within the touch slop on both axes and end before the long-press
                // timeout.
                boolean tap = Math.abs(x - downX) < touchSlop && Math.abs(y - downY) < touchSlop
                    && event.getEventTime() - downTime < ViewConfiguration.getLongPressTimeout();
                // Only move-mode gestures report clicks, so a tap on the handle (transform mode)
                // reports none.
                if (tap && mode == MODE_MOVE && textClickListener != null) {
                    // lastClickTime is updated after both kinds of click, so a third quick tap
                    // also counts as a double click.
                    if (event.getEventTime() - lastClickTime < ViewConfiguration.getDoubleTapTimeout()) {
                        textClickListener.onTextDoubleClick();
                    } else {
                        textClickListener.onTextClick();
                    }
                    lastClickTime = event.getEventTime();
                }
                mode = MODE_NONE;
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture ends without any click.
                mode = MODE_NONE;
                return true;
            // Other actions, such as a second pointer going down, are not handled here.
            default:
                return false;
        }
    }

    /** Tells the outside-click listener about a tap that missed every text. */
    public void onOutsideClick() {
        if (textOutsideClickListener != null) {
            textOutsideClickListener.onTextOutsideClick();
        }
    }

    private float touchAngle(float x, float y) {
        // The angle from the centre to the point, in degrees from -180 to 180. Zero points along
        // +x, and because y grows downward the angle increases clockwise on screen.
        return (float) Math.toDegrees(Math.atan2(y - centerY, x - centerX));
    }

    private float distance(float x, float y) {
        float dx = x - centerX;
        float dy = y - centerY;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /** Moves the text so the side or center named by alignType meets the same one of rect. */
    public void alignToBounds(RectF rect, AlignType alignType) {
        // Uses the unturned frame textRect, so a turned text is aligned by its unturned frame.
        // Each type moves the text on one axis only. For example, TOP_TO_TOP with rect.top 100 and
        // bounds.top 140 gives dy = -40.
        RectF bounds = getTextBounds();
        float dx = 0f;
        float dy = 0f;
        switch (alignType) {
            case TOP_TO_TOP: dy = rect.top - bounds.top; break;
            case TOP_TO_BOTTOM: dy = rect.bottom - bounds.top; break;
            case BOTTOM_TO_BOTTOM: dy = rect.bottom - bounds.bottom; break;
            case BOTTOM_TO_TOP: dy = rect.top - bounds.bottom; break;
            case LEFT_TO_LEFT: dx = rect.left - bounds.left; break;
            case LEFT_TO_RIGHT: dx = rect.right - bounds.left; break;
            case RIGHT_TO_RIGHT: dx = rect.right - bounds.right; break;
            case RIGHT_TO_LEFT: dx = rect.left - bounds.right; break;
            case VERTICAL_CENTER: dy = rect.centerY() - bounds.centerY(); break;
            case HORIZONTAL_CENTER: dx = rect.centerX() - bounds.centerX(); break;
        }
        shiftLeftTop(dx, dy);
    }
}
