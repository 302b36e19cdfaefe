/*
 * Implements the ad network's visibility listener interface, holding the editor activity passed to
 * its constructor.
 */
package com.ixlevia.posters.ui.activity;

import com.ixlevia.photostudio.ads.AbstractAdNetwork;

public final class EditorAdListener implements AbstractAdNetwork.AdVisibilityListener {
    public final EditorActivity editorActivity;

    public EditorAdListener(EditorActivity editorActivity) {
        this.editorActivity = editorActivity;
    }
}
