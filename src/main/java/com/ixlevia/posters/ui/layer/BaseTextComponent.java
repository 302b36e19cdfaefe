/*
 * Holds the state shared by text layers: the text buffer, rectangles, paint, colors, alpha and
 * shadow values, position, margins and flags. Drawing, layout, cookie handling and touch handling
 * are left to subclasses. Display changes reach observers through invalidate, which sets the
 * Observable's changed flag and notifies; some setters call it, and many only store a value.
 * Static helpers convert between slider positions, percentages, spacing units and sizes. The size
 * limits are read from app resources when the class is first loaded.
 */
package com.ixlevia.posters.ui.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.MotionEvent;

import com.ixlevia.photostudio.data.TransformedPolygon;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.SoftKeyboardWatcher;
import com.ixlevia.photostudio.utils.extensions.CaseStateExtKt;
import com.ixlevia.posters.data.cookie.BaseTextCookie;

import java.util.Observable;
import java.util.UUID;

import app.context.StudioLib;
import app.listeners.TextCallback;
import com.ixlevia.posters.R;

/**
 * Abstract base class for text-based layer components.
 * Contains shared properties and behavior common to all text layers.
 *
 * @param <C> Cookie type associated with the text component.
 */
public abstract class BaseTextComponent<C extends BaseTextCookie> extends Observable implements SoftKeyboardWatcher.KeyboardListener, LayerCallbacks {
    protected final Context context;
    private int layerId;
    private int layerOrder;
    private int shadowRadius;
    private int shadowDx;
    /**
     * Holds the current text; getText2, getText and getCaseState2 all read from it.
     */
    protected final StringBuffer textBuffer;
    /**
     * The text area that getStartX, getStartY, updateCenter, getTextRect and getTextBounds2 use;
     * the getters return this same object, so callers share it.
     */
    protected final RectF textRect;
    protected final RectF drawRect;
    protected final TransformedPolygon styleData;
    protected int backgroundColor;
    protected int opacity;
    protected float letterScale;
    protected DrawFigureBgHelper.ShapeType shapeType;
    protected float startSize;
    protected float textSize;
    protected Layout.Alignment alignment;
    protected float lineSpacingValue;
    protected Typeface typeface;
    protected int strokeWidth;
    protected boolean isModified;
    protected boolean isVisible;
    protected boolean isHidden;
    protected TextWatcher textWatcher;
    protected int textLength;
    protected TextCallback callback;
    protected float baseWidth;
    protected float letterSpacing;
    protected float lineSpacing;
    protected float centerX;
    protected float centerY;
    protected float offsetX;
    protected float offsetY;
    protected int marginX;
    protected int marginY;
    protected int bgAlpha;
    protected int fillAlpha;
    protected int shadowBlur;
    protected int textAlpha;
    protected int fillColor;
    protected float textScale;
    protected float fitScale;
    protected boolean isEnabled;
    protected boolean isLocked;
    protected boolean isAnimated;
    protected int gravity;
    protected int strokeColor;
    protected int alpha;
    protected int color;
    protected int outlineColor;
    protected float zoom;
    protected float maxTextSize;
    protected boolean isAutoSize;
    protected boolean isRotated;
    protected boolean isEditable;
    protected boolean isSpaced;
    protected TextPaint paint;
    protected String sampleText;
    protected float savedTextSize;
    protected float savedScale;
    protected float savedSpacing;
    protected int maxLines;
    /**
     * Starts at a sentinel of -2.14748365E9 in both coordinates, meaning "not set"; isPositionSet
     * and resetPosition use the same value.
     */
    private final PointF position;
    protected Matrix matrix;
    protected final RectF bounds;
    protected boolean isPressed;
    protected boolean isMoving;
    protected float cornerRadius;
    protected UUID uuid;

