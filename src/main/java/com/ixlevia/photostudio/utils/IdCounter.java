package com.ixlevia.photostudio.utils;

import android.view.View;

/**
 * Hands out ids for menu items and rows built in code. They come from the same pool as generated
 * view ids, so they never equal one of those nor a resource id.
 */
public final class IdCounter {
    private static final IdCounter INSTANCE = new IdCounter();

    private IdCounter() {
    }

    public static IdCounter getInstance() {
        return INSTANCE;
    }

    public int nextId() {
        return View.generateViewId();
    }
}
