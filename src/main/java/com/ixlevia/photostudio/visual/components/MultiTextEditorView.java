/*
 * Stacks several TextEditorView layers in a FrameLayout and forwards most editing calls to the
 * layer at selectedIndex. The textViews list follows the child order from bottom to top, and layer
 * 0 carries the photo bitmap and the offsets that new layers copy. Restoring a MultiTextCookie
 * first makes the layer count match, then applies one TextCookie per layer. Layers added for a
 * restore finish asynchronously through LayoutRestoreListener and RestoreRunnable, which call
 * onRestoreFinished until pendingCount reaches zero. Touches go first to the selected layer, then
 * from the top down to the others, and the layer that is hit is moved to the top.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.ixlevia.photostudio.data.MultiTextCookie;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.SoftKeyboardStateWatcher;
import com.ixlevia.photostudio.utils.UiUtils;
import com.ixlevia.photostudio.utils.history.listener.HistoryUpdateListener;

import editorlib.core.res.ResIds;
import editorlib.core.ui.listeners.OnTextScaleChangeListener;
import editorlib.core.ui.listeners.OnTextViewListener;
import editorlib.core.ui.listeners.TextRestoreListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class MultiTextEditorView extends FrameLayout implements TextRestoreListener {

    /**
     * Kept in the same order as the child views. Additions append to both, bringTextToFront moves
     * an entry and its child to the end together, and removeLastTextView takes the last of each.
     */
    private List<TextEditorView> textViews = new ArrayList<>();

    /**
     * Stays -1 until initView adds the first layer. addTextView increments it and
     * removeLastTextView decrements it, so it keeps pointing at the top layer as long as it
     * started there.
     */
    private int selectedIndex = -1;

    /**
     * Number of layers added by applyCookie that have not yet called onRestoreFinished. When it
     * drops to zero, the pendingCookie entries are applied.
     */
    private int pendingCount = 0;
    /**
     * Kept together with the two flags so the deferred apply in onRestoreFinished uses the same
     * arguments that applyCookie received.
     */
    private MultiTextCookie pendingCookie;
    private boolean pendingFlagTwo;
    private boolean pendingFlagOne;

    /**
     * Must be set before a second layer is added, because addTextView calls it without a null
     * check; removeLastTextView does check it.
     */
    private SoftKeyboardStateWatcher softKeyboardWatcher;
    private OnKeyListener keyListener;
    private OnTextViewListener textViewListener;
    private OnTextScaleChangeListener textScaleListener;
    /**
     * Stored so addTextView can hand it to each later layer's text component. removeLastTextView
     * calls it without a null check.
     */
    private HistoryUpdateListener historyListener;

    private SelectionListener selectionListener;

    public MultiTextEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MultiTextEditorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // super is used because this class overrides setBackgroundColor to forward to the selected
        // layer. At this point the list is empty and selectedIndex is -1, so the override would
        // throw.
        super.setBackgroundColor(UiUtils.getColor(getContext(), ResIds.colorPrimaryDark));
        // With the list empty, addTextView skips the branch that copies from layer 0, so neither
        // the keyboard watcher nor the history listener is needed yet. selectedIndex becomes 0.
        addTextView(null, false);
    }

    public void setTextEditable(boolean isEditable) {
        textViews.get(selectedIndex).setSelectable(isEditable);
    }

    public void clearTextSelection() {
        textViews.get(selectedIndex).ensureLayout();
    }

    public boolean isTextEditing() {
        return textViews.get(selectedIndex).isRotatable();
    }

    public boolean isTextLocked() {
        return textViews.get(selectedIndex).isScalable();
    }

    public boolean isTextRotated() {
        return textViews.get(selectedIndex).isMovable();
    }

    public boolean isTextOutlined() {
        return textViews.get(selectedIndex).isFlippable();
    }

    public boolean isTextShadowed() {
        return textViews.get(selectedIndex).isResizable();
    }

    public boolean isTextMirrored() {
        return textViews.get(selectedIndex).isSkewable();
    }

    /**
     * Checks every layer, not only the selected one, and stops at the first that reports isLocked.
     * It returns false when no layer does.
     */
    public boolean hasModifiedText() {
        for (TextEditorView textView : textViews) {
            if (textView.isLocked()) {
                return true;
            }
        }
        return false;
    }

    public boolean isTextFlipped() {
        return textViews.get(selectedIndex).isShownToUser();
    }

    public boolean isTextSpaced() {
        return textViews.get(selectedIndex).canUndo();
    }

    public boolean isTextUnlocked() {
        return textViews.get(selectedIndex).isAnimating();
    }

    public void setTextScale(float textScale) {
        textViews.get(selectedIndex).scaleBy(textScale);
    }

    public void setTextAlpha(float alpha) {
        textViews.get(selectedIndex).rotateBy(alpha);
    }

    public void setTextWidth(float width) {
        textViews.get(selectedIndex).skewBy(width);
    }

    public void undoTextChange() {
        textViews.get(selectedIndex).commitEdit();
    }

    public void resetTextTransform() {
        textViews.get(selectedIndex).resetTransform();
    }

    public void centerText() {
        textViews.get(selectedIndex).clearStyle();
    }

    public void resetTextSize() {
        textViews.get(selectedIndex).alignCenter();
    }

    public void fitTextToBounds() {
        textViews.get(selectedIndex).alignLeft();
    }

    /**
     * Drops the top layer and moves the selection down by one, which assumes the selected layer
     * was the top one. Example: with 3 layers and selectedIndex 2, the list shrinks to 2, and
     * selectedIndex becomes 1 and is reported with no previous view.
     */
    public void removeLastTextView() {
        // нельзя удалить основную вьюшку
        if (getChildCount() == 1) {
            return;
        }

        removeViewAt(getChildCount() - 1);
        TextEditorView textEditorView = textViews.remove(textViews.size() - 1);
        selectedIndex--;
        // Re-runs the listener setters so the key, text-view and scale listeners move to the newly
        // selected layer.
        refreshActiveState();

        notifySelectionChanged(null, textViews.get(selectedIndex));

        // The history listener must already be set, since it is called without a null check.
        historyListener.onHistoryUpdated();
        if (softKeyboardWatcher != null) {
            softKeyboardWatcher.onComponentRemoved(textEditorView.getTextComponent());
        }
    }

    public void alignTextLeft() {
        textViews.get(selectedIndex).alignRight();
    }

    public void alignTextRight() {
        textViews.get(selectedIndex).toggleBold();
    }

    public void alignTextCenter() {
        textViews.get(selectedIndex).toggleItalic();
    }

    public void setTextPadding(float padding) {
        textViews.get(selectedIndex).setAnimationProgress(padding);
    }


    /**
     * Called by RestoreRunnable once for each layer added with this view as its restore listener.
     * Example: one layer and a cookie with 3 entries give pendingCount 2. The first call lowers it
     * to 1, the second to 0, and only then are all 3 cookies applied.
     */
    @Override
    public void onRestoreFinished() {
        if (--pendingCount == 0) {
            // Posted, so the apply runs in a later message on the main thread rather than inside
            // the current restore callback.
            post(new Runnable() {
                @Override
                public void run() {
                    // pendingCookie is set only by applyCookie; if it is still null, no cookies
                    // are applied but the selection is still reported.
                    if (pendingCookie != null) {
                        List<TextCookie> cookies = pendingCookie.getTextCookies();

                        for (int i = 0; i < cookies.size(); i++) {
                            TextCookie textCookie = cookies.get(i);
                            applyCookieAt(i, textCookie, pendingFlagOne, pendingFlagTwo);
                        }
                    }
                    notifySelectionChanged(null, textViews.get(selectedIndex));
                }
            });
        }
    }

    /**
     * Always targets layer 0, the layer holding the photo, whatever is selected.
     */
    public void setTextBackgroundBitmap(Bitmap bitmap, Runnable r) {
        textViews.get(0).setBitmapWhenLaidOut(bitmap, r);
    }

    public void setTextTypeface(Typeface typeface, int style) {
        textViews.get(selectedIndex).setTypefaceStyle(typeface, style);
    }
    public void setTextPosition(float posX, float posY) {
        textViews.get(selectedIndex).setSkew(posX, posY);
    }
    public void clearTextBackground() {
        textViews.get(selectedIndex).resetBounds();
    }

    public void setTextFlipState(boolean xFlip, boolean yFlip) {
        textViews.get(selectedIndex).setFlip(xFlip, yFlip);
    }

    public void resetTextStyle() {
        textViews.get(selectedIndex).redo();
    }

    public void resetTextEffects() {
        textViews.get(selectedIndex).clampToBounds();
    }
    public Bitmap getBackgroundBitmap() {
        return textViews.get(selectedIndex).getBackgroundBitmap();
    }

    public int getBackgroundColor() {
        return textViews.get(selectedIndex).getBackgroundColor();
    }

    public int getBackgroundTextureId() {
        return textViews.get(selectedIndex).getBackgroundTextureId();
    }

    public int getBlurRadiusLevel() {
        return textViews.get(selectedIndex).getBlurRadiusLevel();
    }

    public int getBorderAlpha() {
        return textViews.get(selectedIndex).getBorderAlpha();
    }

    public int getBorderColor() {
        return textViews.get(selectedIndex).getBorderColor();
    }

    public int getBorderGradientId() {
        return textViews.get(selectedIndex).getBorderGradientId();
    }

    public float getBorderSize() {
        return textViews.get(selectedIndex).getBorderSize();
    }

    public int getBorderTextureId() {
        return textViews.get(selectedIndex).getBorderTextureId();
    }

    public int getBubbleBorderColor() {
        return textViews.get(selectedIndex).getBubbleBorderColor();
    }

    public float getBubbleBorderSize() {
        return textViews.get(selectedIndex).getBubbleBorderSize();
    }

    public int getBubbleColor() {
        return textViews.get(selectedIndex).getBubbleColor();
    }

    public int getBubbleColorAlpha() {
        return textViews.get(selectedIndex).getBubbleColorAlpha();
    }

    public int getBubbleGlowAlpha() {
        return textViews.get(selectedIndex).getBubbleGlowAlpha();
    }

    public int getBubbleGlowColor() {
        return textViews.get(selectedIndex).getBubbleGlowColor();
    }

    public float getBubbleGlowSize() {
        return textViews.get(selectedIndex).getBubbleGlowSize();
    }

    public int getBubbleId() {
        return textViews.get(selectedIndex).getBubbleId();
    }

    public LinkedHashMap<Integer, Integer> getCharColors() {
        return textViews.get(selectedIndex).getCharColors();
    }

    public int getColorAlpha() {
        return textViews.get(selectedIndex).getTextColorAlpha();
    }

    public Rect getContainerBounds() {
        return textViews.get(selectedIndex).getContainerBounds();
    }

    /**
     * All-or-nothing: if any layer returns a null cookie, the whole result is null. Otherwise the
     * per-layer cookies are stored in layer order, alongside the selected index.
     */
    public MultiTextCookie getCookie() {
        List<TextCookie> cookies = new ArrayList<>();
        for (TextEditorView view : textViews) {
            TextCookie cookie = view.getCookie();
            if (cookie == null) {
                return null;
            }
            cookies.add(cookie);
        }
        return new MultiTextCookie(cookies, selectedIndex);
    }

    public DrawFigureBgHelper.DrawType getDrawType() {
        return textViews.get(selectedIndex).getDrawType();
    }

    public int getFontId() {
        return textViews.get(selectedIndex).getFontId();
    }

    public Typeface getFontType() {
        return textViews.get(selectedIndex).getFontType();
    }

    public int getGlowAlpha() {
        return textViews.get(selectedIndex).getGlowAlpha();
    }

    public int getGlowColor() {
        return textViews.get(selectedIndex).getGlowColor();
    }

    public int getGlowSize() {
        return textViews.get(selectedIndex).getGlowSize();
    }

    public int getGradientAlpha() {
        return textViews.get(selectedIndex).getGradientAlpha();
    }

    public int getGradientId() {
        return textViews.get(selectedIndex).getGradientId();
    }

    /**
     * Read from layer 0, the photo layer, not from the selected layer.
     */
    public Bitmap getImageBitmap() {
        return textViews.get(0).getImageBitmap();
    }

    public float getLetterSpacing() {
        return textViews.get(selectedIndex).getLetterSpacing();
    }

    public float getLineSpacing() {
        return textViews.get(selectedIndex).getLineSpacing();
    }

    public int getMaskId() {
        return textViews.get(selectedIndex).getMaskId();
    }

    public int getMirrorAlpha() {
        return textViews.get(selectedIndex).getMirrorAlpha();
    }

    public int getMirrorLevel() {
        return textViews.get(selectedIndex).getMirrorLevel();
    }

    public int getOpacity() {
        return textViews.get(selectedIndex).getBackgroundOpacity();
    }

    public int getPreviousMaskId() {
        return textViews.get(selectedIndex).getPreviousMaskId();
    }

    public float getScaleFactorInPercent() {
        return textViews.get(selectedIndex).getTextSizeProgress();
    }

    /**
     * May be null, since a layer's getCookie can return null, as the check in getCookie shows.
     */
    public TextCookie getSelectedCookie() {
        return textViews.get(selectedIndex).getCookie();
    }

    public TextEditorView getSelectedEditorView() {
        return textViews.get(getSelectedIndex());
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public float getShaderScale() {
        return textViews.get(selectedIndex).getShaderScale();
    }

    public float getShaderXOffset() {
        return textViews.get(selectedIndex).getShaderXOffset();
    }

    public float getShaderYOffset() {
        return textViews.get(selectedIndex).getShaderYOffset();
    }

    public int getShadowAlpha() {
        return textViews.get(selectedIndex).getShadowAlpha();
    }

    public int getShadowColor() {
        return textViews.get(selectedIndex).getShadowColor();
    }

    public int getShadowRadius() {
        return textViews.get(selectedIndex).getShadowRadius();
    }

    public DrawFigureBgHelper.ShapeType getShapeType() {
        return textViews.get(selectedIndex).getShapeType();
    }

    public String getText() {
        return textViews.get(selectedIndex).getText();
    }

    public int getTextBoundsBottom() {
        return textViews.get(selectedIndex).getTextBoundsBottom();
    }

    public int getTextBoundsLeft() {
        return textViews.get(selectedIndex).getTextBoundsLeft();
    }

    public int getTextBoundsRight() {
        return textViews.get(selectedIndex).getTextBoundsRight();
    }

    public int getTextColor() {
        return textViews.get(selectedIndex).getTextColor();
    }

    public TextComponent getTextComponent() {
        return textViews.get(selectedIndex).getTextComponent();
    }

    /**
     * Counts child views. This equals the number of layers as long as children are added only
     * through addTextView.
     */
    public int getTextViewsCount() {
        return this.getChildCount();
    }

    public TextWatcher getTextWatcher() {
        return textViews.get(selectedIndex).getTextWatcher();
    }

    public int getTextureAlpha() {
        return textViews.get(selectedIndex).getTextureAlpha();
    }

    public int getTextureId() {
        return textViews.get(selectedIndex).getTextureId();
    }

    public float getThickness() {
        return textViews.get(selectedIndex).getThickness();
    }

    /**
     * Appends a new top layer and selects it. After the first call, the new layer copies layer 0's
     * offsets and bitmap. When applyCurrentState is true, it also copies the cookie of the layer
     * selected at call time. LayoutRestoreListener applies these once the container has a size,
     * and textRestoreListener is told when that finishes.
     */
    public void addTextView(final TextRestoreListener textRestoreListener, boolean applyCurrentState) {
        final TextEditorView view = new TextEditorView(getContext());

        // A transparent background keeps the layers below visible through this one.
        view.setBackgroundResource(android.R.color.transparent);
        view.setOverlayVisible(true);

        // Skipped for the very first layer, which has nothing to copy from.
        if (textViews.size() > 0) {
            TextEditorView textCurrentView = textViews.get(selectedIndex);
            view.getTextComponent().setHistoryListener(historyListener);

            view.setDrawImageShadow(textCurrentView.isDrawImageShadow());

            // Read before selectedIndex is incremented, so it reflects the layer that was active
            // when the call was made.
            final TextCookie cookie = applyCurrentState ? textCurrentView.getCookie() : null;
            // Throws if no keyboard watcher was set before this second or later layer.
            softKeyboardWatcher.onComponentAdded(view.getTextComponent());

            // Offsets and bitmap always come from layer 0, which holds the photo, not from the
            // selected layer.
            TextEditorView textCurrentViewImage = textViews.get(0);
            final int offsetX = textCurrentViewImage.offsetX;
            final int offsetY = textCurrentViewImage.offsetY;
            Bitmap bitmap = null;
            Drawable drawable = textCurrentViewImage.getDrawable();
            if (drawable != null) {
                // Requires layer 0's drawable to be a BitmapDrawable; any other drawable type
                // throws ClassCastException here. A null drawable leaves the bitmap null.
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            }
            // The listener waits for a layout pass in which the container has a nonzero size, then
            // sets the offset and bitmap and posts the cookie restore.
            view.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new LayoutRestoreListener(this, view, offsetX, offsetY, bitmap, cookie, textRestoreListener));
        }

        // -1 is MATCH_PARENT for both dimensions, so every layer covers the whole container and
        // the layers overlap exactly.
        super.addView(view.getView(), new FrameLayout.LayoutParams(-1, -1));
        textViews.add(view);

        // The new layer is on top, so after the increment selectedIndex points at it, provided it
        // pointed at the previous top.
        selectedIndex++;
        refreshActiveState();
        // Only the first layer is reported here. Later layers are reported by RestoreRunnable
        // after their layout-driven restore.
        if (textViews.size() == 1) {
            notifySelectionChanged(null, textViews.get(selectedIndex));
        }
    }

    public void restoreState(MultiTextCookie multiTextCookie, boolean withBg) {
        applyCookie(multiTextCookie, withBg, false);
    }

    /**
     * Besides the container itself, only the topmost layer in the list is invalidated here.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        if (textViews.size() > 0) {
            TextEditorView view = textViews.get(textViews.size() - 1);
            view.invalidate();
        }
    }

    public void toggleTextBold() {
        textViews.get(selectedIndex).togglePlaceholder();
    }

    /**
     * Makes the layer count match the cookie, then applies one TextCookie per layer, in order.
     * When layers had to be added, the apply waits until onRestoreFinished has seen every new
     * layer finish; otherwise it is posted right away. Example: with 4 layers and a 2-entry
     * cookie, the top 2 layers are removed, pendingCount stays 0, and the apply is posted for
     * layers 0 and 1.
     */
    public void applyCookie(final MultiTextCookie cookie, final boolean flag1, final boolean flag2) {
        // The stored state is overwritten on each call, so onRestoreFinished always works from the
        // latest cookie and flags.
        pendingCount = 0;
        pendingCookie = cookie;
        pendingFlagOne = flag1;
        pendingFlagTwo = flag2;

        if (cookie.getTextCookies().size() != textViews.size()) {
            if (cookie.getTextCookies().size() > textViews.size()) {
                // Set before the loop, which uses it as its bound. onRestoreFinished cannot lower
                // it during the loop, because the restores it counts are started by later layout
                // passes and posts on the same thread.
                pendingCount = cookie.getTextCookies().size() - textViews.size();

                for (int i = 0; i < pendingCount; i++) {
                    addTextView(this, false);
                }
            } else {
                // Surplus layers are removed from the top. Each removal lowers selectedIndex,
                // reports the new selection and calls the history listener.
                int lastVisibleCount = textViews.size() - cookie.getTextCookies().size();
                for (int i = 0; i < lastVisibleCount; i++) {
                    removeLastTextView();
                }
            }
        }

        // True when the counts already matched or when layers were only removed.
        if (pendingCount == 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    List<TextCookie> cookies = cookie.getTextCookies();

                    for (int i = 0; i < cookies.size(); i++) {
                        TextCookie textCookie = cookies.get(i);
                        applyCookieAt(i, textCookie, flag1, flag2);
                    }
                    // Reported with no previous view, after every layer has its cookie.
                    notifySelectionChanged(null, textViews.get(selectedIndex));
                }
            });
        }
    }

    /**
     * Type mode is turned off before the cookie is applied, and the last option is always true on
     * this path.
     */
    private void applyCookieAt(int pos, TextCookie textCookie, boolean flag1, boolean flag2) {
        textViews.get(pos).setTypeMode(false);
        textViews.get(pos).setCookieWithOptions(textCookie, flag1, flag2, true);
    }

    public void toggleTextItalic() {
        textViews.get(selectedIndex).togglePlaceholderMode();
    }

    /**
     * Calling the three setters again takes each stored listener off every layer and puts it on
     * the layer at selectedIndex. The loop then marks only that layer active. Run this after
     * selectedIndex changes, because setSelectedIndex does neither step itself.
     */
    public void refreshActiveState() {
        setOnKeyListener(keyListener);
        setOnTextViewListener(textViewListener);
        setOnTextScaleChangeListener(textScaleListener);

        for (int i = 0; i < textViews.size(); i++) {
            textViews.get(i).setActive(selectedIndex == i);
        }
    }

    /**
     * Runs on every layer, each with its own current cookie, not only on the selected one.
     */
    public void applyTextureBitmap(Bitmap bitmap, int[] pixels) {
        for (TextEditorView view : textViews) {
            view.applyPixels(bitmap, pixels, view.getCookie());
        }
    }

    public void setTextCookie(TextCookie textCookie, boolean withoutBackground, boolean shouldWait, boolean withoutDecoration) {
        textViews.get(selectedIndex).setCookieWithOptions(textCookie, withoutBackground, shouldWait, withoutDecoration);
    }

    /**
     * Moves the layer at childIndex to the top of both the list and the child order. If the layer
     * that was on top before has empty text, it is then discarded. Nothing happens when there is
     * only one layer.
     */
    public void bringTextToFront(int childIndex) {
        if (textViews.size() <= 1) {
            return;
        }

        TextEditorView previousView = null;

        // Example: with layers A, B, C and childIndex 0, B receives A's drawable and A's is
        // cleared. After the move the order is B, C, A, so the new layer 0 still holds the photo.
        if (childIndex == 0) { // первая вьюшка держит изображение, передаем его следующей
            TextEditorView first = textViews.get(0);
            Drawable drawable = first.getDrawable();
            textViews.get(1).setImageDrawable(drawable);
            first.setImageDrawable(null);
        }

        // Removing and re-adding keeps the list in step with bringChildToFront, which also moves
        // the child to the end.
        TextEditorView selectedTextView = textViews.remove(childIndex);
        textViews.add(selectedTextView);
        bringChildToFront(selectedTextView.getView());
        // Below API 19, bringChildToFront does not itself trigger a new layout and redraw, so both
        // are requested here.
        if (Build.VERSION.SDK_INT < 19) {
            requestLayout();
            invalidate();
        }
        selectedTextView.undo();
        // selectedIndex is not changed here, so the moved layer becomes the active one only if
        // selectedIndex already pointed at the last slot.
        refreshActiveState();

        // предыдущая вьюшка пустая, удаляем ее
        if (textViews.size() >= 2) {
            // The second-to-last entry is the layer that was on top before the move. After the
            // early return there are always at least two entries.
            previousView = textViews.get(textViews.size() - 2);
        }

        // Continuing the example: if C has empty text, it is removed, leaving B, A. selectedIndex
        // drops from 2 to 1, so it still points at A.
        if (previousView != null && previousView.getText().isEmpty()) {
            removeView(previousView);
            textViews.remove(previousView);
            selectedIndex--;
        }
        // previousView is reported even when it has just been removed from the container.
        notifySelectionChanged(previousView, selectedTextView);
    }

    public void clearTextStyle() {
        textViews.get(selectedIndex).centerText();
    }

    public void redoTextStyle() {
        textViews.get(selectedIndex).resetScale();
    }

    /**
     * Always returns false, so the container never takes the gesture from its children. It only
     * uses the event to choose which layer goes on top.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The selected layer gets the first chance. If it accepts, no other layer is tried and the
        // stacking order stays the same.
        if (getSelectedEditorView().dispatchTouch(ev)) {
            return false;
        }

        // Otherwise layers are tried from the top down, and the first one that accepts the event
        // is brought to the front.
        for (int i = textViews.size() - 1; i >= 0; i--) {
            if (textViews.get(i).dispatchTouch(ev)) {
                bringTextToFront(i);
                return false;
            }
        }
        return false;
    }

    public void setTextGravity(int gravity) {
        textViews.get(selectedIndex).deleteChars(gravity);
    }

    public void toggleTextMirror() {
        textViews.get(selectedIndex).focusEditor();
    }

    public void toggleTextOutline() {
        textViews.get(selectedIndex).enableTextInput();
    }

    public void toggleTextShadow() {
        textViews.get(selectedIndex).disableTextInput();
    }

    public void selectAllText() {
        textViews.get(selectedIndex).moveLayerUp();
    }

    public void unlockText() {
        textViews.get(selectedIndex).moveLayerDown();
    }

    public void lockText() {
        textViews.get(selectedIndex).moveLayerToTop();
    }

    public void hideTextKeyboard() {
        textViews.get(selectedIndex).sendToBack();
    }

    public void insertText(String text) {
        textViews.get(selectedIndex).insertText(text);
    }

    public boolean isTextSelected() {
        return textViews.get(selectedIndex).isTextSelected();
    }

    /**
     * Colours the selected layer's background, not the container's.
     */
    @Override
    public void setBackgroundColor(int color) {
        textViews.get(selectedIndex).setBackgroundColor(color);
    }

    public void setBackgroundTextureId(int backgroundTextureId) {
        textViews.get(selectedIndex).setBackgroundTextureId(backgroundTextureId);
    }

    /**
     * Goes to layer 0, which holds the photo, regardless of the selection.
     */
    public void setBitmap(Bitmap bitmap) {
        textViews.get(0).setBitmap(bitmap);
    }

    public void setBlurRadiusLevel(int blurRadiusLevel) {
        textViews.get(selectedIndex).setBlurRadiusLevel(blurRadiusLevel);
    }

    public void setBorderAlpha(int alpha) {
        textViews.get(selectedIndex).setBorderAlpha(alpha);
    }

    public void setBorderColor(int borderColor) {
        textViews.get(selectedIndex).setBorderColor(borderColor);
    }

    public void setBorderGradientId(int borderGradientTextureId) {
        textViews.get(selectedIndex).setBorderGradientId(borderGradientTextureId);
    }

    public void setBorderSize(float borderSize) {
        textViews.get(selectedIndex).setBorderSize(borderSize);
    }

    public void setBorderTextureId(int borderTextureId) {
        textViews.get(selectedIndex).setBorderTextureId(borderTextureId);
    }

    /**
     * Applied to every layer, unlike most setters here, which touch only the selected one.
     */
    public void setBorderVisible(boolean flag) {
        for (TextEditorView view : textViews) {
            view.setBorderVisible(flag);
        }
    }

    public void setBubbleBorderColor(int bubbleBorderColor) {
        textViews.get(selectedIndex).setBubbleBorderColor(bubbleBorderColor);
    }

    public void setBubbleBorderSize(float size) {
        textViews.get(selectedIndex).setBubbleBorderSize(size);
    }

    public void setBubbleColor(int bubbleColor) {
        textViews.get(selectedIndex).setBubbleColor(bubbleColor);
    }

    public void setBubbleColorAlpha(int alpha) {
        textViews.get(selectedIndex).setBubbleColorAlpha(alpha);
    }

    public void setBubbleGlowAlpha(int alpha) {
        textViews.get(selectedIndex).setBubbleGlowAlpha(alpha);
    }

    public void setBubbleGlowColor(int color) {
        textViews.get(selectedIndex).setBubbleGlowColor(color);
    }

    public void setBubbleGlowSize(float size) {
        textViews.get(selectedIndex).setBubbleGlowSize(size);
    }

    public void setBubbleId(int bubbleId) {
        textViews.get(selectedIndex).setBubbleId(bubbleId);
    }

    public void setCharColor(int color) {
        textViews.get(selectedIndex).setCharColor(color);
    }

    public void setCharColors(LinkedHashMap<Integer, Integer> colors) {
        textViews.get(selectedIndex).setCharColors(colors);
    }

    public void setColorAlpha(int alpha) {
        textViews.get(selectedIndex).setTextColorAlpha(alpha);
    }

    public void setDrawImageShadow(boolean flag) {
        textViews.get(selectedIndex).setDrawImageShadow(flag);
    }

    public void setDrawType(DrawFigureBgHelper.DrawType drawType) {
        textViews.get(selectedIndex).setDrawType(drawType);
    }

    public void setFlipHorizontal(boolean horizontal) {
        textViews.get(selectedIndex).setFlipHorizontal(horizontal);
    }

    public void setFlipVertical(boolean vertical) {
        textViews.get(selectedIndex).setFlipVertical(vertical);
    }

    public void setFontAlignment(int fontAlignment) {
        textViews.get(selectedIndex).setFontAlignment(fontAlignment);
    }

    public void setGlowAlpha(int alpha) {
        textViews.get(selectedIndex).setGlowAlpha(alpha);
    }

    public void setGlowColor(int color) {
        textViews.get(selectedIndex).setGlowColor(color);
    }

    public void setGlowSize(int glowSize) {
        textViews.get(selectedIndex).setGlowSize(glowSize);
    }

    public void setGradientAlpha(int alpha) {
        textViews.get(selectedIndex).setGradientAlpha(alpha);
    }

    public void setGradientId(int gradientId) {
        textViews.get(selectedIndex).setGradientId(gradientId);
    }

    /**
     * Saved for layers added later and set on the selected layer's component. Other existing
     * layers keep whatever listener they already had.
     */
    public void setHistoryUpdateListener(HistoryUpdateListener historyListener) {
        this.historyListener = historyListener;
        textViews.get(selectedIndex).getTextComponent().setHistoryListener(historyListener);
    }

    public void setLampVisibility(boolean alpha) {
        textViews.get(selectedIndex).setLampVisibility(alpha);
    }

    public void setLetterSpacing(float letterSpacing) {
        textViews.get(selectedIndex).setLetterSpacing(letterSpacing);
    }

    public void setLineSpacing(float spacing) {
        textViews.get(selectedIndex).setLineSpacing(spacing);
    }

    public void setMask(int resourceId) {
        textViews.get(selectedIndex).setMask(resourceId);
    }

    public void setMaskFlipH(boolean flag) {
        textViews.get(selectedIndex).setMaskFlipH(flag);
    }

    public void setMaskFlipV(boolean flag) {
        textViews.get(selectedIndex).setMaskFlipV(flag);
    }

    public void setMaskMode(boolean flag) {
        textViews.get(selectedIndex).setMaskMode(flag);
    }

    public void setMaskMoveMode(boolean flag) {
        for (TextEditorView view : textViews) {
            view.setMaskMoveMode(flag);
        }
    }

    public void setMaxTextBoundsHeightCoef(float coef) {
        textViews.get(selectedIndex).setMaxTextBoundsHeightCoef(coef);
    }

    public void setMaxZoom(float maxZoom) {
        textViews.get(selectedIndex).setMaxZoom(maxZoom);
    }

    public void setMirrorAlpha(int alpha) {
        textViews.get(selectedIndex).setMirrorAlpha(alpha);
    }

    public void setMirrorLevel(int mirrorLevel) {
        textViews.get(selectedIndex).setMirrorLevel(mirrorLevel);
    }

    public void setMirrorMode(boolean flag) {
        textViews.get(selectedIndex).setMirrorMode(flag);
    }

    public void setMirrorMoveMode(boolean flag) {
        textViews.get(selectedIndex).setMirrorMoveMode(flag);
    }

    public void setMirrorY(float mirrorY) {
        textViews.get(selectedIndex).setMirrorY(mirrorY);
    }

    public void setMoveAllowed(boolean flag) {
        textViews.get(selectedIndex).setMoveAllowed(flag);
    }

    public void setMultiColorMode(boolean flag) {
        textViews.get(selectedIndex).setMultiColorMode(flag);
    }

    /**
     * Clears every layer's key listener and gives the new one only to the selected layer.
     * refreshActiveState calls this again with the stored listener so the listener follows the
     * selection.
     */
    @Override
    public void setOnKeyListener(OnKeyListener l) {
        this.keyListener = l;

        for (TextEditorView view : textViews) {
            view.setOnKeyListener(null);
        }
        textViews.get(selectedIndex).setOnKeyListener(keyListener);
    }

    /**
     * Same pattern as setOnKeyListener: only the selected layer holds the scale listener.
     */
    public void setOnTextScaleChangeListener(OnTextScaleChangeListener textScaleChangeListener) {
        this.textScaleListener = textScaleChangeListener;

        for (TextEditorView view : textViews) {
            view.setOnTextScaleChangeListener(null);
        }
        textViews.get(selectedIndex).setOnTextScaleChangeListener(textScaleChangeListener);

    }

    public void setOnTextSelectionChangeListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Same pattern: the text-view listener sits only on the selected layer.
     */
    public void setOnTextViewListener(OnTextViewListener textViewListener) {
        this.textViewListener = textViewListener;

        for (TextEditorView view : textViews) {
            view.setOnTextViewListener(null);
        }
        textViews.get(selectedIndex).setOnTextViewListener(textViewListener);
    }

    public void setOpacity(int opacity) {
        textViews.get(selectedIndex).setBackgroundOpacity(opacity);
    }

    public void setPreviousMaskId(int previousMaskId) {
        textViews.get(selectedIndex).setPreviousMaskId(previousMaskId);
    }

    public void setRotateAngle(float rotateAngle) {
        textViews.get(selectedIndex).setRotateAngle(rotateAngle);
    }

    /**
     * Only stores the index, without a range check. Listeners and active flags stay where they
     * were until refreshActiveState runs.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setShaderScale(float shaderScale) {
        textViews.get(selectedIndex).setShaderScale(shaderScale);
    }

    public void setShaderXOffset(float shaderXOffset) {
        textViews.get(selectedIndex).setShaderXOffset(shaderXOffset);
    }

    public void setShaderYOffset(float shaderYOffset) {
        textViews.get(selectedIndex).setShaderYOffset(shaderYOffset);
    }

    public void setShadowAlpha(int shadowAlpha) {
        textViews.get(selectedIndex).setShadowAlpha(shadowAlpha);
    }

    public void setShadowColor(int shadowColor) {
        textViews.get(selectedIndex).setShadowColor(shadowColor);
    }

    public void setShadowRadius(int shadowRadius) {
        textViews.get(selectedIndex).setShadowRadius(shadowRadius);
    }

    public void setShapeType(DrawFigureBgHelper.ShapeType shapeType) {
        textViews.get(selectedIndex).setShapeType(shapeType);
    }

    /**
     * Applied to all layers.
     */
    public void setShowDeleteButton(boolean showButton) {
        for (TextEditorView view : textViews) {
            view.setShowDeleteButton(showButton);
        }
    }

    public void setShowTextPathLine(boolean showTextPathLine) {
        for (TextEditorView view : textViews) {
            view.setShowTextPathLine(showTextPathLine);
        }
    }

    /**
     * Must be called before a second layer is added.
     */
    public void setSoftKeyboardStateWatcher(SoftKeyboardStateWatcher softKeyboardWatcher) {
        this.softKeyboardWatcher = softKeyboardWatcher;
    }

    public void setText(String text) {
        textViews.get(selectedIndex).setText(text);
    }

    public void setTextColor(int textColor) {
        textViews.get(selectedIndex).setTextColor(textColor);
    }

    public void setTextTemplatePosition(int templateId) {
        textViews.get(selectedIndex).setTextTemplatePosition(templateId);
    }

    public void setTextureAlpha(int textureAlpha) {
        textViews.get(selectedIndex).setTextureAlpha(textureAlpha);
    }

    public void setTextureId(int textureId) {
        textViews.get(selectedIndex).setTextureId(textureId);
    }

    public void setTextureMoveMode(boolean flag) {
        textViews.get(selectedIndex).setTextureMoveMode(flag);
    }

    public void setThickness(float thickness) {
        textViews.get(selectedIndex).setThickness(thickness);
    }

    public void setTouchEnabled(boolean touchEnabled) {
        textViews.get(selectedIndex).setTouchEnabled(touchEnabled);
    }

    public void setTypeMode(boolean typeMode) {
        textViews.get(selectedIndex).setTypeMode(typeMode);
    }

    public void setVerticalModeEnabled(boolean verticalModeEnabled) {
        textViews.get(selectedIndex).setVerticalModeEnabled(verticalModeEnabled);
    }

    /**
     * Package-private so that RestoreRunnable can report restored layers. Does nothing while no
     * SelectionListener is set.
     */
    final void notifySelectionChanged(TextEditorView previousView, TextEditorView selectedView) {
        if (selectionListener != null) {
            selectionListener.onTextSelectionChanged(previousView, selectedView);
        }
    }

    /**
     * previousView is null for additions, removals and restores. When bringTextToFront moves a
     * layer, it is the layer that was on top before.
     */
    public interface SelectionListener {
        void onTextSelectionChanged(TextEditorView previousView, TextEditorView selectedView);
    }
}
