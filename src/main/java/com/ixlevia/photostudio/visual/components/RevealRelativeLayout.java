/*
 * Relative layout that hands its effect to a RippleEffect helper. Children are drawn first and the
 * effect is painted over them. Every touch event goes to the helper, whose result is returned
 * instead of calling super.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class RevealRelativeLayout extends RelativeLayout {
  private RippleEffect revealHelper;

  public RevealRelativeLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public RevealRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    setupRevealHelper();
  }

  private void setupRevealHelper() {
    revealHelper = new RippleEffect(this);
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
    revealHelper.drawRipple(canvas);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    return revealHelper.onTouch(event);
  }
}
