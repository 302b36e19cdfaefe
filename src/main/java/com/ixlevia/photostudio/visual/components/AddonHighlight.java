/*
 * Image view that paints its normal image and then overlays a square badge drawable, sized from a
 * dimension resource, against its top and right edges. The badge is loaded once at construction.
 * onDraw skips all painting, badge included, when the current image is a bitmap drawable whose
 * bitmap is null or recycled.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.ixlevia.posters.R;

public class AddonHighlight extends AppCompatImageView {

    /**
     * Badge drawable. It is null when the resource lookup returns nothing, and then no badge is
     * drawn.
     */
    private Drawable icon;
    private int iconSize;

    public AddonHighlight(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupIcon();
    }

    public AddonHighlight(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupIcon();
    }

    private void setupIcon() {
        icon = ContextCompat.getDrawable(getContext(), R.drawable.ic_new_category);
        if (icon != null) {
            // Bounds are set once, as a square at the origin; onDraw moves the canvas rather than
            // the bounds.
            iconSize = getResources().getDimensionPixelSize(R.dimen.addon_highlight_icon_size);
            //noinspection SuspiciousNameCombination
            icon.setBounds(0, 0, iconSize, iconSize);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable) drawable).getBitmap();
            // Drawing a recycled bitmap throws, so the whole draw is skipped instead.
            if (b == null || b.isRecycled()) {
                return;
            }
        }
        super.onDraw(canvas);

        if (icon != null) {
            int saveCount = canvas.save();
            // Moves the origin so the square lands flush with the right edge. For example, width
            // 200 and size 24 put it at x 176.
            canvas.translate(getWidth() - iconSize, 0);
            icon.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }

}
