/*
 * A view that shows a photo bitmap and hosts a single TextComponent, which holds, lays out, draws
 * and edits a text layer over that photo. Nearly every public method forwards straight to the
 * component, and the view observes it, so each component notification triggers a redraw through
 * update. Drawing paints the bitmap through the superclass first and then the text on top. Setting
 * a bitmap defers image fitting, bounds calculation, text layout, background hand-off and
 * activation until the first global layout with a nonzero width. The soft keyboard talks to the
 * view through an inner input connection that turns surrounding-text deletions into deleteChars
 * calls.
 */
package com.ixlevia.photostudio.visual.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;

import app.editor.ui.listeners.OnTextScaleChangeListener;
import app.editor.ui.listeners.OnTextViewListener;

import java.util.LinkedHashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts as the Android-facing shell around textComponent: touch, key, IME and draw callbacks are
 * routed to it, and Observer.update turns its change notifications into invalidate calls.
 */
public class TextEditorView extends EditorBasePhotoView implements Observer {
    /**
     * Created once in the constructor and never replaced, so every delegating method can use it
     * without a null check; getTextComponent hands out this same instance.
     */
    protected TextComponent textComponent;
    /**
     * When true, drawView still draws the text layer even though no bitmap has been set; with the
     * default false an empty view draws nothing at all.
     */
    private boolean overlayVisible = false;

    /**
     * Chains to the three-argument constructor with no attributes and a zero default style, so all
     * construction paths share one setup.
     */
    public TextEditorView(Context context) {
        this(context, null);
    }

    public TextEditorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The component is built and registered as observable here, before any bitmap or bounds exist;
     * layout-dependent setup waits for setBitmapWhenLaidOut.
     */
    public TextEditorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The id read this early may not be the view's final id, which is why onAttachedToWindow
        // passes getId() to the component again.
        textComponent = new TextComponent(context, getId(), false);
        // Without this registration, changes made inside the component would not schedule a redraw
        // of this view.
        textComponent.addObserver(this);

        // Lets the view take focus from a touch, which the soft keyboard needs before it attaches
        // through onCreateInputConnection.
        setFocusableInTouchMode(true);
        // Forces a software layer on API 15 and above, so everything the component draws goes
        // through software rendering; lower versions keep the default layer.
        if (Build.VERSION.SDK_INT >= 15) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public void focusEditor() {
        textComponent.focusEditor();
    }

    /**
     * setTextColor calls this itself when input is disabled, so callers need not enable input
     * before changing the colour.
     */
    public void enableTextInput() {
        textComponent.enableTextInput();
    }

    public void disableTextInput() {
        textComponent.disableTextInput();
    }

    /**
     * The lint suppression is needed because super.onDraw is called from a method other than
     * onDraw itself.
     */
    @SuppressLint("WrongCall")
    protected void drawView(Canvas canvas) {
        // With no bitmap and the overlay hidden there is nothing to show, so neither the image nor
        // the text is drawn.
        if (getImageBitmap() == null && !overlayVisible) {
            return;
        }

        // The bitmap is painted first so that the text drawn next lands on top of it; with only
        // the overlay enabled, the text is drawn on an empty canvas.
        if (getImageBitmap() != null) {
            super.onDraw(canvas);
        }

        textComponent.draw(canvas);
    }

    public void moveLayerUp() {
        textComponent.moveLayerUp();
    }

    public void moveLayerDown() {
        textComponent.moveLayerDown();
    }

    public void bringLayerToFront() {
        textComponent.bringLayerToFront();
    }

    public void sendToBack() {
        textComponent.sendToBack();
    }

    public void insertText(String s) {
        textComponent.insertText(s);
    }

    public boolean isTextSelected() {
        return textComponent.isTextSelected();
    }

    public void setSelectable(boolean becomeSelectable) {
        textComponent.setSelectable(becomeSelectable);
    }

