/*
 * Waits for a global layout pass in which the owning container has a nonzero size. It then gives a
 * newly added layer layer 0's offset and bitmap and refreshes its bounds and layout. Finally it
 * posts a RestoreRunnable, which reads this object's fields to finish the cookie restore.
 */
package com.ixlevia.photostudio.visual.components;

import android.graphics.Bitmap;
import android.os.Build;
import android.view.ViewTreeObserver;

import com.ixlevia.photostudio.data.TextCookie;

import editorlib.core.ui.listeners.TextRestoreListener;

class LayoutRestoreListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final MultiTextEditorView owner;
    final TextEditorView textView;
    final int offsetX;
    final int offsetY;
    final Bitmap bitmap;
    final TextCookie cookie;
    final TextRestoreListener restoreListener;

    LayoutRestoreListener(MultiTextEditorView owner, TextEditorView textView, int offsetX, int offsetY, Bitmap bitmap, TextCookie cookie, TextRestoreListener restoreListener) {
        this.owner = owner;
        this.textView = textView;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.bitmap = bitmap;
        this.cookie = cookie;
        this.restoreListener = restoreListener;
    }

    @Override
    public void onGlobalLayout() {
        // Passes that run while the owner is still unsized are ignored. The first sized pass
        // unregisters the listener, so this setup runs only once.
        if (owner.getWidth() > 0 && owner.getHeight() > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                owner.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                owner.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }

            textView.setOffset(offsetX, offsetY);
            textView.setBackgroundBitmap(bitmap);

            textView.refreshBounds();
            textView.refreshLayout();
            textView.invalidate();
            // Posted so the cookie restore runs in a later message, after these refresh calls.
            textView.post(new RestoreRunnable(this));
        }
    }
}