    /**
     * These constants are loaded through StudioLib's app context during class initialization, so
     * that context must be ready before this class is first touched.
     */
    public static final int DEFAULT_PADDING = StudioLib.getAppContext().getResources().getDimensionPixelSize(R.dimen.text_padding);
    public static final float TEXT_GAP = StudioLib.getAppContext().getResources().getDimension(R.dimen.textListPadding);
    public static final float MIN_TEXT_SIZE = StudioLib.getAppContext().getResources().getDimension(R.dimen.min_text_size);
    public static final float DEFAULT_TEXT_SIZE = StudioLib.getAppContext().getResources().getDimension(R.dimen.max_text_size);

    /**
     * Constructs a BaseTextComponent with essential parameters.
     */
    public BaseTextComponent(Context context, int layerId, int layerOrder, int shadowRadius, int shadowDx) {
        this.isEnabled = true;
        this.isLocked = false;
        this.isAnimated = false;
        this.gravity = 0;
        this.strokeColor = -1;
        this.alpha = 255;
        this.color = -1;
        this.outlineColor = -1;
        this.zoom = 1.0F;
        this.maxTextSize = DEFAULT_TEXT_SIZE;
        this.isAutoSize = false;
        this.isRotated = false;
        this.isEditable = true;
        this.isSpaced = false;
        // The flag value 1 is Paint.ANTI_ALIAS_FLAG.
        this.paint = new TextPaint(1);
        this.sampleText = "";
        this.savedTextSize = 0.0F;
        this.savedScale = 0.0F;
        this.savedSpacing = 0.0F;
        this.maxLines = 0;
        this.position = new PointF(-2.14748365E9F, -2.14748365E9F);
        this.matrix = new Matrix();
        this.bounds = new RectF();
        this.isPressed = false;
        this.isMoving = false;
        this.cornerRadius = 0.0F;
        // Each instance gets a random id, which setUuid can replace.
        this.uuid = UUID.randomUUID();
        this.context = context;
        this.layerId = layerId;
        this.layerOrder = layerOrder;
        this.shadowRadius = shadowRadius;
        this.shadowDx = shadowDx;
        this.textBuffer = new StringBuffer();
        this.textRect = new RectF();
        this.drawRect = new RectF();
        this.styleData = new TransformedPolygon();
        this.backgroundColor = -1;
        this.opacity = 128;
        this.letterScale = 1.0F;
        this.shapeType = DrawFigureBgHelper.ShapeType.NONE;
        this.alignment = Layout.Alignment.ALIGN_NORMAL;
        this.lineSpacingValue = 1.0F;
        this.strokeWidth = -1;
        this.bgAlpha = 255;
        this.fillAlpha = 255;
        this.shadowBlur = 0;
        this.fillColor = -16777216;
        this.textAlpha = 255;
    }

    public static int toSpacingUnits(float spacing) {
        // One unit is 0.0015 of spacing, and the cast truncates toward zero. For example, 0.01
        // gives 6 units (6.67 truncated), and fromSpacingUnits(6) gives back 0.009, so a round
        // trip can lose part of a unit.
        return (int) (spacing / 0.0015F);
    }

    public static float fromSpacingUnits(int units) {
        return units * 0.0015F;
    }

    public abstract void drawContent(Canvas canvas);

    public CaseState applyCaseState(CaseState state, boolean saveToHistory) {
        // This base version ignores both arguments and always returns FIRST_BIG.
        return CaseState.FIRST_BIG;
    }

    public abstract void setCookie(C cookie);

    public abstract StaticLayout createStaticLayout(float maxWidth);

    public abstract void setShadowColor(int color, boolean invalidate);

    public abstract void setShadowAlpha(int alpha, boolean invalidate);

    public abstract void setColor(int color);

    public abstract void setLineSpacing(float spacing);

    public abstract void alignCenter();

    /**
     * Marks the content as modified or not.
     *
     * @param modified true if modified.
     */
    public boolean isModified() {
        return isModified;
    }

    public void setModified(boolean modified) {

        this.isModified = modified;
    }

