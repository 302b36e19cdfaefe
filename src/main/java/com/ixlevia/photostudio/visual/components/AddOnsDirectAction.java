package com.ixlevia.photostudio.visual.components;

/**
 * What a pack tile asks its host for: download (or buy) the pack, or remove it.
 */
public interface AddOnsDirectAction {
    void downloadOrBuyAction(PackElement packElement);

    void removeAction(PackElement packElement);
}
