/*
 * Finishes a layer restore after layout by making sure the layer is laid out and applying the
 * captured cookie, if there is one. It then tells the restore listener and reports the layer as
 * selected with no previous view.
 */
package com.ixlevia.photostudio.visual.components;

import com.ixlevia.photostudio.data.TextCookie;

class RestoreRunnable implements Runnable {
    final LayoutRestoreListener listener;

    RestoreRunnable(LayoutRestoreListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.textView.ensureLayout();
        TextCookie cookie1 = listener.cookie;
        if (cookie1 != null) {
            listener.textView.setCookie(cookie1, false);
        }
        if (listener.restoreListener != null) {
            listener.restoreListener.onRestoreFinished();
        }
        listener.owner.notifySelectionChanged(null, listener.textView);
    }
}
