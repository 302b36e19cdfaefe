/*
 * Wraps an AnimationEditorActivity as a BaseAdController.AdPlaceholder, keeping the activity in a
 * public final field fixed at construction.
 */
package com.ixlevia.posters.ui.activity;

import com.ixlevia.photostudio.ads.BaseAdController;

public final class AnimationEditorActivityAdListener implements BaseAdController.AdPlaceholder {
    public final AnimationEditorActivity activity;

    public AnimationEditorActivityAdListener(AnimationEditorActivity activity) {
        this.activity = activity;
    }
}
