/*
 * A text overlay that renders its text into a bitmap and draws it onto a Canvas at a given time,
 * optionally animating its entry and exit. Both visibility and the transition windows come from
 * the text cookie's interval. draw looks up the transition effect by id, fetches the cached bitmap
 * for the target size, and then chooses the entry algorithm, the exit algorithm or a plain copy.
 * Only the text cookie is parcelled; the renderer and the bitmap cache start empty after
 * unparcelling.
 */
package com.ixlevia.clipstudio.coreclip.models;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixlevia.clipstudio.data.TransitionEffect;
import com.ixlevia.clipstudio.data.VideoTextCookie;
import com.ixlevia.clipstudio.utils.transitions.TransitionAlgorithm;

import java.util.Arrays;

import text.TextRenderer;

import transition.TransitionRenderer;
import transition.TransitionEffectRegistry;

public class OverlayTextItem extends OverlayItem {
    private VideoTextCookie textCookie;
    private TransitionRenderer renderer = new TransitionRenderer();
    /**
     * Reused across draw calls while it is unrecycled and matches the requested size.
     */
    private Bitmap cachedBitmap;

    @Override
    public OverlayType getType() {
        return OverlayType.TEXT;
    }

    @Override
    public boolean isVisible(int ms) {
        // Both interval ends are taken from the text cookie, which must be set before this is
        // called.
        return textCookie.getInterval().contains(ms);
    }

    public void draw(int ms, Rect rect, Canvas canvas) {
        TransitionEffect effect = TransitionEffectRegistry.getInstance().get(textCookie.getTransitionEffectId());
        Bitmap bitmap = getBitmap(rect.width(), rect.height());
        // The entry window runs from start to start plus the effect duration and is tested first,
        // so it wins when the two windows overlap. For example, with start 1000, duration 500 and
        // ms 1200, elapsed is 200 of 500.
        if (effect.getFirstAlgorithm() != TransitionAlgorithm.NONE
                && textCookie.getInterval().getTimeStart() <= ms
                && textCookie.getInterval().getTimeStart() + textCookie.getTransitionEffectDuration() >= ms) {
            long elapsed = ms - textCookie.getInterval().getTimeStart();
            long duration = textCookie.getTransitionEffectDuration();
            renderer.render(effect.getFirstAlgorithm(), bitmap, canvas, rect, elapsed, duration, textCookie.getTextCookie());
        } else if (effect.getSecondAlgorithm() != TransitionAlgorithm.NONE
                && textCookie.getInterval().getTimeEnd() >= ms
                && textCookie.getInterval().getTimeEnd() - textCookie.getTransitionEffectDuration() <= ms) {
            // The exit window runs from end minus the duration to end, and elapsed counts up to
            // the duration: with end 5000, duration 500 and ms 4800, elapsed is 300.
            long duration = textCookie.getTransitionEffectDuration();
            long elapsed = duration - textCookie.getInterval().getTimeEnd() + ms;
            renderer.render(effect.getSecondAlgorithm(), bitmap, canvas, rect, elapsed, duration, textCookie.getTextCookie());
        } else {
            // With no active transition, the whole bitmap is copied into rect.
            canvas.drawBitmap(bitmap, new Rect(0, 0, rect.width(), rect.height()), rect, null);
        }
    }

    public Bitmap getBitmap(int width, int height) {
        // A size change, for example after a resize, re-renders the text at the new dimensions.
        if (cachedBitmap == null || cachedBitmap.isRecycled()
                || cachedBitmap.getWidth() != width || cachedBitmap.getHeight() != height) {
            int[] pixels = new int[width*height];
            Arrays.fill(pixels, 0);
            // The renderer runs synchronously on the pixel buffer before the bitmap is built from
            // it as ARGB_8888.
            new TextRenderer(pixels, null, width, height, textCookie.getTextCookie()).run();
            cachedBitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        }
        return cachedBitmap;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Only the text cookie is written; the renderer and cached bitmap are not parcelled.
        dest.writeParcelable(this.textCookie, flags);
    }

    protected OverlayTextItem(Parcel in) {
        super(in);
        this.textCookie = in.readParcelable(VideoTextCookie.class.getClassLoader());
    }

    public static final Parcelable.Creator<OverlayTextItem> CREATOR = new Parcelable.Creator<OverlayTextItem>() {
        @Override
        public OverlayTextItem createFromParcel(Parcel source) {
            return new OverlayTextItem(source);
        }

        @Override
        public OverlayTextItem[] newArray(int size) {
            return new OverlayTextItem[size];
        }
    };
}