    /**
     * Container bounds are seeded from the view bounds only while they are empty, so bounds set
     * earlier are kept; the text is relaid out on every call either way.
     */
    public void ensureLayout() {
        if (textComponent.getContainerBounds().isEmpty()) {
            textComponent.setContainerBounds(getBounds());
        }
        textComponent.layoutText();
    }

    public boolean isRotatable() {
        return textComponent.isRotatable();
    }

    public boolean isScalable() {
        return textComponent.isScalable();
    }

    public boolean isMovable() {
        return textComponent.isMovable();
    }

    public boolean isFlippable() {
        return textComponent.isFlippable();
    }

    public boolean isResizable() {
        return textComponent.isResizable();
    }

    public boolean isSkewable() {
        return textComponent.isSkewable();
    }

    public boolean isLocked() {
        return textComponent.isLocked();
    }

    public boolean isTextInputEnabled() {
        return textComponent.isTextInputEnabled();
    }

    /**
     * A separate entry point from onTouchEvent: it skips the GridPainter clearing done there and
     * returns the component's own result.
     */
    public boolean dispatchTouch(MotionEvent event) {
        return textComponent.dispatchTouch(event);
    }

    public boolean canUndo() {
        return textComponent.canUndo();
    }

    public boolean isAnimating() {
        return textComponent.isAnimating();
    }

    public void scaleBy(float scaleFactor) {
        textComponent.scaleBy(scaleFactor);
    }

    public void rotateBy(float deltaAngle) {
        textComponent.rotateBy(deltaAngle);
    }

    public void skewBy(float delta) {
        textComponent.skewBy(delta);
    }

    public void commitEdit() {
        textComponent.commitEdit();
    }

    public void resetTransform() {
        textComponent.resetTransform();
    }

    public void clearStyle() {
        textComponent.clearStyle();
    }

    public void alignCenter() {
        textComponent.alignCenter();
    }

    public void alignLeft() {
        textComponent.alignLeft();
    }

    public void alignRight() {
        textComponent.alignRight();
    }

    public void toggleBold() {
        textComponent.toggleBold();
    }

    public Bitmap getBackgroundBitmap() {
        return textComponent.getBackgroundBitmap();
    }

    public int getBackgroundColor() {
        return textComponent.getBackgroundColor();
    }

    public int getBackgroundOpacity() {
        return textComponent.getBackgroundOpacity();
    }

    public int getBackgroundTextureId() {
        return textComponent.getBackgroundTextureId();
    }

    public int getBlurRadiusLevel() {
        return textComponent.getBlurRadiusLevel();
    }

    public int getBorderAlpha() {
        return textComponent.getBorderAlpha();
    }

    public int getBorderColor() {
        return textComponent.getBorderColor();
    }

    public int getBorderGradientId() {
        return textComponent.getBorderGradientId();
    }

    public float getBorderSize() {
        return textComponent.getBorderSize();
    }

    public int getBorderTextureId() {
        return textComponent.getBorderTextureId();
    }

    public int getBoundsImgLeft() {
        return textComponent.getBoundsImgLeft();
    }

    public int getBubbleBorderColor() {
        return textComponent.getBubbleBorderColor();
    }

    public float getBubbleBorderSize() {
        return textComponent.getBubbleBorderSize();
    }

    public int getBubbleColor() {
        return textComponent.getBubbleColor();
    }

    public int getBubbleColorAlpha() {
        return textComponent.getBubbleColorAlpha();
    }

    public int getBubbleGlowAlpha() {
        return textComponent.getBubbleGlowAlpha();
    }

    public int getBubbleGlowColor() {
        return textComponent.getBubbleGlowColor();
    }

    public float getBubbleGlowSize() {
        return textComponent.getBubbleGlowSize();
    }

    public int getBubbleId() {
        return textComponent.getBubbleId();
    }

    public LinkedHashMap<Integer, Integer> getCharColors() {
        return textComponent.getCharColors();
    }

