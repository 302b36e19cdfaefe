/*
 * Keeps the picked colour as an HSV triple plus a separate alpha, and derives the shown colour
 * from both. onSizeChanged lays the square and strips out from the view size; onDraw rebuilds the
 * gradients from the current hue and puts markers where the values lie. A touch picks its region
 * on ACTION_DOWN, and each later event of that gesture rewrites the matching HSV or alpha value,
 * redraws, and tells both listeners. setColor and setColors load a colour from outside, and
 * setActive hides the view and reports once.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/**
 * The colour picker of the colour panel: a saturation/brightness square, a hue strip and, when
 * alpha is allowed, an opacity strip. Every change goes to the panel (for its scrollbar) and to
 * the listener; hiding it tells the listener whether the colour was applied.
 */
public class PaletteView extends View {

    /** The panel side: keeps the scrollbar on the picked colour. */
    public interface PaletteListener {
        void onScrollbarColorChanged(int color);
    }

    /** The screen side: the colour while it is picked, and whether it was applied at the end. */
    public interface Listener {
        void onPaletteViewColorChanged(int color);

        void onPaletteViewHide(boolean isColorApplied);
    }

    /**
     * Red sits at both ends, so hue 0 at the top and 360 at the bottom match. With null positions
     * the seven stops are spaced evenly, so each of the six bands spans 60 degrees, the same
     * mapping that onDraw and onTouchEvent use.
     */
    private static final int[] HUES = {0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000};

    private final PaletteListener paletteListener;
    private final boolean useAlpha;
    private Listener listener;
    /**
     * Hue 0, saturation 0 and value 1 with alpha 255 give opaque white until a colour is set.
     */
    private final float[] hsv = {0f, 0f, 1f};
    private int alpha = 255;
    private int secondColor = Color.BLACK;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF squareRect = new RectF();
    private final RectF hueRect = new RectF();
    private final RectF alphaRect = new RectF();
    /**
     * 0 means no drag, 1 the square, 2 the hue strip and 3 the alpha strip. It is chosen only on
     * ACTION_DOWN, so a finger that slides out of a region keeps editing that region.
     */
    private int dragging;

    public PaletteView(Context context, PaletteListener paletteListener, boolean useAlpha) {
        super(context);
        this.paletteListener = paletteListener;
        this.useAlpha = useAlpha;
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(4f * getResources().getDisplayMetrics().density);
        markerPaint.setColor(Color.WHITE);
    }

    public void setPaletteViewListener(Listener listener) {
        this.listener = listener;
    }

    public int getSelectedColor() {
        return Color.HSVToColor(alpha, hsv);
    }

    public void setColor(int color, boolean notify) {
        Color.colorToHSV(color, hsv);
        // colorToHSV ignores alpha, so alpha is kept apart; without alpha support the colour is
        // forced opaque.
        alpha = useAlpha ? Color.alpha(color) : 255;
        invalidate();
        if (notify) {
            notifyColor();
        }
    }

    /** Shows the picker on a colour; the second colour is the one the scrollbar starts from. */
    public void setColors(int color, int secondColor, boolean notify) {
        this.secondColor = secondColor;
        setColor(color, notify);
    }

    public int getSecondColor() {
        return secondColor;
    }

    /** Hides the picker when it is shown, telling the listener whether its colour was applied. */
    public void setActive(boolean isColorApplied) {
        // The visibility check stops a second call from reporting the hide again.
        if (getVisibility() == VISIBLE) {
            setVisibility(GONE);
            if (listener != null) {
                listener.onPaletteViewHide(isColorApplied);
            }
        }
    }