    // Helper methods for size conversions
    public static float percentToSize(float percent, float maxSize) {
        // Maps 0..100 linearly onto MIN_TEXT_SIZE..maxSize; with a minimum of 10 and a maximum of
        // 110, 50 gives 60, and values outside 0..100 extrapolate past the ends.
        return MIN_TEXT_SIZE + percent * (maxSize - MIN_TEXT_SIZE) / 100.0F;
    }

    public static float sizeToPercent(float size, float maxSize) {
        // The inverse of percentToSize, so with a minimum of 10 and a maximum of 110, 60 gives 50;
        // if maxSize equals MIN_TEXT_SIZE, the float division yields infinity or NaN instead of
        // throwing.
        return (size - MIN_TEXT_SIZE) * 100.0F / (maxSize - MIN_TEXT_SIZE);
    }

    // Conversions between seek bar progress and scale values

    public static float seekToScale(int seek) {
        // Slider position 50 is scale 0. Above it, each step adds 0.01, so 100 gives 0.5. Below
        // it, the negative scale is divided by 3, so 0 gives about -0.167.
        var effectiveSeek = seek - 50;
        var scale = effectiveSeek / 100.0F;
        return scale < 0.0F ? scale / 3.0F : scale;
    }

    public static int scaleToSeek(float scale) {
        // Reverses seekToScale: negative scales are multiplied by 3 first, so -0.167 becomes -0.5,
        // then -50, and adding 50 gives 0. The final cast truncates toward zero, so 0.255 gives
        // 75.5 and then 75.
        float adjustedValue = scale < 0.0F ? scale * 3.0F : scale;
        return (int) (adjustedValue * 100.0F + 50.0F);
    }

    public static float seekToSize(int seek) {
        float result;
        // For positive positions the size is 1 plus 0.006 per step, so 50 gives about 1.3. For
        // zero and below it is 0.3 plus 0.014 per step above -50, so -50 gives 0.3 and 0 gives
        // 1.0, which is where the two branches meet.
        if (seek > 0) {
            result = 1.0F + 0.005999999F * (float) (seek - 0);
        } else {
            result = 0.3F + 0.0139999995F * (float) (seek - -50);
        }
        return result;
    }

    public static int sizeToSeek(float size) {
        // Sizes above 1.0 map to 50 and up, so 1.3 gives 100. Sizes of 1.0 and below map from 0.3
        // at 0 up to about 50 at 1.0. Float rounding before the cast can land one step below the
        // exact value.
        return (int) (size > 1.0F ?
                (size - 1.0F) * 50.0F / 0.29999995F + 50.0F :
                (size - 0.3F) * 50.0F / 0.7F + 0.0F);
    }

    /**
     * Abstract methods tied to text updating and interaction.
     */

    public abstract boolean isCyrillic();

    public abstract boolean isArabic();

    public abstract int getFontSize();

    public abstract void applyTextSize(float textSize, boolean invalidateText);

    public abstract float getLineWidth();

    public abstract float getShadowBlur();

    public void setShadowBlur(int shadowBlur) {
        // Stores the blur and notifies observers at once.
        this.shadowBlur = shadowBlur;
        invalidate();
    }

    public abstract int getLetterCount();

    public abstract void updateLayout();

    public abstract void setAlignment(Layout.Alignment alignment, boolean invalidate);

    public abstract void setLetterScale(float letterScale, boolean b);

    public abstract void setFlipped(boolean flipped);

    public abstract void resetPaint();

    /**
     * Y coordinate of the selection.
     *
     * @return Y position.
     */
    public int getStartY() {
        // Truncates the float top edge toward zero.
        return (int) this.textRect.top;
    }

    /**
     * Checks if the component is currently pressed.
     *
     * @return true if pressed.
     */
    public boolean isPressed() {
        return this.isPressed;
    }

    /**
     * Sets pressed state.
     *
     * @param pressed true if pressed.
     */
    public void setPressed(boolean pressed) {
        this.isPressed = pressed;
    }

