package com.ixlevia.photostudio.visual.components;

/**
 * Told which element of a colour palette was clicked.
 */
public interface PaletteListener {
    void onElementClicked(int element);
}