    public Component.ComponentType getComponentType() {
        return textComponent.getComponentType();
    }

    public Rect getContainerBounds() {
        return textComponent.getContainerBounds();
    }

    public TextCookie getCookie() {
        return textComponent.getCookie();
    }

    public DrawFigureBgHelper.DrawType getDrawType() {
        return textComponent.getDrawType();
    }

    public int getFontId() {
        return textComponent.getFontId();
    }

    public int getFontIndex() {
        return textComponent.getFontIndex();
    }

    public Typeface getFontType() {
        return textComponent.getFontType();
    }

    public int getGlowAlpha() {
        return textComponent.getGlowAlpha();
    }

    public int getGlowColor() {
        return textComponent.getGlowColor();
    }

    public int getGlowSize() {
        return textComponent.getGlowSize();
    }

    public int getGradientAlpha() {
        return textComponent.getGradientAlpha();
    }

    public int getGradientId() {
        return textComponent.getGradientId();
    }

    public float getLetterSpacing() {
        return textComponent.getLetterSpacing();
    }

    public float getLineSpacing() {
        return textComponent.getLineSpacing();
    }

    public int getMaskId() {
        return textComponent.getMaskId();
    }

    public int getMirrorAlpha() {
        return textComponent.getMirrorAlpha();
    }

    public int getMirrorLevel() {
        return textComponent.getMirrorLevel();
    }

    public OnTextViewListener getOnTextViewListener() {
        return textComponent.getOnTextViewListener();
    }

    public int getPreviousMaskId() {
        return textComponent.getPreviousMaskId();
    }

    public float getRotateAngle() {
        return textComponent.getRotateAngle();
    }

    public float getShaderScale() {
        return textComponent.getShaderScale();
    }

    public float getShaderXOffset() {
        return textComponent.getShaderXOffset();
    }

    public float getShaderYOffset() {
        return textComponent.getShaderYOffset();
    }

    public int getShadowAlpha() {
        return textComponent.getShadowAlpha();
    }

    public int getShadowColor() {
        return textComponent.getShadowColor();
    }

    public int getShadowRadius() {
        return textComponent.getShadowRadius();
    }

    public DrawFigureBgHelper.ShapeType getShapeType() {
        return textComponent.getShapeType();
    }

    public String getText() {
        return textComponent.getText();
    }

    public int getTextBoundsBottom() {
        return textComponent.getTextBoundsBottom();
    }

    public int getTextBoundsLeft() {
        return textComponent.getTextBoundsLeft();
    }

    public int getTextBoundsRight() {
        return textComponent.getTextBoundsRight();
    }

    public int getTextBoundsTop() {
        return textComponent.getTextBoundsTop();
    }

    public int getTextColor() {
        return textComponent.getTextColor();
    }

    public int getTextColorAlpha() {
        return textComponent.getTextColorAlpha();
    }

    public TextComponent getTextComponent() {
        return textComponent;
    }

    public float getTextSizeProgress() {
        return textComponent.getTextSizeProgress();
    }

    public int getTextTemplatePosition() {
        return textComponent.getTextTemplatePosition();
    }

    public TextWatcher getTextWatcher() {
        return textComponent.getTextWatcher();
    }

    public int getTextureAlpha() {
        return textComponent.getTextureAlpha();
    }

    public int getTextureId() {
        return textComponent.getTextureId();
    }

    public float getThickness() {
        return textComponent.getThickness();
    }

    /**
     * Returns this view itself.
     */
    public View getView() {
        return this;
    }

    public void toggleItalic() {
        textComponent.toggleItalic();
    }

    public void setAnimationProgress(float progress) {
        textComponent.setAnimationProgress(progress);
    }

