/*
 * Translates between Android content or document URIs, file-system paths and MediaStore item URIs.
 * resolveFilePath goes from URI to path: a file URI gives its path directly. Other URIs go through
 * getDocumentPath, which branches on the provider authority, and then through MediaStore DATA
 * queries. Failing those, it can copy the content into app storage. getOrInsertMediaUri goes from
 * path to MediaStore URI and can insert a row for the path. resolveMediaUri and getPhotoPath chain
 * the two directions. The query helpers close their cursors in finally blocks and mostly turn
 * failures into null, false or a silent return.
 */
package com.ixlevia.photostudio.utils;

import androidx.documentfile.provider.DocumentFile;
import androidx.exifinterface.media.ExifInterface;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.context.StudioLib;
import com.ixlevia.photostudio.data.PhotoPath;
import logging.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

public final class ContentUriUtils {

    /**
     * Converts milliseconds to whole seconds for DATE_MODIFIED, so 1500 ms becomes 1. It updates
     * only when the query on the uri returns at least one row. A null cursor, an empty result or
     * any exception leaves the row unchanged, and nothing is reported.
     */
    public static void setDateModified(@NonNull Uri uri, long milliseconds) {
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = StudioLib.getAppContext().getContentResolver();
            cursor = contentResolver.query(uri, null, null, null, null);
            if (cursor == null) {
                return;
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DATE_MODIFIED, milliseconds / 1000L);
            if (cursor.moveToFirst()) {
                contentResolver.update(uri, contentValues, null, null);
            }
        } catch (Exception ignore) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Only document URIs whose DocumentFile has a name are rewritten. The path from
     * resolveFilePath, with no copy, is looked up in MediaStore without inserting. When any step
     * yields null, the uri passed in is returned unchanged.
     */
    public static Uri resolveMediaUri(@NonNull Context c, @NonNull Uri uri) {
        if (android.provider.DocumentsContract.isDocumentUri(c, uri)) {
            DocumentFile documentFile = DocumentFile.fromSingleUri(c, uri);
            if (documentFile != null && documentFile.getName() != null) {
                String path = resolveFilePath(c, uri, false);
                if (path != null) {
                    Uri value = getOrInsertMediaUri(c, path, false);
                    if (value != null) {
                        return value;
                    }
                }
            }
        }
        return uri;
    }