    public int getGravity() {
        return gravity;
    }

    public float percentToCurrentSize(float percent) {
        return percentToSize(percent, this.maxTextSize);
    }

    public int getOpacity() {
        return this.opacity;
    }

    public void setTextSizeAnimated(float size, boolean invalidate, boolean animate) {
        // Forwards to applyTextSize only; the animate flag has no effect in this base version.
        this.applyTextSize(size, invalidate);
    }

    /**
     * Retrieves the fill alpha value.
     *
     * @return Fill alpha value.
     */
    public int getFillAlpha() {
        return fillAlpha;
    }

    public float sizeToCurrentPercent(float size) {
        return sizeToPercent(size, this.maxTextSize);
    }

    /**
     * Retrieves the length of the text.
     *
     * @return Length of the text.
     */
    public int getTextLength() {
        return textLength;
    }

    public void setTextScale(float textScale) {
        this.textScale = textScale;
    }

    // ---------------------------------------------------------------
    // Text Size Methods
    // ---------------------------------------------------------------

    public String getSampleText() {
        // Arabic is checked before Cyrillic, and a Latin sample is the fallback when neither check
        // matches.
        if (isArabic()) {
            return "ءؤئ";
        }
        if (isCyrillic()) {
            return "Абв";
        }
        return "Abc";
    }

    public void setTextSize(float size) {
        this.setTextSizeValue(size, true);
    }

    public float getStartSize() {
        return this.startSize;
    }

