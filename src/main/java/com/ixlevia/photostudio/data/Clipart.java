/*
 * Describes one sticker as a Miniature: its id, an order that getPack exposes, a pack id, file
 * name, path, label and timestamp, and a StickerModel built from the id. setFileName and setPath
 * derive the bitmap flag from file extensions. Favorite state lives in StudioLib's remote config
 * under "FAVORITE_STICKER" plus the id and is mirrored into ClipartCache whenever it changes.
 */
package com.ixlevia.photostudio.data;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import app.context.StudioLib;
import model.StickerModel;
import model.ImageModel;

import com.ixlevia.photostudio.utils.ClipartCache;
import com.ixlevia.photostudio.utils.CommonUtils;

public class Clipart implements Miniature {
    protected final int id;
    protected int order;
    protected String path;
    protected String fileName;
    protected final int packId;
    protected long timestamp;
    protected String label;
    protected boolean bitmap;
    private final ImageModel model;

    public Clipart(int id, int packId) {
        this.id = id;
        this.order = 0;
        this.packId = packId;
        this.fileName = null;
        this.model = new StickerModel(id);
    }

    public Clipart(int id, int packId, String fileName, String path, String label, long timestamp) {
        // Delegates first so that fileName is assigned before setPath, which needs it to build the
        // PhotoPath for the extension lookup.
        this(id, fileName, packId);
        setPath(path);
        this.label = label;
        this.timestamp = timestamp;
    }

    public Clipart(int id, String fileName, int order) {
        this.id = id;
        this.order = order;
        this.packId = 0;
        setFileName(fileName);
        this.model = new StickerModel(id);
    }
    
    @Override
    public int getId() {
        return id;
    }

    @Override
    public int getPack() {
        // Returns order, not packId.
        return order;
    }
    
    public int getPackId() {
        return packId;
    }

    public String getLabel() {
        return label;
    }
    
    @Override
    public String getFilePath() {
        return fileName;
    }
    
    public String getPath() {
        return path;
    }
    
    @Override
    public void removeFromFavorite() {
        StudioLib.getRemoteConfig().putString("FAVORITE_STICKER" + getId(), "0");
        ClipartCache.getInstance().remove(this);
    }

    public void addToFavorite() {
        // Stores "1" here and "0" in removeFromFavorite as strings; isFavorite reads the same key
        // back through getBoolean.
        StudioLib.getRemoteConfig().putString("FAVORITE_STICKER" + getId(), "1");
        ClipartCache.getInstance().add(this);
    }

    public void setPath(String path) {
        this.path = path;

        // A null or empty path leaves bitmap at its previous value, which is whatever setFileName
        // set, or false.
        if (!TextUtils.isEmpty(path)) {
            String ext = CommonUtils.getPhotoExtension(StudioLib.getAppContext(), PhotoPath.of(fileName, path));
            bitmap = ext != null && (ext.endsWith("png") || ext.endsWith("jpg") || ext.endsWith("jpeg"));
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isFavorite() {
        return StudioLib.getRemoteConfig().getBoolean("FAVORITE_STICKER" + getId(), "");
    }

    public void setPack(int order) {
        this.order = order;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
        if (!TextUtils.isEmpty(fileName)) {
            // The suffix test is case-sensitive and needs no dot: "a.png" counts as a bitmap, but
            // "a.PNG" and "a.svg" do not.
            this.bitmap = fileName.endsWith("png") || fileName.endsWith("jpg") || fileName.endsWith("jpeg");
        }
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isBitmap() {
        return bitmap;
    }

    @Nullable
    @Override
    public ImageModel getModel() {
        return model;
    }
}
