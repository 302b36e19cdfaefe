package com.ixlevia.photostudio.visual.components;

import com.ixlevia.photostudio.data.ContentItem;

import app.context.StudioLib;

/**
 * A pack handed to the install manager without a tile on screen: it is known by its id (the pack
 * is looked up in the pack store when first asked for) and keeps the download state itself.
 */
public class PackDownloadRequest implements PackElement {
    private final int packId;
    private final int options;
    private ContentItem pack;
    private boolean downloading;
    private boolean uninstalling;
    private int progress;

    public PackDownloadRequest(ContentItem pack, int options) {
        this.pack = pack;
        this.packId = pack.getPackId();
        this.options = options;
    }

    public PackDownloadRequest(int packId, int options) {
        this.packId = packId;
        this.options = options;
    }

    public PackDownloadRequest(int packId) {
        this(packId, 0);
    }

    @Override
    public ContentItem getPack() {
        if (pack == null) {
            pack = (ContentItem) StudioLib.getPacksStore().getPack(packId);
        }
        return pack;
    }

    public int getPackId() {
        return packId;
    }

    @Override
    public int getOptions() {
        return options;
    }

    @Override
    public boolean isDownloading() {
        return downloading;
    }

    @Override
    public void setDownloadingState(boolean downloading) {
        this.downloading = downloading;
    }

    public boolean isUninstalling() {
        return uninstalling;
    }

    @Override
    public void setUninstallingState(boolean uninstalling) {
        this.uninstalling = uninstalling;
    }

    public int getProgress() {
        return progress;
    }

    @Override
    public void setProgress(int progress) {
        this.progress = progress;
    }

    @Override
    public void invalidate() {
    }
}