    /**
     * Creates a JPEG entry in DCIM/Camera and returns the uri from ContentResolver.insert. On
     * Android Q and later the folder goes into RELATIVE_PATH, on the primary external volume when
     * it is listed. Older versions get an absolute DATA path instead.
     */
    public static Uri insertCameraImage(Context c, String name) {
        Uri uri;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        if (DeviceUtils.isQOrHigher()) {
            Set<String> volumeNames = MediaStore.getExternalVolumeNames(c);
            if (volumeNames.contains(MediaStore.VOLUME_EXTERNAL_PRIMARY)) {
                uri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            } else {
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }
            values.put(MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_DCIM + "/Camera/");
        } else {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                    + "/Camera/", name);
            // Creates DCIM/Camera beforehand because the DATA path names a file inside it.
            file.getParentFile().mkdirs();
            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        }
        return c.getContentResolver().insert(uri, values);
    }

    /**
     * Copies into the users_remote_textures folder under the app data directory and returns the
     * copy's absolute path, or null, exactly as copyToDir does.
     */
    public static String copyToRemoteTextures(Context ctx, Uri src) {
        return copyToDir(ctx, src, "users_remote_textures");
    }

    /**
     * Names the copy after the source's display name, copies the bytes, then copies EXIF data from
     * a fresh source stream onto the new file. A null display name makes the File constructor
     * throw NullPointerException. That exception, like any other outside the EXIF step, ends in
     * the outer catch and returns null.
     */
    public static String copyToDir(Context ctx, Uri src, String dirName) {
        try {
            String name = getDisplayName(src);
            File dir = new File(FileIOTools.getDataDir(ctx), dirName);
            // mkdir creates only the last level, so the directory returned by
            // FileIOTools.getDataDir must already exist.
            dir.mkdir();

            File dstFile = new File(dir, name);
            // Compares canonical paths so that a name such as ../x, which resolves outside dir,
            // returns null. The appended separator also rejects a sibling folder that shares the
            // prefix, such as users_remote_textures2.
            if (!dstFile.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                return null;
            }

            FileIOTools.copy(src, dstFile.getAbsolutePath());

            String res = dstFile.getAbsolutePath();

            // An IOException while reading or writing EXIF is ignored, so the copied path is still
            // returned. Other exceptions reach the outer catch and give null.
            InputStream in = null;
            try {
                in = ctx.getContentResolver().openInputStream(src);
                if (in != null) {
                    FileIOTools.copyExif(new ExifInterface(in), new ExifInterface(dstFile.getAbsolutePath()), false);
                }
            } catch (IOException ignored) {
            } finally {
                FileIOTools.close(in);
            }

            return res;
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Searches subdirectories first, then the given directory itself.
     */
    @Nullable
    private static DocumentFile findFileByName(DocumentFile parent, String name) {
        // Searches depth first. The first subdirectory in listFiles order that holds a match
        // anywhere below it wins, so a nested file shadows a same-named file directly in parent.
        for (DocumentFile child : parent.listFiles()) {
            if (child.isDirectory()) {
                DocumentFile found = findFileByName(child, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return parent.findFile(name);
    }

    /**
     * Returns the DATA value of the first row, or null for a null cursor or no rows. Only
     * SecurityException is caught and reported. Other failures, such as getColumnIndexOrThrow on a
     * missing column, reach the caller.
     */
    static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        final String column = MediaStore.Files.FileColumns.DATA;
        final String[] projection = {column};

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        } catch (SecurityException se) {
            Logger.report(se);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Get file name from FileName(_display name) rather than id
     */
    @Nullable
    public static String getDisplayName(Uri uri) {
        // Reads DISPLAY_NAME from the first row through the application context. No rows, a null
        // cursor or any exception give null.
        Context appContext = StudioLib.getAppContext();
        String title = null;
        Cursor cursor = null;
        try {
            cursor = appContext.getContentResolver().query(uri, null, null, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                title = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return title;
    }

    /**
     * Looks up a file with the uri's display name in the public Downloads directory.
     */
    @Nullable
    public static String getDownloadsPath(Context context, Uri uri) {
        String path = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                String fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                DocumentFile documentFile = DocumentFile.fromFile(dir);
                DocumentFile searchedDocumentFile = findFileByName(documentFile, fileName);
                if (searchedDocumentFile != null) {
                    String documentPath = searchedDocumentFile.getUri().toString();
                    documentPath = Uri.decode(documentPath);
                    if (documentPath.startsWith("file://")) {
                        path = documentPath.replaceFirst("file://", "");
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    @Nullable
    public static Uri getOrInsertMediaUri(Context context, @NonNull String fullFilePath, boolean insert) {
        Cursor cursor = null;
        try {
            final ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver == null) {
                return null;
            }
            final String[] columns = {
                    MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA
            };

            // Only paths ending in .mp4 use the video collection; every other path is looked up
            // among images. Rows are matched by exact DATA value and ordered by _ID, so the lowest
            // id is read.
            boolean isVideo = fullFilePath.endsWith(".mp4");
            Uri uri = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            cursor = contentResolver.query(uri,
                    columns, MediaStore.MediaColumns.DATA + "=?",
                    new String[]{fullFilePath},
                    MediaStore.MediaColumns._ID);
            if (cursor == null) {
                return null;
            }
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                String path = cursor.getString(columnIndex);
                // A first row whose DATA differs from the requested path yields null rather than a
                // uri.
                if (!path.equals(fullFilePath)) {
                    return null;
                }

                long imageId = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                // Builds the item uri by appending the row id, so id 42 gives .../images/media/42.
                return uri.buildUpon().appendPath(String.valueOf(imageId)).build();
            } else if (insert) {
                long currentTime = System.currentTimeMillis();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, fullFilePath);
                values.put(MediaStore.MediaColumns.DATE_ADDED, currentTime / 1000L);
                values.put(MediaStore.MediaColumns.DATE_MODIFIED, currentTime / 1000L);
                if (isVideo) {
                    values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, currentTime);
                } else {
                    values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, currentTime);
                }
                return contentResolver.insert(uri, values);
            }

        } catch (Exception e) {
            Logger.log(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    @Nullable
    public static String getFilePath(Context context, Uri uri) {
        return resolveFilePath(context, uri, false);
    }

    @Nullable
    public static String resolveFilePath(Context context, Uri uri, boolean copy) {
        // Tries each source in order and stops at the first non-null path. After getDocumentPath,
        // content URIs are queried for their own DATA column. Then the numeric id from the last
        // path segment is looked up in the external collection, and then in the internal one.
        if (uri == null || uri.toString().isEmpty()) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();

        String realFilePath;
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        } else {
            realFilePath = getDocumentPath(context, resolver, uri);
        }

        if (realFilePath == null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            realFilePath = queryDataPath(resolver, uri, null, null);
            if (realFilePath == null) {
                String path = uri.getLastPathSegment();
                if (path != null && path.contains(":")) {
                    // Keeps only the digits when the segment holds a colon, so image:1234 becomes
                    // 1234 for the _ID lookup.
                    path = path.replaceAll("[^0-9]", "");
                }
                String[] selection = { path };
                // Video collections are searched only when isVideoUri sees a video MIME type;
                // everything else is searched as images.
                boolean isVideo = isVideoUri(uri);
                realFilePath = queryDataPath(resolver, isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns._ID + "=?", selection);
                if (realFilePath == null) {
                    realFilePath = queryDataPath(resolver, isVideo ? MediaStore.Video.Media.INTERNAL_CONTENT_URI : MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                            MediaStore.MediaColumns._ID + "=?", selection);
                }
            }
        }

        // forcibly delete the "ACTUAL" string
        Uri cleanedUri = stripActualSuffix(uri);
        // Because && binds tighter than ||, this returns realFilePath whenever it is non-null or
        // copy is false. Content is copied only when no path was found and copy is true.
        if (realFilePath != null && !TextUtils.equals(uri.toString(), realFilePath)
                && !cleanedUri.toString().startsWith("http") || realFilePath != null || !copy) {
            return realFilePath;
        }
        // Copies the content into app storage and returns that copy's path, or null.
        return copyToRemoteTextures(context, uri);
    }

    @Nullable
    private static String getDocumentPath(Context context, ContentResolver resolver, Uri uri) {
        String realFilePath = null;
        // Only document URIs are handled, by provider authority; any other uri returns null.
        if (DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                realFilePath = FileIOTools.getRealPath(uri);
            } else if (isDownloadsDocument(uri)) {
                DocumentFile documentFile = DocumentFile.fromSingleUri(context, uri);
                String fileName = documentFile.getName();
                // A Downloads document is first matched in MediaStore by its display name. Without
                // a match, the Downloads folder on disk is searched instead.
                Uri imageUriByName = MediaStoreSaver.findImageUriByName(fileName);
                if (imageUriByName == null) {
                    realFilePath = getDownloadsPath(context, uri);
                } else {
                    try {
                        realFilePath = getDataColumn(context, imageUriByName, null, null);
                    } catch (Exception ignored) { }
                }
            } else if (isMediaDocument(uri)) {
                // Document ids have the form type:id, so video:57 searches the video collection
                // for _id 57. Any other type searches the images collection.
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];

                Uri contentUri = null;
                if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }

                final String selection = "_id=?";
                final String[] selectionArgs = new String[]{split[1]
                };

                realFilePath = getDataColumn(context, contentUri, selection, selectionArgs);
            } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                String[] projection = {
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.DISPLAY_NAME
                };
                Cursor cursor = null;
                try {
                    cursor = resolver.query(uri, projection, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        // Uris from the com.google.android.gallery3d provider yield DISPLAY_NAME
                        // rather than DATA. A missing column (-1) leaves the result null.
                        int index = uri.toString().startsWith("content://com.google.android.gallery3d") ?
                                cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME) :
                                cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        if (index != -1) {
                            realFilePath = cursor.getString(index);
                        }
                    }
                } catch (Exception ex) {
                    Logger.log(ex);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        return realFilePath;
    }

    public static PhotoPath getPhotoPath(@NonNull Context context, @NonNull Uri uri) {
        // Normalises the uri to a MediaStore one where possible, then resolves its path without
        // copying. When the uri is still outside the external files and images collections, the
        // path is looked up in MediaStore. PhotoPath pairs the path, which may be null, with the
        // final uri string.
        Uri mediaUri = resolveMediaUri(context, uri);

        // if the URI is not a MediaStore one, look up the MediaStore URI by the file path
        String realPath = resolveFilePath(context, mediaUri, false);
        if (!TextUtils.isEmpty(realPath) && !isMediaStoreUri(mediaUri)) {
            Uri mediaStoreUri = getOrInsertMediaUri(context, realPath, false);
            if (mediaStoreUri != null) {
                mediaUri = mediaStoreUri;
            }
        }
        return PhotoPath.of(realPath, mediaUri.toString());
    }

    public static Uri getMediaUri(String fullFilePath) {
        return getOrInsertMediaUri(StudioLib.getAppContext(), fullFilePath, false);
    }

    /**
     * These authority checks match the fixed authorities of the system Downloads, external storage
     * and media document providers.
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * True only when the query returns a cursor with at least one row. Any exception, including
     * SecurityException, gives false.
     */
    public static boolean isUriReadable(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);

            return cursor != null && cursor.moveToFirst();
        } catch (Exception ex) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A null MIME type from CommonUtils.getMimeType counts as not an image.
     */
    public static boolean isImageUri(Uri uri) {
        String type = CommonUtils.getMimeType(uri);
        return type != null && type.startsWith("image");
    }

    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * A prefix match against the external files and external images collections, so video
     * collection URIs never match.
     */
    private static boolean isMediaStoreUri(Uri uri) {
        String uriPath = uri.toString();
        return uriPath.startsWith(MediaStore.Files.getContentUri("external").toString()) ||
                uriPath.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());
    }

    /**
     * Returns false when any path segment starts with primary, as in a document id like
     * primary:DCIM/a.jpg. Otherwise it returns true only for the external storage documents
     * authority, for example an id like 1A2B-3C4D:DCIM.
     */
    public static boolean isSdCardUri(Uri uri) {
        List<String> paths = uri.getPathSegments();

        for (String path : paths) {
            if (path.startsWith("primary")) {
                return false;
            }
        }

        return isExternalStorageDocument(uri);
    }

    public static boolean isVideoUri(Uri uri) {
        String type = CommonUtils.getMimeType(uri);
        return type != null && type.startsWith("video");
    }

    public static void scanMedia(Context context, Uri uri) {
        if (uri == null) {
            return;
        }
        // Resolves the path without copying. An unresolved path arrives as null and scanFile
        // returns without scanning.
        String filePath = getFilePath(context, uri);
        scanFile(context, filePath);
    }

    public static void scanFile(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // A null MIME type array lets the scanner infer types from the file, and no completion
        // listener is registered.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * Reads DATA from the first row, or DISPLAY_NAME for gallery3d URIs. Any exception is logged
     * and gives null.
     */
    private static String queryDataPath(ContentResolver contentResolver,Uri contentUri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String data = null;
        try {
            cursor = contentResolver.query(contentUri, null, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = contentUri.toString().startsWith("content://com.google.android.gallery3d") ?
                        cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME) : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (index != -1) {
                    data = cursor.getString(index);
                }
            }
        } catch (Exception ex) {
            Logger.log(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Values without a path separator are discarded. A bare name like IMG_1.jpg becomes null,
        // while /storage/emulated/0/DCIM/IMG_1.jpg is returned.
        return data == null ? data : (data.contains(File.separator) ? data : null);
    }

    private static Uri stripActualSuffix(Uri uri) {
        String uriString = uri.toString();
        String path = uri.getPath();

        if (path != null) {
            int prefixIndex = path.indexOf("content://");
            int suffixIndex = path.indexOf("/ACTUAL");

            if (prefixIndex != -1) {
                uriString = path.substring(prefixIndex, suffixIndex == -1 ? path.length() : suffixIndex);
            }
        }

        int suffixIndex = uriString.indexOf("/ACTUAL");
        uriString = suffixIndex != -1 ? uriString.substring(0, suffixIndex) : uriString;

        return Uri.parse(uriString);
    }
}
