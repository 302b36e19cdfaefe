package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * STAND-IN for chrisbanes PhotoView (published only on JitPack, which no registry here serves): an
 * image view that tells its listener the rectangle the image is drawn in whenever the image or the
 * view's frame changes. It has no pinch zoom.
 */
public class PhotoView extends AppCompatImageView {
    private OnMatrixChangedListener matrixChangeListener;

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
        matrixChangeListener = listener;
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        super.setImageDrawable(drawable);
        notifyMatrixChanged();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        notifyMatrixChanged();
        return changed;
    }

    private void notifyMatrixChanged() {
        Drawable drawable = getDrawable();
        if (matrixChangeListener == null || drawable == null) {
            return;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        getImageMatrix().mapRect(rect);
        rect.offset(getPaddingLeft(), getPaddingTop());
        matrixChangeListener.onMatrixChanged(rect);
    }
}
