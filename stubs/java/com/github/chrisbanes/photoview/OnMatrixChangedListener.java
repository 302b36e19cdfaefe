package com.github.chrisbanes.photoview;

import android.graphics.RectF;

/** STAND-IN (see PhotoView): told the rectangle the image is drawn in. */
public interface OnMatrixChangedListener {
    void onMatrixChanged(RectF rect);
}