    /**
     * Sets the bitmap now but postpones all size-dependent work until layout has given the view a
     * real width; onLaidOutTask, which may be null, runs once that work is done.
     */
    public void setBitmapWhenLaidOut(final Bitmap bmp, final Runnable onLaidOutTask) {
        // Calls the superclass directly because this class's own setBitmap override routes back
        // into this method and would recurse.
        super.setBitmap(bmp);
        ViewTreeObserver vto = getViewTreeObserver();
        // The listener stays registered across layout passes until one reports a nonzero width,
        // then removes itself so the setup below runs only once.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // Layouts with zero width are ignored, since fitting and bounds calculation need
                // the view's real size.
                if (getWidth() != 0) {
                    // The removal method was renamed in API 16; the older name is used below that
                    // level, hence the deprecation suppression.
                    if (Build.VERSION.SDK_INT >= 16) {
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    // Order matters: the image is fitted first, bounds are then derived from it,
                    // and ensureLayout uses those bounds to seed the text container when it is
                    // still empty.
                    fitImageToView();
                    calculateBounds();
                    ensureLayout();

                    // The drawable is expected to be a BitmapDrawable here; its bitmap becomes the
                    // component's background before the component is activated.
                    if (getDrawable() != null) {
                        textComponent.setBackgroundBitmap(((BitmapDrawable) getDrawable()).getBitmap());
                    }
                    textComponent.setActive(true);

                    // The caller's task runs after layout and activation, so it can rely on bounds
                    // and text layout being ready.
                    if (onLaidOutTask != null) {
                        onLaidOutTask.run();
                    }

                    // The grid helper receives the same bounds that were just computed, keeping
                    // its lines aligned with the fitted image.
                    final Rect b = getBounds();
                    GridPainter.setBounds(b.left, b.top, b.right, b.bottom);
                }
            }
        });

        // Invalidates at once, so the bitmap can be drawn before the deferred layout work has run.
        invalidate();
    }

    /**
     * Writes the inherited offset fields without invalidating; the new offsets show up only on the
     * next draw.
     */
    public void setOffset(int left, int top) {
        offsetLeft = left;
        offsetTop = top;
    }

    public void setTypefaceStyle(Typeface type, int style) {
        textComponent.setTypefaceStyle(type, style);
    }

    public void setSkew(float skewX, float skewY) {
        textComponent.setSkew(skewX, skewY);
    }

    public void resetBounds() {
        textComponent.resetBounds();
    }

    public void setFlip(boolean hor, boolean ver) {
        textComponent.setFlip(hor, ver);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-sends the id once attached, when it is settled, replacing the one given at
        // construction.
        textComponent.setViewId(getId());
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Tells the input method framework that this view edits text, so a soft keyboard may be
        // shown for it.
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // fullEditor is false, so the connection does not keep a full editable copy of the text.
        TextInputConnection ic = new TextInputConnection(this, false);
        outAttrs.actionLabel = null;
        // TYPE_NULL tells the IME there is no rich text field behind the view, which steers it
        // toward sending plain key events that reach onKeyPreIme.
        outAttrs.inputType = InputType.TYPE_NULL;
        outAttrs.imeOptions = EditorInfo.IME_ACTION_NEXT;
        return ic;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Type mode is switched off before the superclass detaches, so the component does not stay
        // in typing state for a view that has left the window.
        textComponent.setTypeMode(false);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawView(canvas);
    }

    /**
     * The component sees every key before the IME does, but its result is ignored and the
     * superclass alone decides whether the event is consumed.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, final KeyEvent event) {
        textComponent.onKeyPreIme(keyCode, event);
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Compares the raw action, so only a primary-pointer ACTION_UP clears the grid; the event
        // is still passed to the component afterwards.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            GridPainter.clear();
        }

        return textComponent.onTouchEvent(event);
    }

    public void undo() {
        textComponent.undo();
    }

    public void redo() {
        textComponent.redo();
    }

    /**
     * Nudges the text back toward the view once per call, by at most the translate radius on each
     * axis, rather than clamping it exactly inside the view.
     */
    public void clampToBounds() {
        RectF boundsRect = textComponent.getTextBounds();
        // The step is half the smaller side of the text bounds; for bounds of 200 by 80 the radius
        // is 40.
        float translateRadius = Math.min(boundsRect.width() / 2.0f, boundsRect.height() / 2.0f);
        float tx = 0.0f;
        float ty = 0.0f;

        // the first two checks choose the horizontal offset, the last two the vertical one
        if (boundsRect.right + translateRadius > getWidth() && boundsRect.left - translateRadius > 0.0f) {
            // Example with width 1000 and radius 40: right 980 and left 780 give 1020 > 1000 and
            // 740 > 0, so tx becomes -40; a left edge with no room keeps it from moving left.
            tx = -translateRadius;
        }
        if (boundsRect.left - translateRadius < 0.0f) {
            // Checked after the right-edge case, so it wins when both apply; with left 20 and
            // radius 40, 20 - 40 < 0 gives tx = 40.
            tx = translateRadius;
        }
        // Mirrors the horizontal rule: a shift up by the radius only when the bottom overshoots
        // the view height and the top still has room above it.
        if (boundsRect.bottom + translateRadius > getHeight() && boundsRect.top - translateRadius > 0.0f) {
            ty = -translateRadius;
        }

        // The vertical shift is positive, by the full radius, whenever the top lies within the
        // radius of the view's top edge.
        if (boundsRect.top - translateRadius < 0.0f) {
            ty = translateRadius;
        }

        // Called even when both offsets are zero, in which case the text stays put and the view is
        // still invalidated.
        textComponent.translate(tx, ty);
        invalidate();
    }

    /**
     * A shorthand that always passes true for both of the two extra options of
     * setCookieWithOptions.
     */
    public void setCookie(TextCookie cookie, boolean setWidth) {
        setCookieWithOptions(cookie, setWidth, true, true);
    }

    public void setActive(boolean value) {
        textComponent.setActive(value);
    }

    public void setBackgroundBitmap(Bitmap bitmap) {
        textComponent.setBackgroundBitmap(bitmap);
    }

    @Override
    public void setBackgroundColor(int color) {
        textComponent.setBackgroundColor(color);
    }

    public void setBackgroundOpacity(int level) {
        textComponent.setBackgroundOpacity(level);
    }

    public void setBackgroundTextureId(int id) {
        textComponent.setBackgroundTextureId(id);
    }

    @Override
    public void setBitmap(Bitmap bmp) {
        setBitmapWhenLaidOut(bmp, null);
    }

    public void setBlurRadiusLevel(int radius) {
        textComponent.setBlurRadiusLevel(radius);
    }

    public void setBorderAlpha(int alpha) {
        textComponent.setBorderAlpha(alpha);
    }

    public void setBorderColor(int color) {
        textComponent.setBorderColor(color);
    }

    public void setBorderGradientId(int id) {
        textComponent.setBorderGradientId(id);
    }

    public void setBorderSize(float size) {
        textComponent.setBorderSize(size);
    }

    public void setBorderTextureId(int id) {
        textComponent.setBorderTextureId(id);
    }

    public void setBorderVisible(boolean visible) {
        textComponent.setBorderVisible(visible);
    }

    public void setBubbleBorderColor(int color) {
        textComponent.setBubbleBorderColor(color);
    }

    public void setBubbleBorderSize(float size) {
        textComponent.setBubbleBorderSize(size);
    }

    public void setBubbleColor(int color) {
        textComponent.setBubbleColor(color);
    }

    public void setBubbleColorAlpha(int alpha) {
        textComponent.setBubbleColorAlpha(alpha);
    }

    public void setBubbleGlowAlpha(int alpha) {
        textComponent.setBubbleGlowAlpha(alpha);
    }

    public void setBubbleGlowColor(int color) {
        textComponent.setBubbleGlowColor(color);
    }

    public void setBubbleGlowSize(float size) {
        textComponent.setBubbleGlowSize(size);
    }

    public void setBubbleId(int id) {
        textComponent.setBubbleId(id);
    }

    public void setCharColor(int color) {
        textComponent.setCharColor(color);
    }

    public void setCharColors(LinkedHashMap<Integer, Integer> charColors) {
        textComponent.setCharColors(charColors);
    }

    public void setDrawType(DrawFigureBgHelper.DrawType drawType) {
        textComponent.setDrawType(drawType);
    }

    public void setFlipHorizontal(boolean value) {
        textComponent.setFlipHorizontal(value);
    }

    public void setFlipVertical(boolean value) {
        textComponent.setFlipVertical(value);
    }

    public void setFontAlignment(int align) {
        textComponent.setFontAlignment(align);
    }

    public void setFontIndex(int index) {
        textComponent.setFontIndex(index);
    }

    public void setGlowAlpha(int alpha) {
        textComponent.setGlowAlpha(alpha);
    }

    public void setGlowColor(int color) {
        textComponent.setGlowColor(color);
    }

    public void setGlowSize(int glowSize) {
        textComponent.setGlowSize(glowSize);
    }

    public void setGradientAlpha(int alpha) {
        textComponent.setGradientAlpha(alpha);
    }

    public void setGradientId(int id) {
        textComponent.setGradientId(id);
    }

    public void setLampVisibility(boolean visible) {
        textComponent.setLampVisibility(visible);
    }

    public void setLetterSpacing(float spacing) {
        textComponent.setLetterSpacing(spacing, true);
    }

    public void setLineSpacing(float lineSpacing) {
        textComponent.setLineSpacing(lineSpacing, true);
    }

    public void setMask(int maskId) {
        textComponent.setMask(maskId, true);
    }

    public void setMaskFlipH(boolean value) {
        textComponent.setMaskFlipH(value);
    }

    public void setMaskFlipV(boolean value) {
        textComponent.setMaskFlipV(value);
    }

    public void setMaskMode(boolean value) {
        textComponent.setMaskMode(value);
    }

    public void setMaskMoveMode(boolean value) {
        textComponent.setMaskMoveMode(value);
    }

    public void setMaxTextBoundsHeightCoef(float coef) {
        textComponent.setMaxTextBoundsHeightCoef(coef);
    }

    public void setMaxZoom(float maxZoom) {
        textComponent.setMaxZoom(maxZoom);
    }

    public void setMirrorAlpha(int alpha) {
        textComponent.setMirrorAlpha(alpha);
    }

    public void setMirrorLevel(int level) {
        textComponent.setMirrorLevel(level);
    }

    public void setMirrorMode(boolean value) {
        textComponent.setMirrorMode(value);
    }

    public void setMirrorMoveMode(boolean value) {
        textComponent.setMirrorMoveMode(value);
    }

    public void setMirrorY(float y) {
        textComponent.setMirrorY(y);
    }

    public void setMoveAllowed(boolean allowed) {
        textComponent.setMoveAllowed(allowed);
    }

    public void setMultiColorMode(boolean multiColorMode) {
        textComponent.setMultiColorMode(multiColorMode);
    }

    public void setOnTextScaleChangeListener(OnTextScaleChangeListener onTextScaleChangeListener) {
        textComponent.setOnTextScaleChangeListener(onTextScaleChangeListener);
    }

    public void setOnTextViewListener(OnTextViewListener onTextViewListener) {
        textComponent.setOnTextViewListener(onTextViewListener);
    }

    public void setPreviousMaskId(int maskId) {
        textComponent.setPreviousMaskId(maskId);
    }

    public void setRotateAngle(float angle) {
        textComponent.setRotateAngle(angle);
    }

    public void setShaderBitmap(Bitmap value) {
        textComponent.setShaderBitmap(value);
    }

    public void setShaderScale(float scale) {
        textComponent.setShaderScale(scale);
    }

    public void setShaderXOffset(float xOffset) {
        textComponent.setShaderXOffset(xOffset);
    }

    public void setShaderYOffset(float yOffset) {
        textComponent.setShaderYOffset(yOffset);
    }

    public void setShadowAlpha(int alpha) {
        textComponent.setShadowAlpha(alpha);
    }

    public void setShadowColor(int color) {
        textComponent.setShadowColor(color);
    }

    public void setShadowRadius(int radius) {
        textComponent.setShadowRadius(radius);
    }

    public void setShapeType(DrawFigureBgHelper.ShapeType shapeType) {
        textComponent.setShapeType(shapeType, true);
    }

    public void setShowDeleteButton(boolean value) {
        textComponent.setShowDeleteButton(value);
    }

    public void setShowTextPathLine(boolean value) {
        textComponent.setShowTextPathLine(value);
    }

    public void setText(String text) {
        textComponent.setText(text);
    }

    public void setTextColor(int textColor) {
        // Text input is enabled first whenever it is off, so setting a colour also turns input on
        // as a side effect.
        if (!textComponent.isTextInputEnabled()) {
            textComponent.enableTextInput();
        }

        textComponent.setTextColor(textColor);
    }

    public void setTextColorAlpha(int alpha) {
        textComponent.setTextColorAlpha(alpha);
    }

    public void setTextTemplatePosition(int position) {
        textComponent.setTextTemplatePosition(position);
    }

    public void setTextureAlpha(int textureAlpha) {
        textComponent.setTextureAlpha(textureAlpha);
    }

    public void setTextureId(int textureId) {
        textComponent.setTextureId(textureId);
    }

    public void setTextureMoveMode(boolean value) {
        textComponent.setTextureMoveMode(value);
    }

    public void setThickness(float value) {
        textComponent.setThickness(value);
    }

    public void setTouchEnabled(boolean value) {
        textComponent.setTouchEnabled(value);
    }

    public void setTypeMode(boolean value) {
        textComponent.setTypeMode(value);
    }

    public void setVerticalModeEnabled(boolean value) {
        textComponent.setVerticalModeEnabled(value);
    }

    public void release() {
        textComponent.release();
    }

    /**
     * Each argument is passed through to the component unchanged.
     */
    public void setCookieWithOptions(TextCookie cookie, boolean setWidth, boolean setL, boolean setRotate) {
        textComponent.setCookie(cookie, setWidth, setL, setRotate);
    }

    public void recycle() {
        textComponent.recycle();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Any notification from the observed component redraws the view; the observable and the
        // data argument are ignored.
        invalidate();
    }

    public void setOverlayVisible(boolean overlayVisible) {
        // Only stores the flag; it takes effect at the next draw, which this method does not
        // request.
        this.overlayVisible = overlayVisible;
    }

    public void applyPixels(final Bitmap bitmap, final int[] allPixels, final Object tag) {
        textComponent.applyPixels(bitmap, allPixels, tag);
    }

    public void centerText() {
        textComponent.centerText();
    }

    public void resetScale() {
        textComponent.resetScale();
    }

    /**
     * The argument is passed through as given; TextInputConnection calls this with a count of
     * characters.
     */
    public void deleteChars(int id) {
        textComponent.deleteChars(id);
    }

    /**
     * The input connection returned by onCreateInputConnection; only surrounding-text deletion is
     * overridden here.
     */
    private class TextInputConnection extends BaseInputConnection {
        public TextInputConnection(View targetView, boolean fullEditor) {
            super(targetView, fullEditor);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // Only the size of the difference counts: before 1 and after 0 deletes 1 character,
            // before 0 and after 3 deletes 3, and before 2 and after 2 deletes nothing.
            int delta = beforeLength - afterLength;
            if (Math.abs(delta) > 0) {
                deleteChars(Math.abs(delta));
            }
            // Always reports success to the IME, including when no characters were deleted.
            return true;
        }
    }
}
