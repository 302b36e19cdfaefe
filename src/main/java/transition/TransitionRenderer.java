/*
 * Draws one frame of a transition for a bitmap onto a canvas. Progress is currentTime divided by
 * duration. A single Paint is reused across calls, so each drawing branch sets its alpha before
 * drawing. BLIND_HORIZONTAL and MOVE size their motion from the first entry of the text cookie
 * list, so that list must be non-empty for them.
 */
package transition;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.ixlevia.clipstudio.utils.transitions.TransitionAlgorithm;
import com.ixlevia.photostudio.data.MultiTextCookie;

public class TransitionRenderer {
    private Paint paint = new Paint();

    public void render(TransitionAlgorithm algorithm, Bitmap original, Canvas canvas, Rect initialRect,
                       long currentTime, long duration, MultiTextCookie textCookieList) {
        switch (algorithm) {
            case NONE:
                break;

            case FADE_IN:
                // Alpha rises linearly with progress; with duration 1000 and currentTime 500 it is
                // (int)(500*0.255)=127.
                paint.setAlpha((int) (currentTime * (255f / duration)));

                if (initialRect == null) {
                    canvas.drawBitmap(original, 0, 0, paint);
                } else {
                    // A null source rect draws the whole bitmap scaled into initialRect.
                    canvas.drawBitmap(original, null, initialRect, paint);
                }

                break;

            case FADE_OUT:
                // The mirror of FADE_IN: the same example gives 255-127=128.
                paint.setAlpha(0xFF - (int) (currentTime * (255f / duration)));

                if (initialRect == null) {
                    canvas.drawBitmap(original, 0, 0, paint);
                } else {
                    canvas.drawBitmap(original, null, initialRect, paint);
                }

                break;

            case BLIND_HORIZONTAL:
                paint.setAlpha(0xFF);
                // Strip height is the cookie height times the bitmap height over ten, at least 1;
                // a cookie height of 0.5 on a 400-pixel bitmap gives 20.
                int blindHeight = Math.max(1, (int) (textCookieList.getTextCookieList().get(0).getHeight() * original.getHeight() / 10.0F));
                // Only the part of each strip below blindHeight*progress is drawn; with
                // blindHeight 20 at progress 0.25 that is rows 5 to 20, so the strips shrink
                // toward their bottoms as time passes.
                Rect rectSrcDst = new Rect(0, (int) (blindHeight * ((float) currentTime / duration)), original.getWidth(), blindHeight);
                if (initialRect != null) {
                    canvas.save();
                    // Here initialRect only shifts the bitmap to its top-left corner without
                    // scaling, and the save/restore pair undoes the shift.
                    canvas.translate(initialRect.left, initialRect.top);
                }

                // Integer division drops any remainder; a 410-pixel bitmap with 20-pixel strips
                // draws 20 strips, so its last 10 rows are not drawn.
                int blindCount = original.getHeight() / blindHeight;
                for (int i = 0; i < blindCount; i++) {
                    // Using one rect as both source and destination keeps each strip unscaled at
                    // its own position.
                    canvas.drawBitmap(original, rectSrcDst, rectSrcDst, paint);
                    rectSrcDst.offset(0, blindHeight);
                }

                if (initialRect != null) {
                    canvas.restore();
                }

                break;

            case MOVE:
                int initialOffset, moveDirection;

                if (initialRect != null) {
                    // Only the rect's top is used; the bitmap is drawn unscaled at x offset 0 plus
                    // the horizontal movement.
                    initialOffset = initialRect.top;
                } else {
                    initialOffset = 0;
                }

                // A cookie centered right of the middle moves the bitmap right; with cx 0.7 on a
                // 500-pixel bitmap the full shift is 0.7*500*1.1=385 pixels.
                if (textCookieList.getTextCookieList().get(0).getCx() > 0.5) {
                    moveDirection = (int) (textCookieList.getTextCookieList().get(0).getCx() * original.getWidth() * 1.10F);
                } else {
                    // Otherwise it moves left by the cookie's right edge plus 10 percent; cx 0.2
                    // and width 0.3 on 500 pixels gives -275.
                    moveDirection = -(int) ((textCookieList.getTextCookieList().get(0).getCx() + textCookieList.getTextCookieList().get(0).getWidth()) *
                            original.getWidth() * 1.10F);
                }

                paint.setAlpha(0xFF);

                float offsetX = (moveDirection * ((float) currentTime / duration));
                canvas.translate(offsetX, initialOffset);
                canvas.drawBitmap(original, 0, 0, paint);
                // Translating back by the same amounts restores the canvas for the caller without
                // a save/restore pair.
                canvas.translate(-offsetX, -initialOffset);
                break;

            default:
                break;
        }
    }
}
