/*
 * Wraps an EditorActivity as a BaseAdController.AdPlaceholder, keeping the activity in a public
 * final field set once.
 */
package com.ixlevia.posters.ui.activity;

import com.ixlevia.photostudio.ads.BaseAdController;

public final class EditorActivityAdListener implements BaseAdController.AdPlaceholder {
    public final EditorActivity activity;

    public EditorActivityAdListener(EditorActivity activity) {
        this.activity = activity;
    }
}
