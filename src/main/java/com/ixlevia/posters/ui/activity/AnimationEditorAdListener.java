/*
 * Implements the ad network's visibility listener interface, keeping the animation editor activity
 * it is built with in a public final field.
 */
package com.ixlevia.posters.ui.activity;

import com.ixlevia.photostudio.ads.AbstractAdNetwork;

public final class AnimationEditorAdListener implements AbstractAdNetwork.AdVisibilityListener {
    public final AnimationEditorActivity animationEditorActivity;

    public AnimationEditorAdListener(AnimationEditorActivity animationEditorActivity) {
        this.animationEditorActivity = animationEditorActivity;
    }
}
