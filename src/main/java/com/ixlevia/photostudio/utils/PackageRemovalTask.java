/*
 * Removes downloaded content packs on a background thread. For each item, music packs are deleted
 * through the music pack manager and other packs are reset in the packs store; then the pack
 * directory is deleted and a StoreItemCleaner is told about the removal. An optional listener is
 * notified before the work and once after it.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.MusicPackage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.context.StudioLib;
import app.listeners.OptionListener;
import logging.Logger;
import com.ixlevia.photostudio.data.ContentItem;

public class PackageRemovalTask implements Runnable {
    private List<ContentItem> items;
    private OptionListener listener;
    private StoreItemCleaner reporter;

    public PackageRemovalTask(ContentItem item, OptionListener listener) {
        this.listener = listener;
        this.items = new ArrayList<>();
        items.add(item);
    }

    public PackageRemovalTask(ContentItem item) {
        this(item, null);
    }

    public void start() {
        (new Thread(this)).start();
    }

    @Override
    public void run() {
        if (listener != null) {
            listener.onClear();
        }
        if (reporter == null) {
            reporter = new StoreItemCleaner();
        }

        // The try sits inside the loop, so one failing item is logged and the rest still run;
        // later steps for the failing item are skipped.
        for (ContentItem item : items) {
            try {
                if (item instanceof MusicPackage) {
                    MusicPackManager.INSTANCE.deletePack((MusicPackage) item);
                } else {
                    StudioLib.getPacksStore().resetPack(item);
                }
                File packDir = new File(StudioLib.getPacksStore().getPackDirectory(item));
                FileIOTools.deleteRecursive(packDir);
                reporter.removeItem(item.getPackId());
                reporter.removeContent(item);
                reporter.onContentRemoved(item);
            } catch (Exception e) {
                Logger.log(e, "::::Error:");
            }
        }


        // The listener is dropped after notifying, so running the task again sends no further
        // callbacks.
        if (listener != null) {
            listener.onIndexSelected(100);
            listener.setFlag(true);
            listener = null;
        }
    }
}
