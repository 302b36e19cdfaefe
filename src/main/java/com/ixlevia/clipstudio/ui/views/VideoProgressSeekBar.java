/*
 * Seek bar that also paints two time labels near its top, formatted by AppConstants.timeFormat:
 * the elapsed time for the current progress on the left and the total duration on the right.
 */
package com.ixlevia.clipstudio.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.ixlevia.photostudio.utils.AppConstants;

public class VideoProgressSeekBar extends AppCompatSeekBar {

  private Paint timePaint;
  private long duration;

  public VideoProgressSeekBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPaint();
  }

  public VideoProgressSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initPaint();
  }

  private void initPaint() {
    timePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    timePaint.setColor(Color.WHITE);
    timePaint.setAlpha(140);
  }

  // Draws the elapsed time on the left and the total duration on the right.
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    timePaint.setTextSize(getHeight()/ 3);
    // Elapsed time is progress scaled by duration / max in long arithmetic, e.g. progress 50 of
    // max 100 with duration 120000 gives 60000; a max of 0 makes the division throw.
    String text = formatTime(getProgress() * duration / getMax());
    canvas.drawText(text, (int)(getHeight() * 0.08), getHeight() / 4, timePaint);

    text = formatTime(duration);
    // Right-aligned by subtracting the text's measured width and the same 8%-of-height inset used
    // on the left.
    canvas.drawText(text, getWidth() - timePaint.measureText(formatTime(duration)) - (int)(getHeight() * 0.08), getHeight() / 4, timePaint);
  }

  /**
   * Nothing is redrawn here; the value is read on the next onDraw, and until it is set both labels
   * format 0.
   */
  public void setDuration(long duration) {
    this.duration = duration;
  }

  private String formatTime(long progress) {
    return AppConstants.timeFormat.format(progress);
  }
}
