/*
 * Sets the shift-menu flag on the given LayerCallbacks to open or closed, then calls invalidate on
 * them.
 */
package com.ixlevia.posters.ui.layer;

public final class ShiftMenuHelper {

    public static void hideShiftMenu(LayerCallbacks layerCallbacks) {
        layerCallbacks.setShiftMenuOpened(false);
        layerCallbacks.invalidate();
    }

    public static void showShiftMenu(LayerCallbacks layerCallbacks) {
        layerCallbacks.setShiftMenuOpened(true);
        layerCallbacks.invalidate();
    }
}
