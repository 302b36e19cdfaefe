/*
 * Keeps one shared PhotoEditor and reloads its bitmap from the stored photo selection.
 * reloadSmallCopyPhoto asks buildSelection for a source: the editor's current path or URI, else
 * the SELECTED_PATH and SELECTED_URI preferences, else the copy recorded under
 * SESSION_LOCAL_PHOTO_PATH. It then applies that source, loads a bitmap fitted to the display,
 * copies photos from outside the app into the storage directory, applies EXIF rotation and seeds
 * the operation history. Load failures are logged and kept in errorMessage rather than thrown.
 * getPhoto and reloadIfNeeded load only when the bitmap is empty.
 */
package com.ixlevia.photostudio.utils;

import android.graphics.Point;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.context.StudioLib;

import com.ixlevia.photostudio.data.PhotoEditor;
import com.ixlevia.photostudio.data.PhotoPath;

import prefs.PreferenceStore;

import java.io.File;

import logging.Logger;

public final class PhotoHolder {

    /**
     * volatile makes the double-checked lock in getInstance hand other threads a fully built
     * instance.
     */
    private static volatile PhotoHolder instance;

    private final PhotoEditor photo;
    private String errorMessage;

    private PhotoHolder() {
        // The editor starts with an empty path and URI, so the first load falls through to the
        // saved preferences.
        photo = PhotoEditor.create("", "");
    }

    /**
     * Returns the editor as it is, without loading a bitmap.
     */
    @NonNull
    public static PhotoEditor getCurrentPhoto() {
        return getInstance().photo;
    }

    public static PhotoHolder getInstance() {
        if (instance == null) {
            synchronized (PhotoHolder.class) {
                if (instance == null) {
                    instance = new PhotoHolder();
                }
            }
        }

        return instance;
    }

    /**
     * Holds a resolved source and its flags. wasFallback asks for a session copy after loading, if
     * none is recorded yet. needsUpdate asks for updateWriteAccess. saveToSettings decides whether
     * the paths are applied to the editor.
     */
    private static class PhotoSelection {
        final String path;
        final String uri;
        final boolean wasFallback;
        final boolean needsUpdate;
        final boolean saveToSettings;

        PhotoSelection(String path, String uri, boolean wasFallback, boolean needsUpdate, boolean saveToSettings) {
            this.path = path;
            this.uri = uri;
            this.wasFallback = wasFallback;
            this.needsUpdate = needsUpdate;
            this.saveToSettings = saveToSettings;
        }
    }

    @Nullable
    private PhotoSelection buildSelection(@NonNull PreferenceStore prefs) {
        // An editor that already has a source keeps it, with wasFallback and needsUpdate both set.
        if (!TextUtils.isEmpty(photo.getPath()) || !TextUtils.isEmpty(photo.getUriString())) {
            // Use the paths already set on the photo
            return new PhotoSelection(photo.getPath(), photo.getUriString(), true, true, true);
        }

        String path = prefs.getString("SELECTED_PATH", "");
        String uri = prefs.getString("SELECTED_URI", "");

        // Check if image is provided
        if (TextUtils.isEmpty(path) && TextUtils.isEmpty(uri)) {
            Logger.log("PhotoHolder loadSmallCopyPhoto: no path/uri for photo in settings");
            return null;
        }

        String usePath = path;
        String useUri = uri;
        boolean wasFallback = false;
        boolean needsUpdate = true;

        // Check if original image is available
        if (!BitmapUtils.isImage(PhotoPath.of(path, uri))) {
            Logger.log("PhotoHolder loadSmallCopyPhoto: original photo is not available");

            // Fallback onto a photo copy from session folder
            String sessionPath = prefs.getString("SESSION_LOCAL_PHOTO_PATH", "");
            if (!TextUtils.isEmpty(sessionPath) && BitmapUtils.isImage(PhotoPath.ofPath(sessionPath))) {
                Logger.log("PhotoHolder loadSmallCopyPhoto: photo copy from session folder will be used");
                // Save the path/uri
                needsUpdate = false;
                if (Uri.parse(sessionPath).isRelative()) {
                    usePath = sessionPath;
                    useUri = "";
                    prefs.putString("SELECTED_PATH", usePath);
                    prefs.putString("SELECTED_URI", useUri);
                } else {
                    usePath = "";
                    useUri = sessionPath;
                    prefs.putString("SELECTED_PATH", usePath);
                    prefs.putString("SELECTED_URI", useUri);
                }
            } else {
                Logger.log("PhotoHolder loadSmallCopyPhoto: photo copy from session folder is not available");
                // The stored path and URI are still returned, so loadBitmap is tried on them, and
                // any failure ends up in errorMessage.
                wasFallback = true;
            }
        } else if (TextUtils.isEmpty(path) || !path.contains(StudioLib.getAppContext().getPackageName())) {
            // The photo is outside the app folder, so it is copied to the session folder later
            wasFallback = true;
        }

        // saveToSettings is true here and in the early return, so reloadSmallCopyPhoto always
        // applies the selected paths to the editor.
        return new PhotoSelection(usePath, useUri, wasFallback, needsUpdate, true);
    }


