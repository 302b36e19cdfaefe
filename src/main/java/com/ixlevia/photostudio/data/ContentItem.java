/*
 * Models a downloadable content pack whose metadata Gson reads from JSON. Subclasses supply the
 * typed content D and keep the download state, progress and date behind the abstract methods. The
 * byte and install-time callbacks near the end route into those abstract setters, so each subclass
 * decides what they store. differsFrom and copyFrom cover nearly the same fields, so one item can
 * be compared with another and then updated from it. isLocked combines the stored flag with the
 * premium status from StudioLib.
 */
package com.ixlevia.photostudio.data;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import app.context.StudioLib;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * D is the type getContent returns; each subclass fixes what that content is.
 */
public abstract class ContentItem<D> {

    @Expose
    @SerializedName("packId")
    protected int packId;

    protected String title = "";

    @Expose
    @SerializedName("sku")
    protected String sku;

    protected String description = "";

    @Expose
    @SerializedName("startId")
    protected int startId;

    @Expose
    @SerializedName("endId")
    protected int endId;

    @Expose
    @SerializedName("videoId")
    protected String videoId;

    @Expose
    @SerializedName("isColored")
    protected boolean colored;

    @Expose
    @SerializedName("isReplaceColor")
    protected boolean replaceColor;

    @Expose
    @SerializedName("previewBgColor")
    protected int previewBgColor;

    @Expose
    @SerializedName("isInstalled")
    protected boolean installed;

    @Expose
    @SerializedName("contentType")
    protected int contentType = 14;

    /**
     * Starts true, so an item counts as locked until JSON or setLocked clears the flag. isLocked
     * ignores the flag for premium users.
     */
    @Expose
    @SerializedName("locked")
    protected boolean locked = true;

    /**
     * Both lists start empty rather than null, and differsFrom relies on that when it calls equals
     * on categoryIdList. Passing null to setCategoryIdList would make that call throw.
     */
    @Expose
    @SerializedName("categoryIdList")
    protected List<Integer> categoryIdList = new ArrayList<>();

    @Expose
    @SerializedName("stickerLocales")
    protected List<String> stickerLocales = new ArrayList<>();

    protected String name = "";

    /** The folder the pack is installed in. */
    protected String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setEndId(int endId) {
        this.endId = endId;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPreviewBgColor(int previewBgColor) {
        this.previewBgColor = previewBgColor;
    }

    public void setReplaceColor(boolean replaceColor) {
        this.replaceColor = replaceColor;
    }

    /**
     * The base class stores no download state, progress or date; each subclass keeps them however
     * it needs behind these abstract accessors.
     */
    public abstract void setState(int state);

    /**
     * Empty by default; only a subclass override gives this call any effect.
     */
    public void setUnused(boolean unused) {
    }

    public abstract void setDate(long date);

    public abstract void setProgress(int progress);

    public void setStartId(int startId) {
        this.startId = startId;
    }

    public abstract void setDownloading(boolean downloading);

    public void setStickerLocales(List<String> stickerLocales) {
        this.stickerLocales = stickerLocales;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public List<Integer> getCategoryIdList() {
        return categoryIdList;
    }

    public abstract D getContent();

    public int getContentType() {
        return contentType;
    }

    public abstract long getDate();

    public int getEndId() {
        return endId;
    }

    public int getPackId() {
        return packId;
    }

    /** The pack id, as the lists and the style screens name it. */
    public int getId() {
        return packId;
    }

    public abstract int getState();

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public int getPreviewBgColor() {
        return previewBgColor;
    }

    public String getSku() {
        return sku;
    }

    public abstract int getProgress();

    public abstract boolean isDownloading();

    public int getStartId() {
        return startId;
    }

    public List<String> getStickerLocales() {
        return stickerLocales;
    }

    @Nullable
    public String getVideoId() {
        return videoId;
    }

    public boolean isInstalled() {
        return installed;
    }

    public boolean isLocked() {
        // Premium status is checked first on every call, so a premium user sees every pack
        // unlocked while the stored flag stays unchanged.
        if (StudioLib.isPremium())
            return false;
        return locked;
    }

    public boolean isRestricted() {
        return false;
    }

    public abstract String getDescription();

    public abstract void reset();

    /**
     * Compares title, sku, description, videoId, locked, start and end ids, preview colour and
     * category ids. It does not check contentType, colored, replaceColor, installed, name, path or
     * stickerLocales. Strings are compared null-safely through TextUtils.equals, locked is the raw
     * field rather than isLocked(), and a null argument throws.
     */
    public boolean differsFrom(ContentItem<?> contentItem) {
        boolean valuesDiffer = !TextUtils.equals(title, contentItem.title) || !TextUtils.equals(sku, contentItem.sku)
                || !TextUtils.equals(description, contentItem.description) || !TextUtils.equals(videoId, contentItem.videoId)
                || this.locked != contentItem.locked || this.startId != contentItem.startId || this.endId != contentItem.endId
                || previewBgColor != contentItem.previewBgColor || !this.categoryIdList.equals(contentItem.categoryIdList);
        return valuesDiffer;
    }

    /**
     * Overwrites the fields differsFrom checks, plus contentType, and leaves installed, path, name
     * and the subclass download state untouched. The category list is assigned by reference, so
     * both items then share one list and a change through either shows in the other.
     */
    public void copyFrom(ContentItem<?> contentItem) {
        this.title = contentItem.title;
        this.sku = contentItem.sku;
        this.description = contentItem.description;
        this.startId = contentItem.startId;
        this.endId = contentItem.endId;
        this.videoId = contentItem.videoId;
        this.previewBgColor = contentItem.previewBgColor;
        this.contentType = contentItem.contentType;
        this.categoryIdList = contentItem.categoryIdList;
        this.locked = contentItem.locked;
    }

    public void setCategoryIdList(List<Integer> categoryIdList) {
        this.categoryIdList = categoryIdList;
    }

    public void setColored(boolean colored) {
        this.colored = colored;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    /**
     * The pack's archive, relative to the download servers.
     */
    public String getUrl() {
        // For sku "abc" this yields "abc.zip"; the same sku is also the folder and file name
        // below, so sku needs to be set before any of these are used.
        return sku + ".zip";
    }

    public String getFolderName() {
        return sku;
    }

    public String getFileName() {
        return sku;
    }

    public void setDownloadedBytes(int bytes) {
        setProgress(bytes);
    }

    public void setTotalBytes(int bytes) {
        setState(bytes);
    }

    public void setInstallTime(long time) {
        setDate(time);
    }

    public void onUnpacked() {
    }

}
