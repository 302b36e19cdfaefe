/*
 * Draws its children, then covers the area outside a target aspect ratio with bands of a resource
 * color. When both ratios are set, it also paints black bars inside what remains so the content
 * fits fallbackAspectRatio. The target is aspectRatio, or fallbackAspectRatio while aspectRatio is
 * -1; with no size or no ratio, only the children are drawn. The four Rects are reused by both
 * stages, so drawing allocates none.
 */
package com.ixlevia.clipstudio.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixlevia.posters.R;

public class TextureVideoLayout extends FrameLayout {

  /**
   * -1 means unset; ratios are width over height, as compared with viewRatio below.
   */
  private float aspectRatio = -1;
  private float fallbackAspectRatio = -1;

  private Rect topRect = new Rect();
  private Rect bottomRect = new Rect();
  private Rect leftRect = new Rect();
  private Rect rightRect = new Rect();

  private Paint bandPaint = new Paint();
  private Paint letterboxPaint = new Paint();


  public TextureVideoLayout(@NonNull Context context) {
    super(context);
    initPaints();
  }

  private void initPaints() {
    bandPaint.setColor(getContext().getResources().getColor(R.color.videoFrameBackground));
    letterboxPaint.setColor(Color.BLACK);
  }


  // Fills the space outside the target aspect ratio, then letterboxes the clip inside that area.
  @Override
  public void dispatchDraw(Canvas canvas) {
    // Children are drawn first so the bands paint over them.
    super.dispatchDraw(canvas);

    final float ratio = (aspectRatio == -1 ) ? fallbackAspectRatio: aspectRatio;
    if (getWidth() == 0 || getHeight() == 0 || ratio == -1) return;

    final TextureVideoLayout layout = this;
    // l, t, r, b start as the whole view and are narrowed to the area left inside the bands.
    int l = 0, t = 0, r = layout.getWidth(), b = layout.getHeight();
    final float viewRatio = (float)getWidth() / getHeight();

    // A wider view gets side bands: 1000x500 with ratio 1 gives l = (1000 - 500) / 2 = 250, so
    // bands cover x 0–250 and 750–1000 and the inner area is 500x500.
    if (viewRatio > ratio) {
      l = (int)((getWidth() - getHeight() * ratio) / 2f);
      leftRect.left = 0; leftRect.right = l; leftRect.top = 0; leftRect.bottom = getHeight();
      canvas.drawRect(leftRect, bandPaint);

      rightRect.left = getWidth() - l; rightRect.right = getWidth(); rightRect.top = 0; rightRect.bottom = getHeight();
      canvas.drawRect(rightRect, bandPaint);
      r = getWidth() - l;
    } else {
      // Otherwise top and bottom bands are drawn; equal ratios give t = 0 and empty bands.
      t = (int)((getHeight() - getWidth() / ratio) / 2f);
      topRect.left = 0; topRect.right = getWidth(); topRect.top = 0; topRect.bottom = t;
      canvas.drawRect(topRect, bandPaint);

      bottomRect.left = 0; bottomRect.right = getWidth(); bottomRect.top = getHeight() - t; bottomRect.bottom = getHeight();
      canvas.drawRect(bottomRect, bandPaint);
      b = getHeight() - t;
    }

    if (this.aspectRatio == -1 || this.fallbackAspectRatio == -1) return;

    float clipAspect = this.fallbackAspectRatio;
    float ratio2 = (float)(r - l) / (b - t);

    // With that 500x500 area and fallbackAspectRatio 0.5, ratio2 is 1 and lr = (500 - 250) / 2 =
    // 125, so black bars fill 125 pixels at each side.
    if (clipAspect < ratio2) {
      int lr = (int)(((r - l) - (b - t) * clipAspect) / 2f);
      leftRect.left = l; leftRect.right = l + lr; leftRect.top = t; leftRect.bottom = b;
      canvas.drawRect(leftRect, letterboxPaint);

      rightRect.left = r - lr; rightRect.right = r; rightRect.top = t; rightRect.bottom = b;
      canvas.drawRect(rightRect, letterboxPaint);
    } else {
      int tb = (int)(((b - t) - ((r - l) / clipAspect)) / 2f);

      topRect.left = l; topRect.right = r; topRect.top = t; topRect.bottom = t + tb;
      canvas.drawRect(topRect, letterboxPaint);

      bottomRect.left = l; bottomRect.right = r; bottomRect.top = b - tb; bottomRect.bottom = b;
      canvas.drawRect(bottomRect, letterboxPaint);
    }

  }

  public TextureVideoLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    initPaints();
  }

  public TextureVideoLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initPaints();
  }
}
