/*
 * A MaterialCardView that implements Material's CircularRevealWidget contract. Its drawing and
 * opacity go to MaterialCardView's own implementations.
 */
package ui.reveal;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import com.google.android.material.card.MaterialCardView;

import com.google.android.material.circularreveal.CircularRevealWidget;

public class CircularRevealCardView extends MaterialCardView implements CircularRevealWidget {

  protected CircularRevealCardView() {
    super(null, null, 0);
  }

  @Override
  public void destroyCircularRevealCache() {
    throw null;
  }

  @Override
  public void buildCircularRevealCache() {
    throw null;
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
  }

  @Override
  public boolean isOpaque() {
    return super.isOpaque();
  }

  /**
   * Calls super.draw directly, so a caller reaches the card's drawing without going through any
   * override of draw.
   */
  @Override
  public void actualDraw(Canvas canvas) {
    super.draw(canvas);
  }

  /**
   * Like actualDraw, this reports MaterialCardView's opacity unchanged.
   */
  @Override
  public boolean actualIsOpaque() {
    return super.isOpaque();
  }

  @Override
  public void setRevealInfo(@Nullable CircularRevealWidget.RevealInfo revealInfo) {
    throw null;
  }

  @Override
  @Nullable
  public CircularRevealWidget.RevealInfo getRevealInfo() {
    throw null;
  }

  @Override
  public void setCircularRevealOverlayDrawable(@Nullable Drawable drawable) {
    throw null;
  }

  @Nullable
  public Drawable getCircularRevealOverlayDrawable() {
    throw null;
  }

  @Override
  public void setCircularRevealScrimColor(int color) {
    throw null;
  }

  @Override
  public int getCircularRevealScrimColor() {
    throw null;
  }
}