    private void notifyColor() {
        int color = getSelectedColor();
        if (paletteListener != null) {
            paletteListener.onScrollbarColorChanged(color);
        }
        if (listener != null) {
            listener.onPaletteViewColorChanged(color);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float gap = 12f * getResources().getDisplayMetrics().density;
        float strip = 28f * getResources().getDisplayMetrics().density;
        // Example at density 1 with w=300, h=200 and alpha: the strips take 80, the square spans
        // 12..208 by 12..188, hue 220..248 and alpha 260..288. The max keeps the square at least 1
        // pixel wide and high, so the divisions in onTouchEvent never divide by zero.
        float stripsWidth = useAlpha ? 2 * (strip + gap) : strip + gap;
        squareRect.set(gap, gap, Math.max(gap + 1, w - stripsWidth - gap), Math.max(gap + 1, h - gap));
        hueRect.set(squareRect.right + gap, gap, squareRect.right + gap + strip, squareRect.bottom);
        alphaRect.set(hueRect.right + gap, gap, hueRect.right + gap + strip, squareRect.bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int hueColor = Color.HSVToColor(new float[]{hsv[0], 1f, 1f});
        // Left to right runs from white to the pure hue (saturation), top to bottom from white to
        // black (value), and MULTIPLY combines them.
        Shader saturation = new LinearGradient(squareRect.left, 0, squareRect.right, 0, Color.WHITE, hueColor, Shader.TileMode.CLAMP);
        Shader value = new LinearGradient(0, squareRect.top, 0, squareRect.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        paint.setShader(new ComposeShader(value, saturation, PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(squareRect, paint);
        paint.setShader(new LinearGradient(0, hueRect.top, 0, hueRect.bottom, HUES, null, Shader.TileMode.CLAMP));
        canvas.drawRect(hueRect, paint);
        if (useAlpha) {
            int opaque = Color.HSVToColor(hsv);
            // Runs from the opaque colour at the top to the same RGB at zero alpha, matching the
            // top-is-255 mapping used for the marker and touches.
            paint.setShader(new LinearGradient(0, alphaRect.top, 0, alphaRect.bottom, opaque, opaque & 0x00FFFFFF, Shader.TileMode.CLAMP));
            canvas.drawRect(alphaRect, paint);
        }
        paint.setShader(null);

        // These positions invert the touch mapping, so the marker lands where the finger was.
        float sx = squareRect.left + hsv[1] * squareRect.width();
        float sy = squareRect.top + (1f - hsv[2]) * squareRect.height();
        canvas.drawCircle(sx, sy, markerPaint.getStrokeWidth() * 2, markerPaint);
        float hy = hueRect.top + hsv[0] / 360f * hueRect.height();
        canvas.drawLine(hueRect.left, hy, hueRect.right, hy, markerPaint);
        if (useAlpha) {
            float ay = alphaRect.top + (1f - alpha / 255f) * alphaRect.height();
            canvas.drawLine(alphaRect.left, ay, alphaRect.right, ay, markerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (squareRect.contains(x, y)) {
                dragging = 1;
            } else if (x >= hueRect.left && x <= hueRect.right) {
                dragging = 2;
            } else if (useAlpha && x >= alphaRect.left && x <= alphaRect.right) {
                dragging = 3;
            } else {
                dragging = 0;
            }
        }
        if (dragging == 0) {
            return false;
        }
        if (dragging == 1) {
            hsv[1] = clamp((x - squareRect.left) / squareRect.width());
            hsv[2] = 1f - clamp((y - squareRect.top) / squareRect.height());
        } else if (dragging == 2) {
            // Example: a touch halfway down the strip gives 0.5 * 360 = 180, cyan.
            hsv[0] = clamp((y - hueRect.top) / hueRect.height()) * 360f;
        } else {
            // Example: a quarter of the way down gives round(0.75 * 255) = 191.
            alpha = Math.round((1f - clamp((y - alphaRect.top) / alphaRect.height())) * 255f);
        }
        // The lifting event's position is applied first, and the drag ends only afterwards.
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            dragging = 0;
        }
        invalidate();
        // Called on every event of a drag, so listeners receive each colour along the way, not
        // only the final one.
        notifyColor();
        return true;
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
