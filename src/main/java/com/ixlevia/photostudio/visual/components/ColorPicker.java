package com.ixlevia.photostudio.visual.components;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * The eyedropper of a view: while the preview is on, a touch picks the colour under the finger
 * from what the view draws, and a loupe filled with that colour follows the finger.
 */
public class ColorPicker {

    /** Told about the picked colour, and whether it was applied when the preview closes. */
    public interface ColorPickerListener {
        void onColorPickerColorChanged(int color);

        void onColorPickerHide(boolean isColorApplied);
    }

    /** Draws the content that the colour is picked from. */
    public interface DrawListener {
        void onDraw(Canvas canvas);
    }

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ColorPickerListener listener;
    private DrawListener drawListener;
    private boolean previewEnabled;
    private Bitmap snapshot;
    private int color = Color.WHITE;
    private float x = -1f;
    private float y = -1f;

    public ColorPicker() {
        ringPaint.setStyle(Paint.Style.STROKE);
    }

    public void setListener(ColorPickerListener listener) {
        this.listener = listener;
    }

    public void setDrawListener(DrawListener drawListener) {
        this.drawListener = drawListener;
    }

    public boolean isPreviewEnabled() {
        return previewEnabled;
    }

    public void setPreviewEnabled(boolean previewEnabled) {
        this.previewEnabled = previewEnabled;
        if (!previewEnabled) {
            release();
        }
    }

    public boolean isHidden() {
        return !previewEnabled;
    }

    public int getColor() {
        return color;
    }

    /** Starts a new pick: the loupe is put back in the middle and the preview is shown. */
    public void resetPreview() {
        x = -1f;
        y = -1f;
        release();
        previewEnabled = true;
    }

    /** Ends the pick and tells the listener whether the colour was applied. */
    public void hide(boolean isColorApplied) {
        setPreviewEnabled(false);
        if (listener != null) {
            listener.onColorPickerHide(isColorApplied);
        }
    }

    public void release() {
        if (snapshot != null) {
            snapshot.recycle();
            snapshot = null;
        }
    }

    /** Draws the loupe: a circle of the picked colour with a ring that stands out from it. */
    public void draw(Canvas canvas) {
        if (!previewEnabled) {
            return;
        }
        float radius = Math.min(canvas.getWidth(), canvas.getHeight()) / 12f;
        float cx = x < 0 ? canvas.getWidth() / 2f : x;
        float cy = y < 0 ? canvas.getHeight() / 2f : y - radius * 1.5f;
        fillPaint.setColor(color);
        canvas.drawCircle(cx, cy, radius, fillPaint);
        ringPaint.setStrokeWidth(radius / 8f);
        ringPaint.setColor(Color.luminance(color) > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(cx, cy, radius, ringPaint);
    }

    /** Picks the colour under the touch while the preview is on; true when the touch was taken. */
    public boolean handleTouch(View view, MotionEvent event) {
        if (!previewEnabled || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || snapshot == null) {
            release();
            snapshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(snapshot);
            if (drawListener != null) {
                drawListener.onDraw(canvas);
            } else {
                view.draw(canvas);
            }
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            x = Math.max(0f, Math.min(event.getX(), view.getWidth() - 1f));
            y = Math.max(0f, Math.min(event.getY(), view.getHeight() - 1f));
            color = snapshot.getPixel((int) x, (int) y) | 0xFF000000;
            if (listener != null) {
                listener.onColorPickerColorChanged(color);
            }
            view.invalidate();
        }
        return true;
    }
}
