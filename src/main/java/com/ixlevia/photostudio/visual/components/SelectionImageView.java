/*
 * Image view that marks itself as selected. The image is clipped to a rounded rectangle and
 * outlined with a selection-colored stroke. A filled square holding a selection icon sits in its
 * top-right corner. Geometry is rebuilt in onSizeChanged and only read in onDraw.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.ixlevia.posters.R;

public class SelectionImageView extends androidx.appcompat.widget.AppCompatImageView {
  private final RectF bounds = new RectF();

  /**
   * One paint serves both the stroke and the icon background; onDraw switches its style before
   * each use.
   */
  private Paint strokePaint;

  private final Path clipPath = new Path();
  private float cornerRadius;

  private final RectF iconRect = new RectF();
  private Drawable selectionIcon;
  private int iconSize;

  public SelectionImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView();
  }

  public SelectionImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initView();
  }

  private void initView() {
    strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    strokePaint.setColor(ContextCompat.getColor(getContext(), R.color.selection_color));

    selectionIcon = ContextCompat.getDrawable(getContext(), R.drawable.selection_icon);
    iconSize = getResources().getDimensionPixelSize(R.dimen.selection_icon_size);
    cornerRadius = getResources().getDimension(R.dimen.corner_radius);
    // Bounds at the origin let onDraw place the icon by translating the canvas.
    selectionIcon.setBounds(0, 0, iconSize, iconSize);

    int strokeWidth = getResources().getDimensionPixelSize(R.dimen.selection_stroke_width);
    strokePaint.setStrokeWidth(strokeWidth);
  }

  @Override
  public void onDraw(Canvas canvas) {

    // Clipping the drawing area to avoid drawing outside our rounded rect

    canvas.clipPath(clipPath);

    // Drawing image

    super.onDraw(canvas);

    // Drawing stroke

    strokePaint.setStyle(Paint.Style.STROKE);

    canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, strokePaint);

    // Drawing icon background rect

    strokePaint.setStyle(Paint.Style.FILL);

    canvas.drawRoundRect(iconRect, cornerRadius , cornerRadius, strokePaint);

    // Drawing icon

    canvas.translate(iconRect.left, iconRect.top);

    selectionIcon.draw(canvas);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    bounds.set(0, 0, w, h);

    clipPath.rewind();
    clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);

    // Done after the clip path is built, so the clip covers the full view while the stroke,
    // centered on its path, lies fully inside it.
    bounds.inset(strokePaint.getStrokeWidth()/2, strokePaint.getStrokeWidth()/2);

    iconRect.set(0, 0, iconSize, iconSize);

    // Places the icon square two stroke widths in from the right and top: width 200, icon 40 and
    // stroke 4 give left 152 and top 8.
    iconRect.offset(w - iconSize - 2 * strokePaint.getStrokeWidth(), 2 * strokePaint.getStrokeWidth());
  }
}
