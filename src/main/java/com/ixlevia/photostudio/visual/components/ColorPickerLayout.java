/*
 * Wraps its child views in a RelativeLayout that draws a colour-pick preview on top of them and
 * sends touches to that preview. Drawing goes through dispatchDraw, which paints a cached bitmap
 * when one is usable and otherwise draws the children and then the ColorPicker over them. The
 * picker also holds a callback into the plain RelativeLayout drawing. Touch events reach the
 * picker both when intercepted on their way to children and through this view's own touch
 * listener. On detach the picker is released and its callbacks are cleared.
 */
package com.ixlevia.photostudio.visual.components;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import co.mobiwise.materialintro.view.MaterialIntroView;

import com.ixlevia.photostudio.listeners.OnPreTouchListener;

import app.context.StudioLib;
import com.ixlevia.posters.R;
import prefs.PreferenceStore;

public class ColorPickerLayout extends RelativeLayout implements View.OnTouchListener {
    private final ColorPicker colorPickerPreview;
    private MaterialIntroView introView;
    private Bitmap cacheBitmap;

    public ColorPickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        colorPickerPreview = new ColorPicker();
        // The callback draws the children through RelativeLayout's dispatchDraw, skipping the
        // override below, so the picker can ask for the children without drawing itself again.
        colorPickerPreview.setDrawListener(this::superDispatchDraw);
        // Registering itself as touch listener sends the picker the events that reach this view
        // directly, including those it intercepted.
        setOnTouchListener(this);
    }

    /**
     * Unwraps base contexts until an Activity appears, and returns null when the chain ends at a
     * context that is not a ContextWrapper.
     */
    private Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private void superDispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    public void setOnPreTouchListener(OnPreTouchListener listener) {
    }

    public void dismissIntro() {
        if (introView != null) {
            introView.dismiss();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // A usable cached bitmap replaces both the children and the picker, drawn unscaled at the
        // origin.
        if (cacheBitmap != null && !cacheBitmap.isRecycled()) {
            canvas.drawBitmap(cacheBitmap, 0, 0, null);
        } else {
            super.dispatchDraw(canvas);
            // The picker is drawn after the children so it sits on top of them.
            colorPickerPreview.draw(canvas);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    public void setPreviewEnabled(boolean previewEnabled) {
        colorPickerPreview.setPreviewEnabled(previewEnabled);
        // Invalidating reruns dispatchDraw so the preview change shows at once.
        invalidate();
    }
    
    public boolean isPreviewEnabled() {
        return colorPickerPreview.isPreviewEnabled();
    }

    /** Ends the colour pick, telling the listener whether the colour was applied. */
    public void hidePreview(boolean isColorApplied) {
        colorPickerPreview.hide(isColorApplied);
        invalidate();
    }

    public boolean isIntroVisible() {
        return introView != null && introView.getVisibility() == View.VISIBLE;
    }
    
    public int getColor() {
        return colorPickerPreview.getColor();
    }
    
    public ColorPicker getColorPickerPreview() {
        return colorPickerPreview;
    }
    
    public Bitmap getDrawingCacheBitmap() {
        return cacheBitmap;
    }

    public void showHint() {
        // Once the flag reads true it is overwritten with "0" before the overlay is shown.
        PreferenceStore preferences = StudioLib.getRemoteConfig();
        if (preferences.getBoolean("SHOW_COLOR_PICKER_MESSAGE")) {
            preferences.setString("SHOW_COLOR_PICKER_MESSAGE", "0");
            // findActivity may give null here, and that value is passed to HelpOverlay as it is.
            introView = HelpOverlay.show(findActivity(getContext()), null, R.string.colorPickerMessage, null);
        }

        // The preview is reset on every call, whether or not the hint was shown.
        colorPickerPreview.resetPreview();
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropping the bitmap and clearing both picker callbacks leaves the picker with no
        // reference to this layout or to the client listener.
        cacheBitmap = null;
        this.setDrawingCacheEnabled(false);
        colorPickerPreview.release();
        colorPickerPreview.setListener(null);
        colorPickerPreview.setDrawListener(null);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The picker sees every event bound for a child first. Returning true makes Android cancel
        // the child's gesture and route the rest of the events to onTouch.
        return colorPickerPreview.handleTouch(this, ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return colorPickerPreview.handleTouch(v, event);
    }
    
    public void setListener(ColorPicker.ColorPickerListener listener) {
        colorPickerPreview.setListener(listener);
    }
}
