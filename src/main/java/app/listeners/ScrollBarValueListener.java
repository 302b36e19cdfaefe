/*
 * Callback receiving the CustomScrollBar whose value has just changed.
 */
package app.listeners;

import com.ixlevia.photostudio.visual.components.CustomScrollBar;

public interface ScrollBarValueListener {

    void onValueChanged(CustomScrollBar scrollBar);
}
