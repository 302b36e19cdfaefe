/*
 * Wraps the FillFragment passed to its constructor as a ColorActionHandler and declares no methods
 * of its own.
 */
package com.ixlevia.posters.ui.fragment;

import app.listeners.ColorActionHandler;

public final class FillFragmentListener implements ColorActionHandler {
    public final FillFragment fragment;

    public FillFragmentListener(FillFragment fragment) {
        this.fragment = fragment;
    }
}
