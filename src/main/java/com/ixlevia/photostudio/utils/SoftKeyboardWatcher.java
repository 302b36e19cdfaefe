/*
 * Detects the soft keyboard opening and closing by watching the layout of the activity's content
 * view. On each global layout pass it compares the root view height with the visible window frame.
 * When that gap crosses a threshold scaled by display density, it flips keyboardOpen and notifies
 * the registered listeners. The constructor registers the watcher with the view tree observer.
 * removeAllListeners both clears the listeners and unregisters the watcher.
 */
package com.ixlevia.photostudio.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Слушатель событий связанных с открытием/закрытием клавиатуры
 */

public class SoftKeyboardWatcher implements ViewTreeObserver.OnGlobalLayoutListener {
    public interface KeyboardListener {
        void onSoftKeyboardOpened(int keyboardHeightInPx);

        void onSoftKeyboardClosed();
    }
    
    /**
     * Copy-on-write lets a listener add or remove listeners while a notification loop is running.
     */
    private final List<KeyboardListener> listeners = new CopyOnWriteArrayList<>();
    private final View contentView;

    private int keyboardHeight;
    private final int keyboardThreshold;

    private boolean keyboardOpen;
    private boolean notificationsEnabled = true;

    public SoftKeyboardWatcher(Activity activity) {
        this(activity, false);
    }

    private void notifyKeyboardClosed() {
        if (notificationsEnabled) {
            for (KeyboardListener listener : listeners) {
                if (listener != null) {
                    listener.onSoftKeyboardClosed();
                }
            }
        }
    }

    private void notifyKeyboardOpened(int height) {
        // This stores the visible frame height, which is also what listeners receive.
        // onGlobalLayout compares against it to spot a resize while the keyboard is open.
        keyboardHeight = height;
        if (notificationsEnabled) {
            for (KeyboardListener listener : listeners) {
                if (listener != null) {
                    listener.onSoftKeyboardOpened(height);
                }
            }
        }
    }

    public void addListener(KeyboardListener listener) {
        // Null listeners and listeners already in the list are ignored.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeAllListeners() {
        listeners.clear();
        // After unregistering, no further layout passes arrive, so the watcher stops reporting
        // entirely.
        contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    public void removeListener(KeyboardListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    @Override
    public void onGlobalLayout() {

        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);
        // Example: a root height of 2000 and a visible height of 1200 give a gap of 800.
        int heightDiff = contentView.getRootView().getHeight() - rect.height();

        // The first clause catches a change from closed to open. The second re-reports "open" with
        // the new height when the keyboard stays up but the visible height changes, for example on
        // a keyboard resize.
        if ((!keyboardOpen && heightDiff > keyboardThreshold) || (keyboardHeight != 0 && heightDiff > keyboardThreshold && rect.height() != keyboardHeight)) {
            keyboardOpen = true;
            notifyKeyboardOpened(rect.height());
        } else if (keyboardOpen && heightDiff < keyboardThreshold) {
            keyboardOpen = false;
            notifyKeyboardClosed();
        }
    }

    public SoftKeyboardWatcher(Activity activity, boolean isKeyboardOpen) {

        contentView = activity.findViewById(android.R.id.content);
        // The caller supplies the starting state so the first layout pass is not misread as a
        // change.
        keyboardOpen = isKeyboardOpen;

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = activity.getWindowManager();
        wm.getDefaultDisplay().getMetrics(dm);
        // This is 128 dp in pixels: at density 3.0 it is 384.
        keyboardThreshold = Math.round(128 * dm.density);
    }

}