    @NonNull
    private Point getDisplaySize() {
        DisplayMetrics dm = StudioLib.getAppContext().getResources().getDisplayMetrics();
        return photo.getFitSize(dm);
    }

    /** Returns the photo, reloading it first if its bitmap is empty. */
    @NonNull
    public PhotoEditor getPhoto() {
        return getPhotoSynced(true);
    }

    @NonNull
    public PhotoEditor getPhotoSynced(boolean updatePhotoBitmap) {
        if (updatePhotoBitmap) {
            reloadIfNeeded();
        }
        return photo;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * The empty-bitmap check runs inside the instance lock, so two callers cannot both start a
     * reload through this method.
     */
    public synchronized void reloadIfNeeded() {
        if (!photo.isBitmapEmpty()) {
            return;
        }
        reloadPhoto(true);
    }

    public void reloadPhoto(boolean needRotate) {
        reloadPhotoWithFlags(needRotate, true);
    }

    public void reloadPhotoWithFlags(boolean needRotate, boolean addSessionOperation) {
        reloadSmallCopyPhoto(needRotate, addSessionOperation, true);
    }

    /**
     * The saveToSettings argument reaches applyPhotoPaths as its reloadPhoto flag, so true clears
     * the operation history before the source is set. applyPhotoPaths also clears the bitmap, so
     * loadBitmap always reads afresh.
     */
    public void reloadSmallCopyPhoto(boolean needRotate, boolean addSessionOperation, boolean saveToSettings) {
        var prefs = StudioLib.getRemoteConfig();
        var selection = buildSelection(prefs);
        if (selection != null) {
            if (selection.saveToSettings) {
                applyPhotoPaths(selection.path, selection.uri, saveToSettings);
            }

            try {
                var displaySize = getDisplaySize();
                photo.loadBitmap(displaySize.x, displaySize.y);

                // Copy photo to session folder in case we have opened it from system public/private folder
                // itself, but not copy
                if (selection.wasFallback) {
                    String sessionPath = prefs.getString("SESSION_LOCAL_PHOTO_PATH");
                    if (TextUtils.isEmpty(sessionPath)) {
                        copyPhotoToSession();
                    }
                }

                photo.applyExifRotation(needRotate);

                if (selection.needsUpdate) {
                    photo.updateWriteAccess();
                }

                // Add the photo as the first operation if there are no operations yet
                if (addSessionOperation && StudioLib.getOperations().copyOperations().isEmpty()) {
                    StudioLib.getOperations().resetOperations(photo.getBitmap(), photo.isPng());
                }
            } catch (Exception e) {
                // errorMessage is written only here, so it keeps the most recent failure's message
                // across later successful loads.
                Logger.logError(e, "PhotoHolder reloadSmallCopyPhoto");
                errorMessage = e.getMessage();
            }
        }
    }

    /** Method to be used in case of photo path assigning is required */
    public void setPhotoPaths(String galleryPhotoPath, String galleryPhotoFilePath) {
        applyPhotoPaths(galleryPhotoPath, galleryPhotoFilePath, true);
    }

    /**
     * The bitmap is always cleared, so the next getPhoto reloads from the new source; only
     * reloadPhoto decides whether the operation history is cleared as well.
     */
    public void applyPhotoPaths(String galleryPhotoPath, String galleryPhotoFilePath, boolean reloadPhoto) {
        if (reloadPhoto) {
            StudioLib.getOperations().clearOperations();
        }
        photo.clearBitmap();
        photo.setSource(galleryPhotoPath, galleryPhotoFilePath);
    }

    /**
     * The copy takes the photo's file name inside the storage directory, and its absolute path is
     * recorded only after the copy succeeds; on failure the preference is left unchanged.
     */
    public static void copyPhotoToSession() {
        try {
            PhotoEditor photo = PhotoHolder.getCurrentPhoto();
            String sessionPath = StudioLib.getStorageDir();
            File sessionFile = new File(sessionPath, photo.getFileNameWithExtension());
            String photoPath = photo.getPath();
            FileIOTools.copy(PhotoPath.of(photoPath, photo.getUriString()), sessionFile.getAbsolutePath());

            PreferenceStore prefs = StudioLib.getRemoteConfig();
            prefs.putString("SESSION_LOCAL_PHOTO_PATH", sessionFile.getAbsolutePath());
        } catch (Exception e) {
            Logger.logError(e, "PhotoHolder savePhotoCopyToSessionFolder");
        }
    }

    /**
     * Writes the two keys that buildSelection reads back when the editor has no source.
     */
    public static void savePhotoPathToSettings(String path, String uriStr) {
        PreferenceStore prefs = StudioLib.getRemoteConfig();
        prefs.putString("SELECTED_PATH", path);
        prefs.putString("SELECTED_URI", uriStr);
        Logger.logFormatted("PhotoHolder savePhotoPathToSettings: path=%s, uriStr=%s", path, uriStr);
    }

    /**
     * The preferences are not cleared, so a later reload finds the editor empty and reloads the
     * last saved selection.
     */
    public void clearPhoto() {
        setPhotoPaths("", "");
    }
}