    public void setTextSizeValue(float size, boolean fromS) {
        // Only stores textSize; fromS is not read and no observers are notified.
        this.textSize = size;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setCallback(TextCallback callback) {
        this.callback = callback;
    }

    public int getColor2() {
        return color;
    }

    public UUID getUuid() {
        return uuid;
    }

    public final void setShadowDx(int shadowDx) {
        this.shadowDx = shadowDx;
    }

    public CaseState getCaseState2() {
        // Works the case state out from the current text each time rather than reading a stored
        // field.
        return CaseStateExtKt.detectCaseState(this.textBuffer);
    }

    public final int getLayerId() {
        return layerId;
    }

    public final void setShadowRadius(int shadowRadius) {
        this.shadowRadius = shadowRadius;
    }

    public float getTextSize2() {
        return this.textSize;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public boolean isAnimated() {
        return isAnimated;
    }

    public void setOffset(float x, float y) {
        this.offsetX = x;
        this.offsetY = y;
        // Calls updateLayout after storing both offsets, so the subclass can recompute its
        // geometry.
        this.updateLayout();
    }

    public float getLetterSpacing() {
        return letterSpacing;
    }

    public int getShadowColor() {
        // Shadow color is stored in fillColor, so this getter and the fill color share one value.
        return fillColor;
    }

    public int getShadowAlpha() {
        // Shadow alpha is stored in textAlpha.
        return textAlpha;
    }

    public float getExtraSpacing() {
        return 0.0F;
    }

    public boolean isEnabled() {
        return this.isEnabled;
    }

    public final int getLayerOrder() {
        return this.layerOrder;
    }

    public boolean isLocked() {
        return this.isLocked;
    }

    public void setMargins(int marginX, int marginY) {
        this.marginX = marginX;
        this.marginY = marginY;
    }

    public float getPositionX() {
        return this.position.x;
    }

    public boolean isEditable() {
        return this.isEditable;
    }

    public void setMoving(boolean moving) {
        this.isMoving = moving;
    }

    public float getPositionY() {
        return this.position.y;
    }

    public boolean isPositionSet() {
        // The position counts as unset if either coordinate still equals the sentinel.
        return this.position.x != -2.14748365E9F && this.position.y != -2.14748365E9F;
    }

    public float getBaseWidth() {
        return baseWidth;
    }

    public boolean isAutoSizeEnabled() {
        return isAutoSize;
    }

    public abstract boolean handleTouchDown(MotionEvent event);

    public void setTextSizeWithFlags(float size, boolean invalidate, boolean animate) {
        // Forwards to setTextSizeFull with its last flag false.
        this.setTextSizeFull(size, invalidate, animate, false);
    }

    public boolean isSizeInRange(float size) {
        // Both ends are inclusive, and the check uses this instance's maxTextSize rather than
        // DEFAULT_TEXT_SIZE.
        return size >= MIN_TEXT_SIZE && size <= this.maxTextSize;
    }

    public void applyLineSpacing(Float lineSpacing) {
    }

    public int getMaxLines() {
        return 0;
    }

    public boolean isHidden() {
        return this.isHidden;
    }

    public float getLineSpacing() {
        return lineSpacingValue;
    }

    public float getCurrentTextSize() {
        return this.textSize;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public void offsetPosition(float deltaX, float deltaY) {
        // Shifts the stored point in place without checking isPositionSet first.
        position.offset(deltaX, deltaY);
    }

    public final void setLayerId(int layerId) {
        this.layerId = layerId;
    }

    public void onTouchDown(MotionEvent event) {
    }

    public void onTouchMove(MotionEvent event) {
    }

    public abstract boolean handleTouchMove(MotionEvent event);

    public void setScrollOffset(float x, float y) {
    }

    public float getDefaultRotation() {
        return 0.0F;
    }

    public final int getShadowDx() {
        return shadowDx;
    }

    public void onSelectionChanged() {
    }

    public void onTouchUp(MotionEvent event) {
    }

    public final int getShadowRadius() {
        return shadowRadius;
    }

    public CaseState getDefaultCaseState() {
        return CaseState.FIRST_BIG;
    }

    public void updateCenter() {
        // Copies textRect's current center; call it again after textRect changes, since getCenterX
        // and getCenterY return the stored copy.
        this.centerX = this.textRect.centerX();
        centerY = textRect.centerY();
    }

    public float getExtraScale() {
        return 0.0F;
    }

    public int getStartX() {
        return (int) this.textRect.left;
    }

    public float getCenterX() {
        return this.centerX;
    }

    public void resetPosition() {
        // Puts back the "not set" sentinel.
        this.position.set(-2.14748365E9F, -2.14748365E9F);
    }

    public float getCenterY() {
        return this.centerY;
    }

    public void saveState() {
        // Snapshots the text size, letter scale and the paint's current typeface; savedSpacing is
        // set to the constant 1.0.
        this.savedTextSize = this.textSize;
        this.savedScale = this.letterScale;
        this.typeface = this.paint.getTypeface();
        this.savedSpacing = 1.0F;
    }

    public RectF getTextRect() {
        return this.textRect;
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    public void setCornerRadii(Float first, Float second) {

    }

    public void setHidden(boolean hidden) {
        this.isHidden = hidden;
    }

    public TransformedPolygon getStyleData() {
        return this.styleData;
    }

    public void moveTo(float x, float y, boolean animate) {
    }

    public void setAutoSizeEnabled(boolean enabled) {
    }

    public void setAnimated(boolean animated) {
        this.isAnimated = animated;
    }

    public void setEnabled(boolean enabled) {
        this.isEnabled = enabled;
    }

    public int getMarginX() {
        return this.marginX;
    }

    public void setLocked(boolean locked) {
        this.isLocked = locked;
    }

    public int getMarginY() {
        return this.marginY;
    }

    public final String getText2() {
        return this.textBuffer.toString();
    }

    public String getText() {
        return getText2();
    }

    public int getFontId() {
        // Requires getCookie to return a cookie, since the font id is read from it directly.
        return getCookie().getFontId();
    }

    public TextWatcher getTextWatcher() {
        return textWatcher;
    }


    public void setEditable(boolean editable) {
        this.isEditable = editable;
        // Notifies observers right after the flag changes.
        this.invalidate();
    }

    public float getAscent() {
        return this.paint.getFontMetrics().ascent;
    }

    public void setTypefaceStyle(Typeface typeface, int style) {
    }

    public abstract Typeface getTypeface2();

    public void setTypefaceFlag(Typeface typeface, boolean flag) {
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setBackgroundColor(int color, boolean invalidate) {
        // This overload writes gravity, which getGravity returns, while the one-argument overload
        // writes backgroundColor; observers are notified only when invalidate is true.
        gravity = color;
        if (invalidate) {
            invalidate();
        }
    }

    public void setBackgroundAlpha(int alpha, boolean invalidate) {
        // Writes opacity, which getOpacity returns, and notifies only when invalidate is true.
        opacity = alpha;
        if (invalidate) {
            invalidate();
        }
    }

    public void setBorderColor(int color) {
        // Writes textLength, which getTextLength returns.
        textLength = color;
    }

    /**
     * Returns the underlying RectF representing the text area.
     *
     * @return RectF of the text area.
     */
    public RectF getTextBounds2() {
        return textRect;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public final void setLayerOrder(int index) {
        this.layerOrder = index;
    }

    public int getBgAlpha() {
        return bgAlpha;
    }

    public void onDraw(Canvas canvas) {
    }

    public void setPosition(float x, float y) {
        this.position.set(x, y);
    }

    public Layout.Alignment getAlignment() {
        return this.alignment;
    }

    public float getDescent() {
        return this.paint.getFontMetrics().descent;
    }

    public void setPositionFromPoint(PointF point) {
        this.setPosition(point.x, point.y);
    }

    public float getFitScale() {
        return fitScale;
    }

    public void setRotationAngle(float angle, boolean invalidate) {
        // Stores the angle in fitScale, which getFitScale returns, and notifies only when
        // invalidate is true.
        fitScale = angle;
        if (invalidate) {
            invalidate();
        }
    }

    public abstract float getShadowDistance();

    protected boolean shiftMenuOpened;

    @Override
    public void onLayerTap() {
        // A tap and its release hand this layer to ShiftMenuHelper to show or hide the shift menu.
        ShiftMenuHelper.showShiftMenu(this);
    }

    @Override
    public void onLayerRelease() {
        ShiftMenuHelper.hideShiftMenu(this);
    }

    @Override
    public void setShiftMenuOpened(boolean opened) {
        shiftMenuOpened = opened;
    }

    public abstract void setBorderSize(float size);

    public abstract void setFontId(int fontId);

    public float getLetterScale() {
        return this.letterScale;
    }

    @Override
    public void invalidate() {
        // setChanged must come first, because Observable.notifyObservers does nothing unless the
        // changed flag is set; observers run synchronously on the calling thread.
        this.setChanged();
        this.notifyObservers();
    }

    public abstract C getCookie();

    public abstract TextWatcher createTextWatcher();

    public abstract boolean handleTouchUp(MotionEvent event);

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public void onReset() {
    }

    public DrawFigureBgHelper.ShapeType getShapeType() {
        return this.shapeType;
    }

    public abstract void applyLetterSpacing(float f, boolean z);

    public abstract void setLetter(int value);

    public abstract int getLineCount();

    public abstract void setOpacity(int i);

    public abstract void setShapeType(DrawFigureBgHelper.ShapeType shapeType2, boolean z);

    public abstract void setStrokeColor(int value, boolean z);

    public abstract void setFillColor(int i, boolean z);

    public abstract int getLayoutWidth();

    public abstract void setTextSizeFull(float f, boolean z, boolean z2, boolean z3);

    public abstract void setUnderlined(boolean z);

    public abstract void setFontStyle(int value);


    /**
     * Three case states; FIRST_BIG is what getDefaultCaseState and the base applyCaseState return.
     */
    public enum CaseState {
        ALL_BIG, ALL_SMALL, FIRST_BIG;
    }
}
