/*
 * Draws a catalogue element image that can be rotated about its centre and can carry lock marks. A
 * bitmap-backed image can get a full-size lock overlay, and non-premium users can also get a
 * corner badge whose extra shape depends on specCondition. The badge appears only when the
 * condition is positive, showLock is on, and the pack id that ClipartTextureResolver returns is
 * above zero and installed. configure prepares the fill rectangle used with condition 6.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.VectorDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixlevia.photostudio.utils.BitmapUtils;
import com.ixlevia.photostudio.utils.ClipartTextureResolver;

import app.context.StudioLib;
import com.ixlevia.posters.R;

public class CustomElementView extends ImageView {
    /**
     * Each constructor reloads this static field, so every instance draws the most recently loaded
     * overlay.
     */
    private static Drawable lockDrawable;
    /**
     * A scratch rectangle shared by all instances and refilled just before each use in onDraw.
     */
    private static Rect tmpRect = new Rect();
    private int categoryId;
    private Bitmap lockBitmap;
    private boolean showLock = true;
    /**
     * Zero turns the badge off, 4 adds a corner triangle and 6 adds a filled rectangle.
     */
    private int specCondition = 0;
    private float rotateAngle = 0;
    private Paint trianglePaint;
    private Path trianglePath;
    private float triangleSize;
    private Paint fillPaint;
    private Rect fillRect;

    /**
     * When true, and a live bitmap is drawn, lockDrawable covers the whole drawing rectangle.
     */
    public boolean locked;
    
    public CustomElementView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomElementView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
        
        lockBitmap = BitmapUtils.decodeResource(getResources(), R.drawable.lockBadge);
        trianglePath = new Path();
        trianglePaint = new Paint();
        trianglePaint.setColor(getResources().getColor(R.color.triangleColor));
        // The triangle legs are 1.7 times the badge width, so a 40 px badge gives 68 px legs.
        triangleSize = lockBitmap.getWidth() * 1.7f;
        // The triangle's corners are (0,0), (size,0) and (size,size), forming a top edge and a
        // right edge, so shifted left by its size it fills the view's top-right corner.
        trianglePath.moveTo(0, 0);
        trianglePath.lineTo(triangleSize, 0);
        trianglePath.lineTo(triangleSize, triangleSize);
        trianglePath.close();

        lockDrawable = context.getResources().getDrawable(R.drawable.lockOverlay);
    }    

    private void loadLockBitmap() {
        // The badge bitmap is decoded again if it is missing or was recycled.
        if (lockBitmap == null || lockBitmap.isRecycled()) {
            lockBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lockBadge);
        }
    }
    
    private void drawLock(Canvas canvas) {
        if (specCondition > 0 && showLock) {
        	// The resolver maps this view's id and the condition to a pack id, and the badge is
        	// drawn only when that pack is installed.
        	int necessaryPackId = ClipartTextureResolver.getInstance().getItemAlpha(getId(), specCondition);
        	if (necessaryPackId > 0 && StudioLib.getPacksStore().isPackInstalled(necessaryPackId)) {
                loadLockBitmap();
                // The origin moves to the top-right corner, so a badge drawn at minus its width
                // lines up with the right edge; the last translate undoes this.
                canvas.translate(getMeasuredWidth(), 0);
                if (specCondition == 4) {
                    // The canvas shifts left by the triangle size for the triangle and back again,
                    // so the badge offsets stay relative to the right edge.
                    canvas.translate(-triangleSize, 0);
                    canvas.drawPath(trianglePath, trianglePaint);
                    canvas.translate(triangleSize, 0);
                }
                // Drawn only if an earlier configure call built the paint and rectangle.
                if (specCondition == 6 && fillRect != null && fillPaint != null) {
                    canvas.drawRect(fillRect, fillPaint);
                }
                canvas.drawBitmap(lockBitmap, -lockBitmap.getWidth(), 0, null);
                canvas.translate(-getMeasuredWidth(), 0);
            }
        }
    }
    
    private Bitmap getCurrBitmap() {
        Bitmap currBitmap;
        Drawable drawable = getDrawable();

        // Vector and other non-bitmap drawables give null, which makes onDraw use plain drawing
        // with no rotation and no lock overlay.
        if (drawable instanceof VectorDrawable) {
            currBitmap = null;
        } else if (drawable instanceof StateListDrawable) {
            StateListDrawable stateListDrawable = (StateListDrawable) drawable;

            if (!(stateListDrawable.getCurrent() instanceof BitmapDrawable)) {
                currBitmap = null;
            } else {
                currBitmap = ((BitmapDrawable) stateListDrawable.getCurrent()).getBitmap();
            }
        } else if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            currBitmap = bitmapDrawable.getBitmap();
        } else {
            currBitmap = null;
        }

        return currBitmap;
    }

    public void configure(int specCondition, int fillTriangleOffset) {
        // A fill rectangle is built only for condition 6 with a positive offset: a top bar of 20
        // gives an inset of 40, and an offset of 200 gives Rect(40, 40, 160, 160). Paint and
        // rectangle from an earlier call stay otherwise.
        if (specCondition == 6 && fillTriangleOffset > 0) {
            fillPaint = new Paint();
            fillPaint.setColor(getResources().getColor(R.color.fillColor));
            fillPaint.setStyle(Paint.Style.FILL);
            int offset = StudioLib.getTopBarHeight() * 2;
            fillRect = new Rect(offset, offset, fillTriangleOffset - offset, fillTriangleOffset - offset);
        }

        this.specCondition = specCondition;
    }
    
    public int getCategoryId() {
        return categoryId;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap currBitmap = getCurrBitmap();
        // With a null bitmap the view draws normally. With a recycled bitmap the image is skipped,
        // since drawing a recycled bitmap throws, but the badge step still runs.
        if (currBitmap == null) {
            super.onDraw(canvas);
        } else if (!currBitmap.isRecycled()) {
            if (rotateAngle != 0) {
                canvas.save();
                // Rotation pivots on the view centre, using width and height halved by shifting.
                canvas.rotate(rotateAngle, getWidth() >> 1, getHeight() >> 1);
                super.onDraw(canvas);
                canvas.restore();
            } else {
                super.onDraw(canvas);
            }
            if (locked) {
                getDrawingRect(tmpRect);
                lockDrawable.setBounds(tmpRect);
                lockDrawable.draw(canvas);
            }
        }
        // The badge is checked on each draw after the image, so it sits on top.
        if (!StudioLib.isPremium()) {
            drawLock(canvas);
        }
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }
    
    public void setRotateAngle(float angle) {
        this.rotateAngle = angle;
        invalidate();
    }
    
    public void setShowLock(boolean showLock) {
        // Takes effect on the next draw, since nothing is invalidated here.
        this.showLock = showLock;
    }

    public void setSpecCondition(int specCondition) {
        // Passing 0 as the offset means no fill rectangle is created here.
        configure(specCondition, 0);
    }
}
