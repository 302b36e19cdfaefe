package com.ixlevia.photostudio.visual.components;

import com.ixlevia.photostudio.data.ContentItem;

/**
 * A pack tile (list element or custom element view) that the install manager drives through a
 * download: it hands out its pack and shows progress, downloading and uninstalling states.
 */
public interface PackElement {
    ContentItem getPack();

    int getOptions();

    boolean isDownloading();

    void setDownloadingState(boolean downloading);

    void setUninstallingState(boolean uninstalling);

    void setProgress(int progress);

    void invalidate();
}
