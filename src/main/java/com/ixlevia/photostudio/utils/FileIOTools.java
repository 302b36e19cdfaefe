package com.ixlevia.photostudio.utils;

import androidx.documentfile.provider.DocumentFile;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.UriPermission;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;

import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;
import com.google.common.io.BaseEncoding;
import com.google.gson.stream.JsonReader;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.ixlevia.photostudio.data.PhotoEditor;
import com.ixlevia.photostudio.data.PhotoPath;

import app.context.StudioLib;
import logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class FileIOTools {

    /**
     * Not instantiable; every member is static and reaches the app context through StudioLib or a
     * Context argument.
     */
    private FileIOTools() {}

    // The order of the human readable attributes is not important,
    // however all attributes in this list will be copied
    private static final String[] exifTags = {
            "ExposureTime",
            "ApertureValue",
            "MaxApertureValue",
            "ISOSpeedRatings",
            "JpgFromRaw",
            "GPSAltitude",
            "GPSAltitudeRef",
            "DateTimeDigitized",
            "ExposureProgram",
            "Flash",
            "FocalLength",
            "GPSDateStamp",
            "GPSLatitude",
            "GPSLatitudeRef",
            "GPSLongitude",
            "GPSLongitudeRef",
            "GPSProcessingMethod",
            "GPSTimeStamp",
            "Make",
            "Model",
            "SubSecTime",
            "SubSecTimeOriginal",
            "SubSecTimeDigitized",
            "WhiteBalance",
    };

    /**
     * Returns false for an empty path, when mkdirs cannot create the directory, or when the
     * directory is not both readable and writable. Otherwise it probes real write access by
     * creating "test.ps", writing one byte through a FileChannel and deleting it. Creating the
     * directory is a lasting side effect even when the probe later fails.
     */
    static boolean checkCanWriteToPath(String parentFilesDir) {
        boolean res = true;
        if (TextUtils.isEmpty(parentFilesDir)) {
            return false;
        }
        boolean ok;
        File path = new File(parentFilesDir);
        if (!path.exists()) {
            ok = path.mkdirs();
        } else {
            ok = true;
        }
        if (!ok) {
            res = false;
        } else {
            if (path.exists() && (path.canWrite() == false || path.canRead() == false)) {
                res = false;
            } else {
                if (path.exists()) {
                    // If test.ps already exists, no probe is done and the method reports true.
                    // Only an exception thrown while creating or writing the probe file makes the
                    // result false.
                    File file = new File(path, "test.ps");

                    FileOutputStream out = null;
                    FileChannel channel = null;
                    boolean wasException = false;
                    try {
                        if (!file.exists() && file.createNewFile()) {
                            out = new FileOutputStream(file);
                            channel = out.getChannel();
                            ByteBuffer buffer = ByteBuffer.wrap(new byte[]{(byte)0xfe}, 0, 1);
                            channel.write(buffer);
                            buffer.clear();
                            // The probe file is deleted before the finally block closes its stream
                            // and channel. A failed delete is not checked and does not change the
                            // result.
                            file.delete();
                        }
                    } catch (Exception e) {
                        // Logging is gated on AppConstants.isFullVersion. The failure is still
                        // recorded in wasException whatever that flag is.
                        if (AppConstants.isFullVersion) {
                            Logger.error(e, "::::Error #6780");
                        }
                        wasException = true;
                    } finally {
                        if (out != null) {
                            close(out);
                        }
                        if (channel != null) {
                            close(channel);
                        }
                    }
                    res = !wasException;
                }
            }
        }
        return res;
    }

    /**
     * Counts the entries in a pack folder under getDataDir. It returns -1 when the folder is
     * missing, the number of direct children when it exists (0 if listFiles returns null, for
     * example when the path is a plain file) and -2 when any exception occurs. For example, a pack
     * folder holding 3 files gives 3.
     */
    static int checkFolderPackExists(String packName) {
        int res = -1;
        try {
            String packPath = getDataDir(StudioLib.getAppContext()) + File.separator + packName + File.separator;
            File file = new File(packPath);
            if (!file.exists()) {
                res = -1;
            } else {
                File[] listFiles = file.listFiles();
                res = listFiles == null ? 0 : listFiles.length;
            }
        } catch (Exception ignored) {
            res = -2;
        }
        return res;
    }

    /**
     * Requests both read and write persistable access in one call. Any exception, such as the URI
     * not having been granted as persistable, is swallowed, so callers get no signal of failure.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void takePersistableUriPermission(Context context, Uri uri) {
        try {
            ContentResolver resolver = context.getContentResolver();
            resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception ignored) {
        }
    }

    /**
     * Mirrors takePersistableUriPermission with the same combined flags. Failures are swallowed as
     * well.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void releasePersistableUriPermission(Context context, Uri uri) {
        try {
            ContentResolver resolver = context.getContentResolver();
            resolver.releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception ignored) {
        }
    }

    /**
     * Passes an empty dirPath, so only the content-resolver branch of openStream is tried and no
     * file or asset fallback happens. The stream is closed at once; only the fact that it opened
     * matters.
     */
    public static boolean checkUriAvailable(Context context, Uri uri) {
        InputStream is = openStream(context, "", uri);
        if (is != null) {
            close(is);
            return true;
        }
        return false;
    }

    /**
     * Null-tolerant and silent on IOException. Many finally blocks here rely on this to close
     * streams that may never have been opened.
     */
    public static void close(Closeable obj) {
        if (obj != null) {
            try {
                obj.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Copies through channels with a 4096-byte direct buffer. The loop keeps going after end of
     * input while bytes remain buffered, because a write may not drain everything; flip then
     * compact keeps any unwritten bytes for the next pass. For a 10000-byte input the reads return
     * 4096, 4096 and 1808, then -1 with position 0, which ends the loop.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        ReadableByteChannel sourceChannel = Channels.newChannel(in);
        WritableByteChannel destChannel = Channels.newChannel(out);
        ByteBuffer buf = ByteBuffer.allocateDirect(4096);

        try {
            while (sourceChannel.read(buf) >= 0 || buf.position() > 0) {
                buf.flip();
                destChannel.write(buf);
                buf.compact();
            }
        } finally {
            // Closing the channels also closes the wrapped streams, so callers' later close calls
            // on those streams find them already closed.
            buf.clear();
            close(sourceChannel);
            close(destChannel);
        }
    }

    /**
     * Only the listed tags are copied, and null values are skipped. DateTime becomes the current
     * time, formatted in the EXIF date format, when the source lacks it or the
     * flag is set. saveAttributes writes the destination.
     */
    public static void copyExif(ExifInterface source, ExifInterface dest, boolean userCurrentTimeStamp) throws IOException {
        // A null source or destination is a silent no-op; nothing is written and saveAttributes is
        // not called.
        if (source == null || dest == null)
            return;

        // The timestamp is formatted once, in the EXIF "yyyy:MM:dd HH:mm:ss" layout. Locale.US
        // keeps the digits ASCII whatever the device locale.
        String nowAsString = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis()));

        for (String tagName : exifTags) {
            String tagValue = source.getAttribute(tagName);
            if (tagValue != null)
                dest.setAttribute(tagName, tagValue);
        }
        // Overwrite DateTime
        dest.setAttribute("DateTime", source.getAttribute("DateTime") == null || userCurrentTimeStamp ? nowAsString : source.getAttribute("DateTime"));
        dest.saveAttributes();
    }

    /**
     * Boolean wrapper over copyFileOrThrow. Only IOException is turned into false; runtime
     * exceptions still propagate.
     */
    public static boolean copyFile(String srcFile, String dstFile) {
        boolean success;
        try {
            copyFileOrThrow(srcFile, dstFile);
            success = true;
        } catch (IOException e) {
            success = false;
        }
        return success;
    }

    /**
     * The destination is created or truncated by FileOutputStream. If opening the source fails,
     * the destination is never opened, and close tolerates the null left behind.
     */
    public static void copyFileOrThrow(String srcFile, String dstFile) throws IOException {
        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        try {
            inStream = new FileInputStream(srcFile);
            outStream = new FileOutputStream(dstFile);

            copy(inStream, outStream);
        } finally {
            close(inStream);
            close(outStream);
        }
    }

    /**
     * Always returns the absolute path with a trailing separator, even when mkdirs fails. For
     * example, ("/data/x", "pack1") gives "/data/x/pack1/". A failure is logged only in the full
     * version, but it is always reported through LogFacade with the path attached.
     */
    public static String createDirectoryForPack(String path, String subPath) {
        File currentPath = new File(path, subPath);
        String realPath = currentPath.getAbsolutePath() + File.separator;
        if (!currentPath.exists()) {
            boolean result = currentPath.mkdirs();
            if (!result) {
                if (AppConstants.isFullVersion) {
                    Logger.log("::::Error #005189: Can't create directory for pack, Path: %s", realPath);
                }
                LogFacade.setStringKey("path", realPath);
                LogFacade.logException(new Exception("Can't create directory for pack"));
            }
        }
        return realPath;
    }

    /**
     * Finds or creates a document in a persisted SAF tree. Any extension other than ".mp4" or
     * ".png", including ".jpg", maps to image/jpeg. It returns null when no persisted permission
     * matches dirName or the tree root cannot be resolved. It throws IOException when the
     * provider's createFile returns null.
     */
    public static DocumentFile createDocumentFile(String dirName, String photoName, String extension) throws IOException {
        String mimeType;
        switch (extension) {
            case ".mp4":
                mimeType = "video/mp4";
                break;
            case ".png":
                mimeType = "image/png";
                break;
            default:
                mimeType = "image/jpeg";
                break;
        }

        // Only the last extension is stripped, so "a.b.jpg" becomes "a.b". The requested extension
        // is then supplied separately when searching.
        if (photoName.lastIndexOf(".") > -1) {
            photoName = photoName.substring(0, photoName.lastIndexOf("."));
        }

        Context context = StudioLib.getAppContext();
        Uri uri = retrievePersistedUri(context, dirName);
        if (uri == null) {
            return null;
        }
        DocumentFile rootDirectory = retrieveDocumentDirectory(context, uri, Uri.parse(dirName));

        if (rootDirectory != null) {
            DocumentFile document = findDocumentFile(rootDirectory, photoName, extension);
            // findDocumentFile is tried first so that an existing file is reused instead of
            // creating a duplicate name.
            if (document == null) {
                // if there is no such file we create it
                document = rootDirectory.createFile(mimeType, photoName);
            }
            if (document != null) {
                return document;
            } else {
                // A null document from createFile is reported with an out-of-space message,
                // whatever the provider's real reason was.
                throw new IOException("write failed: ENOSPC (No space left on device)");
            }
        }
        return null;
    }

    /**
     * Delegates with a null directory, so the remote-config save paths are used.
     */
    public static PhotoPath createMediaFile(String photoName, String extension) throws IOException {
        return createMediaFile(null, photoName, extension);
    }

    /**
     * Picks the directory from the argument, then SAVE_FILE_SD_CARD_PATH, then SAVE_FILE_PATH, and
     * the name from the argument or getNewFileName. It then tries three targets in turn: a SAF
     * document, a MediaStore insert under scoped storage, and finally a plain File. Only the last
     * does not register anything with a content provider.
     */
    public static PhotoPath createMediaFile(String dirName, String photoName, String extension) throws IOException {
        Context context = StudioLib.getAppContext();
        if (TextUtils.isEmpty(dirName)) {
            dirName = StudioLib.getRemoteConfig().getString("SAVE_FILE_SD_CARD_PATH");
            if (TextUtils.isEmpty(dirName)) {
                dirName = StudioLib.getRemoteConfig().getString("SAVE_FILE_PATH");
            }
        }

        if (TextUtils.isEmpty(photoName)) {
            photoName = getNewFileName();
        }

        DocumentFile document = createDocumentFile(dirName, photoName, extension);
        PhotoPath photoPath = null;
        if (document != null) {
            Uri uri = document.getUri();
            photoPath = ContentUriUtils.getPhotoPath(context, uri);
        } else {
            if (ScopedStorageUtils.isScopedStorage()) {
                Uri insertUri = null;
                String dirPath = null;
                // Only ".mp4", ".jpg", ".jpeg" and ".png" get a MediaStore collection. Any other
                // extension leaves insertUri null and drops through to the plain-file fallback
                // below.
                if (".mp4".equals(extension)) {
                    insertUri = ScopedStorageUtils.isScopedStorage()
                            ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
                            : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    dirPath = Environment.DIRECTORY_MOVIES;
                } else if (".jpg".equals(extension) || ".png".equals(extension) || ".jpeg".equals(extension)) {
                    insertUri = ScopedStorageUtils.isScopedStorage()
                            ? MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
                            : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    dirPath = Environment.DIRECTORY_PICTURES;
                }

                if (insertUri != null) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, photoName + extension);
                    // The entry lands under the app's own folder inside Movies or Pictures, for
                    // example "Pictures/<package name>", with DISPLAY_NAME as name plus extension.
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirPath + File.separator + StudioLib.getPackageName());

                    Uri uri = StudioLib.getAppContext().getContentResolver().insert(insertUri, values);
                    if (uri != null) {
                        photoPath = PhotoPath.of(
                                ContentUriUtils.getFilePath(context, uri),
                                uri.toString()
                        );
                    }
                }
            }
        }

        // Reached when neither the document nor the MediaStore insert produced a PhotoPath. A tree
        // URI is turned into its filesystem path first; any other dirName, including an unresolved
        // URI, is used as a path as it stands.
        if (photoPath == null) {
            Uri uri = Uri.parse(dirName);
            if (isTreeUri(context, uri)) {
                String path = getRealPath(uri);
                if (path != null) {
                    dirName = path;
                }
            }

            // createNewFile only builds the File object and its parent directories. The file
            // itself does not exist on disk when this returns.
            File file = createNewFile(dirName, photoName, extension);
            photoPath = PhotoPath.ofPath(file.getAbsolutePath());
        }

        return photoPath;
    }

    /**
     * Prefixes a dot when the extension lacks one, so ("/a", "b", "png") and ("/a", "b", ".png")
     * both give "/a/b.png". The mkdirs result is ignored, and the returned file is not created.
     */
    public static File createNewFile(String filePath, String fileName, String extension) {
        if (!extension.startsWith(".")) {
            extension = "." + extension;
        }
        final String name = fileName + extension;
        File file = new File(filePath);
        file.mkdirs();
        return new File(file, name);
    }

    /**
     * Every external files directory gets a .nomedia marker; entries are null for volumes that are
     * currently unavailable, hence the skip. The app's internal "files" directory under dataDir is
     * covered too.
     */
    public static void createNoMedia() {
        File[] externalDirs = ContextCompat.getExternalFilesDirs(StudioLib.getAppContext(), null);
        for (File externalDir : externalDirs) {
            if (externalDir == null) {
                continue;
            }
            createNoMedia(externalDir);
        }
        // also create .nomedia file in the app data dir
        createNoMedia(new File(StudioLib.getAppContext().getApplicationInfo().dataDir + "/files"));
    }

    /**
     * Creates an empty file named "tmp" plus a random part plus ".png" or ".jpg" in the internal
     * files directory. An IOException gives null instead of propagating.
     */
    public static File createTempFile(Context context, boolean usePng) {
        StudioLib.getRemoteConfig();
        String ext = usePng ? ".png" : ".jpg";
        String pref = "tmp";

        File f;
        try {
            f = File.createTempFile(pref, ext, context.getFilesDir());
        } catch (IOException ignored) {
            f = null;
        }
        return f;
    }

    /**
     * Deletes depth-first, because File.delete fails on a non-empty directory, so children must go
     * before their parent. Failed deletes are ignored, and a null argument is a no-op.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory == null) {
            return;
        }

        if (fileOrDirectory.isDirectory()) {
            File[] childFiles = fileOrDirectory.listFiles();
            if (childFiles != null) {
                for (File child : childFiles) {
                    if (child == null) {
                        continue;
                    }
                    deleteRecursive(child);
                }
            }
        }

        fileOrDirectory.delete();
    }

    /**
     * Looks only at the name after the last '/', then returns the text after its last '.', without
     * the dot. Examples: "a/b.tar.gz" gives "gz", "a.b/c" gives "" because the dot is in a
     * directory, and ".hidden" gives "hidden".
     */
    public static String extractFileExt(String filePath) {
        String fileName = extractFileNameWithExt(filePath);
        int extPos = fileName.lastIndexOf('.');
        if (extPos < 0)
            return "";
        return fileName.substring(++extPos);
    }


    /**
     * Returns the last path segment without its extension. "/x/y.jpg" gives "y". "/x.d/y" gives
     * "y" because the dot lies before the segment. "/x/.hidden" keeps ".hidden" because a leading
     * dot does not count as an extension. With no slash, "y.jpg" gives "y" and ".hidden" is
     * returned unchanged.
     */
    public static String extractFileName(String filePath) {
        String fileName = filePath;
        int lastIndex = fileName.lastIndexOf('/');
        if (lastIndex >= 0) {
            int extPos = fileName.lastIndexOf('.');
            if (extPos > ++lastIndex)
                return fileName.substring(lastIndex, extPos);
            else
                return fileName.substring(lastIndex);
        } else {
            int extPos = fileName.lastIndexOf('.');
            if (extPos > 0)
                return fileName.substring(0, extPos);
        }

        return filePath;
    }

    /**
     * Text after the last '/', or the whole input when there is no slash. "/a/b.jpg" gives
     * "b.jpg".
     */
    public static String extractFileNameWithExt(String filePath) {
        int lastIndex = filePath.lastIndexOf('/');
        return lastIndex >= 0 ? filePath.substring(++lastIndex) : filePath;
    }

    /**
     * Text before the last '/', without the trailing slash. "/a/b.jpg" gives "/a". Input with no
     * slash is returned unchanged rather than as an empty string.
     */
    public static String extractFilePath(String filePath) {
        int lastIndex = filePath.lastIndexOf('/');
        return lastIndex >= 0 ? filePath.substring(0, lastIndex) : filePath;
    }

    /**
     * Exact name plus extension first. Only a ".jpg" request also accepts a ".jpeg" file of the
     * same base name; the reverse fallback is not tried.
     */
    private static DocumentFile findDocumentFile(DocumentFile rootDirectory, String photoName, String extension) {
        DocumentFile document = rootDirectory.findFile(photoName + extension);

        if (document == null && ".jpg".equals(extension)) {
            document = rootDirectory.findFile(photoName + ".jpeg");
        }
        return document;
    }

    /**
     * Turns a provider path into an absolute filesystem path. It splits off the last segment, then
     * appends the parent part to successively shorter prefixes of the external storage root and
     * takes the first result that is an existing directory. The loop never uses the full root
     * itself, only the prefixes before it. If none matches, the input is simply made absolute, so
     * "a/b" becomes "/a/b". Any trailing separator is removed.
     */
    private static String fixPath(String externalPath) {
        String realPath = null;

        Pair<String, String> pair = separatePathAndFileName(externalPath);

        // try to resolve the path against the parent directories of the external storage root
        String baseExternalStoragePath = Environment.getExternalStorageDirectory().getPath();
        String[] dirs = baseExternalStoragePath.split(File.separator);
        for (int i = dirs.length - 1; i >= 0; i--) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < i; j++) {
                if (!TextUtils.isEmpty(dirs[j])) {
                    sb.append(File.separator).append(dirs[j]);
                }
            }
            sb.append(pair.first);
            boolean isDir = new File(sb.toString()).isDirectory();
            if (isDir) {
                realPath = sb.toString();
                break;
            }
        }

        if (realPath == null) {
            // fall back to the given path, made absolute
            String[] chunks;
            if (externalPath.startsWith(File.separator)) {
                chunks = externalPath.substring(File.separator.length()).split(File.separator);
            } else {
                chunks = externalPath.split(File.separator);
            }
            StringBuilder sb = new StringBuilder();
            for (String chunk : chunks) {
                sb.append(File.separator).append(chunk);
            }
            realPath = sb.toString();
        } else if (!TextUtils.isEmpty(pair.second)) {
            realPath = realPath + File.separator + pair.second;
        }
        return realPath.endsWith(File.separator) ? realPath.substring(0, realPath.length() - 1) : realPath;
    }

    /**
     * Integer division at each step, with no GB unit. Values under 1024 have no suffix, for
     * example 500 gives "500". 5,368,709,120 bytes becomes 5242880 KB and then 5120 MB; commas are
     * inserted every three digits from the right, giving "5,120MB".
     */
    private static String formatSize(long val) {
        String size = null;
        if (val >= 1024) {
            val /= 1024;
            if (val >= 1024) {
                val /= 1024;
                size = "MB";
            } else {
                size = "KB";
            }
        }

        StringBuilder sb = new StringBuilder(Long.toString(val));

        for (int i = sb.length() - 3; i > 0; i -= 3) {
            sb.insert(i, ',');
        }

        if (size != null) {
            sb.append(size);
        }

        return sb.toString();
    }

    /**
     * With SAVE_ON_SDCARD2 set, uses index 1 of the external cache dirs, which is the first
     * secondary volume, but only if it is present and mounted. Otherwise it returns the internal
     * cache directory.
     */
    public static File getCacheDir(Context context) {
        File cacheDir = null;
        if (StudioLib.getRemoteConfig().getBoolean("SAVE_ON_SDCARD2")) {
            // try to use second sd card from config
            File[] dirs = ContextCompat.getExternalCacheDirs(context);
            if (dirs.length > 1 && dirs[1] != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dirs[1]))) {
                cacheDir = dirs[1];
            }
        }

        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        return cacheDir;
    }

    /**
     * The secondary-volume directory is used only when the flag is set and checkCanWriteToPath
     * succeeds; otherwise the app's ApplicationInfo.dataDir is returned.
     */
    public static String getDataDir(Context context) {
        String dataDir = getExternalDataDir(context);
        if (dataDir == null) {
            dataDir = getInternalDataDir(context);
        }
        return dataDir;
    }

    /**
     * Same result as getDataDir, but any Throwable gives an empty string.
     */
    public static String getDataDirSafe(Context context) {
        String result;
        try {
            result = getDataDir(context);
        } catch (Throwable th) {
            result = "";
        }
        return result;
    }

    /**
     * Like getDataDir, but the secondary volume also needs at least 30 MB free. Below that the
     * method writes "0" to SAVE_ON_SDCARD2 in remote config, so later calls to the other directory
     * getters also stop using the volume. For example, 20 MB free turns the flag off and returns
     * the internal dataDir.
     */
    public static String getDataDirWithFreeSpaceCheck(Context context) {
        String dataDir = getExternalDataDir(context);
        if (dataDir != null) {
            StatFs statFs = new StatFs(dataDir);
            long freeSpaceMb;
            // Before API 18 StatFs offers only block counts, so free space is computed as
            // available blocks times block size. Both branches use integer division to whole MB.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                long blockSize = statFs.getBlockSize();
                long availableBlocks = statFs.getAvailableBlocks();
                freeSpaceMb = (availableBlocks * blockSize) / (1024 * 1024);
            } else {
                freeSpaceMb = (statFs.getAvailableBytes()) / (1024 * 1024);
            }

            if (freeSpaceMb < 30) {
                StudioLib.getRemoteConfig().setValue("SAVE_ON_SDCARD2", "0");
                dataDir = null;
            }
        }

        if (dataDir == null) {
            dataDir = getInternalDataDir(context);
        }
        return dataDir;
    }

    /**
     * Pictures/<package name> on primary external storage. mkdir creates only one level and its
     * result is ignored, so the returned path may not exist.
     */
    public static String getDefaultSavePath() {
        File folder = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), StudioLib.getPackageName());
        if (!folder.exists()) {
            folder.mkdir();
        }
        return folder.getAbsolutePath();
    }

    /**
     * Returns null for a null or non-document URI instead of letting fromSingleUri handle it.
     */
    public static DocumentFile getDocumentFile(Context context, Uri uri) {
        if (uri != null && DocumentFile.isDocumentUri(context, uri)) {
            return DocumentFile.fromSingleUri(context, uri);
        }
        return null;
    }

    /**
     * ExifInterface parses the metadata in its constructor, so the stream can be closed in finally
     * right after. It returns null when neither the URI nor the path opens or when parsing throws.
     */
    public static ExifInterface getExifForReading(PhotoPath photoPath) {
        InputStream stream = openStream(StudioLib.getAppContext(), photoPath);
        if (stream != null) {
            try {
                return new ExifInterface(stream);
            } catch (Exception ignored) {
            } finally {
                close(stream);
            }
        }
        return null;
    }

    public static ExifInterface getExifForReading(String path, String uri) {
        return getExifForReading(PhotoPath.of(path, uri));
    }

    /**
     * Requires both the remote-config flag and a successful write probe. The probe may create the
     * directory as a side effect.
     */
    public static String getExternalDataDir(Context context) {
        String result = null;
        if (StudioLib.getRemoteConfig().getBoolean("SAVE_ON_SDCARD2")) {
            String dir = getExternalFilesDir(context);
            if (checkCanWriteToPath(dir)) {
                result = dir;
            }
        }
        return result;
    }

    /**
     * Index 0 of getExternalFilesDirs is primary storage, so index 1 is the first secondary
     * volume. It is returned only while mounted; otherwise the result is null.
     */
    public static String getExternalFilesDir(Context context) {
        // try to use second sd card from config

        String dir = null;
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        if (dirs.length > 1 && dirs[1] != null) {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dirs[1]))) {
                dir = dirs[1].getAbsolutePath();
            }
        }
        return dir;
    }

    /**
     * The text always starts with a newline, and any exception leaves only what was built so far.
     * The output reads like "\n\nsdcard dir: ...\nfreeSpace: 5,120MB".
     */
    public static String getExternalFreeSpace(Context context) {
        String spaceInfo = "\n";
        try {
            String sdcard = getExternalDataDir(context);
            if (!TextUtils.isEmpty(sdcard)) {
                spaceInfo += "\nsdcard dir: " + sdcard;
                File dir = new File(sdcard);
                String free = formatSize(dir.getFreeSpace());
                spaceInfo += "\nfreeSpace: " + free;
            } else {
                spaceInfo += "\nno sdcard";
            }
        } catch (Exception ignored) {
        }

        return spaceInfo;
    }

    /**
     * Joins internal and external space reports with memory figures. The max heap is halved before
     * use, so available = max/2 − used and can be negative. For example, a 512 MB max and 100 MB
     * used gives maxHeapSizeInMB 256 and availHeapSizeInMB 156.
     */
    public static String getExtraInfo(Context context) {
        String spaceInfo = getInternalFreeSpace(context) + getExternalFreeSpace(context);
        spaceInfo += "\nisSaveOnSdcard " + StudioLib.getRemoteConfig().getBoolean("SAVE_ON_SDCARD2");

        Runtime runtime = Runtime.getRuntime();
        long usedMemInMB = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
        long maxHeapSizeInMB = (runtime.maxMemory() / 1048576L) / 2;
        spaceInfo += "\nusedMemInMB " + usedMemInMB;
        spaceInfo += "\nmaxHeapSizeInMB " + maxHeapSizeInMB;
        spaceInfo += "\navailHeapSizeInMB " + (maxHeapSizeInMB - usedMemInMB);

        return spaceInfo;
    }

    /**
     * Digests the content through openStream in 8 KB chunks. The result is uppercase hex from
     * Guava base16, followed by "." and the photo's extension when CommonUtils reports one, for
     * example "9E107D…F6.jpg". Any failure, including no stream being available, gives null.
     */
    public static String getFileMD5Hash(Context context, PhotoPath path) {
        InputStream is = null;
        try {
            is = openStream(context, path);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = new byte[8192];
            int byteCount;
            // The loop stops when read returns 0 or −1.
            while ((byteCount = is.read(bytes)) > 0) {
                digest.update(bytes, 0, byteCount);
            }

            String ext = CommonUtils.getPhotoExtension(context, path);
            ext = TextUtils.isEmpty(ext) ? "" : "." + ext;

            return BaseEncoding.base16().encode(digest.digest()) + ext;
        } catch (Exception ignored) {
            return null;
        } finally {
            close(is);
        }
    }

    /**
     * Falls back to context.getFilesDir(), not to ApplicationInfo.dataDir as getDataDir does, so
     * the two getters can return different internal directories.
     */
    public static String getFilesDir(Context context) {
        // try to use second sd card from config
        String dirStr = getExternalDataDir(context);

        if (dirStr == null) {
            dirStr = context.getFilesDir().getAbsolutePath();
        }
        return dirStr;
    }

    public static String getGenerateStyleVideoPreviewFileName(int styleId) {
        return "style_preview_" + styleId + ".mp4";
    }

    public static String getInternalDataDir(Context context) {
        return context.getApplicationInfo().dataDir;
    }

    public static String getInternalFreeSpace(Context context) {
        String spaceInfo = "\n";
        try {
            String dir = getInternalDataDir(context);
            if (!TextUtils.isEmpty(dir)) {
                spaceInfo += "\ndir: " + dir;
                File rootDir = new File(dir);
                String free = formatSize(rootDir.getFreeSpace());
                spaceInfo += "\nfreeSpace: " + free;
            }
        } catch (Exception ignored) {
        }

        return spaceInfo;
    }

    /**
     * Reads a whole asset as one JsonObject through Gson. IOException from opening the asset
     * propagates; all three readers are closed in finally whatever the outcome.
     */
    public static JsonObject getJsonFromAssets(String jsonInAssets) throws IOException {
        InputStream is = null;
        InputStreamReader isReader = null;
        JsonReader reader = null;
        try {
            is = StudioLib.getAppContext().getAssets().open(jsonInAssets);
            isReader = new InputStreamReader(is);
            reader = new JsonReader(isReader);
            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();
            return gson.fromJson(isReader, JsonObject.class);
        } finally {
            close(is);
            close(isReader);
            close(reader);
        }
    }

    /**
     * StudioLib.getStorageDir() followed by the current epoch milliseconds. No extension is added.
     */
    public static String getNewFileName() {
        return StudioLib.getStorageDir() + System.currentTimeMillis();
    }

    /**
     * The default Pictures/<package name> folder, then a separator, then getNewFileName(), then
     * ".jpg".
     */
    public static String getNewPhotoFilePath() {
        String result = getDefaultSavePath();
        File folder = new File(result);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        return result + File.separatorChar + getNewFileName() + ".jpg";
    }

    /**
     * Maps a URI to a filesystem path where it can. A relative URI gives its text and a file URI
     * gives its path. For provider URIs the decoded last segment has ':' turned into '/'. For
     * example, a tree ending in "primary:DCIM/Camera" becomes "primary/DCIM/Camera" and then the
     * external storage root plus "DCIM/Camera". Anything not handled below goes through fixPath.
     */
    public static String getRealPath(Uri uri) {
        if (uri.isRelative()) {
            return uri.toString();
        }

        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }

        // DocumentFile
        String path = uri.getLastPathSegment();
        if (TextUtils.isEmpty(path)) {
            return uri.toString();
        }

        path = path.replace(":", "/");

        if (ContentUriUtils.isExternalStorageDocument(uri)) {
            String localPrefix = "primary";
            if (path.startsWith(localPrefix)) {
                String subPath = path.substring(localPrefix.length() + 1);
                File file = new File(Environment.getExternalStorageDirectory(), subPath);
                return file.getAbsolutePath();
            }

            // A "home" document id maps into the public Documents directory. For example,
            // "home:Notes" becomes Documents/Notes.
            String homePrefix = "home";
            if (path.startsWith(homePrefix)) {
                String subPath = path.substring(homePrefix.length() + 1);
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), subPath);
                return file.getAbsolutePath();
            }
        }

        // Under scoped storage, every Downloads document except the root id "downloads" is
        // returned as the URI string, because no path is derived for it. Otherwise a "downloads…"
        // id is rebased onto the public Download folder, and any other id is returned as the
        // converted segment.
        if (ContentUriUtils.isDownloadsDocument(uri)) {
            if (ScopedStorageUtils.isScopedStorage() && !"downloads".equals(path)) {
                return uri.toString();
            }

            File downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

            String downloadPrefix = "downloads";
            if (path.startsWith(downloadPrefix)) {
                return downloadFolder.getAbsolutePath() + File.separator + path.substring(downloadPrefix.length());
            } else {
                return path;
            }
        }
        return fixPath(path);
    }

    /**
     * Only strings that parse to a tree URI are translated. Plain paths, other URIs and parse
     * failures are returned as given.
     */
    public static String getRealPath(String originalPath) {
        try {
            Uri uri = Uri.parse(originalPath);
            if (isTreeUri(StudioLib.getAppContext(), uri)) {
                originalPath = getRealPath(uri);
            }
        } catch (Exception ignored) {
        }

        return originalPath;
    }

    /**
     * dataDir/style_previews, created on demand. The mkdirs result is not checked.
     */
    public static File getStylePreviewsDir() {
        String dataDir = getDataDir(StudioLib.getAppContext());
        String path = dataDir + File.separator + "style_previews";
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Grants read access on the URI to the app's own package. Exceptions are swallowed.
     */
    @TargetApi(21)
    public static void grantUriReadPermission(Context context, Uri content) {
        try {
            context.grantUriPermission(context.getPackageName(), content, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) {
        }
    }

    /**
     * True only for a document URI whose DocumentFile reports a file, so directories and
     * non-document URIs give false.
     */
    public static boolean isDocumentFileUri(Context context, Uri uri) {
        boolean result = false;
        if (uri != null && DocumentFile.isDocumentUri(context, uri)) {
            DocumentFile documentFile = DocumentFile.fromSingleUri(context, uri);
            if (documentFile != null) {
                result = documentFile.isFile();
            }
        }
        return result;
    }

    /**
     * Finds the secondary volume root by cutting its files dir at "/Android". For example,
     * "/storage/1234-5678/Android/data/pkg/files" gives "/storage/1234-5678". The path counts as
     * external when it contains that root anywhere. Without a second volume the result is false.
     */
    public static boolean isExternalPath(Context context, String path) {
        boolean result = false;

        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        if (dirs.length > 1 && dirs[1] != null) {
            String sd = dirs[1].getAbsolutePath();
            String secondSdPath = sd.substring(0, sd.indexOf("/Android"));
            result = path.contains(secondSdPath);
        }

        return result;
    }

    /**
     * Checks index 1 of the external cache dirs, so only a mounted secondary volume counts;
     * primary storage is not considered.
     */
    public static boolean isExternalStorageMounted(Context context) {
        boolean result = false;

        File[] dirs = ContextCompat.getExternalCacheDirs(context);
        if (dirs.length > 1 && dirs[1] != null) {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dirs[1]))) {
                result = true;
            }
        }

        return result;
    }

    /**
     * For a tree URI the name is split into base and "."+extension, so "photo.jpg" also matches
     * "photo.jpeg". A name without an extension searches for "photo." with a trailing dot.
     * Relative and file URIs are checked with File.exists; any other scheme gives false.
     */
    public static boolean isFileExists(Uri uri, String fileName) {
        Context context = StudioLib.getAppContext();
        if (isTreeUri(context, uri)) {
            DocumentFile rootDirectory = DocumentFile.fromTreeUri(context, uri);
            String extension = "." + extractFileExt(fileName);
            String photoName = extractFileName(fileName);

            DocumentFile document = findDocumentFile(rootDirectory, photoName, extension);

            return document != null;
        } else if (uri.isRelative() || "file".equals(uri.getScheme())) {
            return new File(uri.getPath(), fileName).exists();
        }

        return false;
    }

    /**
     * A plain substring test against the internal dataDir, not a check of path prefix or path
     * segments.
     */
    public static boolean isInternalPath(Context context, String dirPath) {
        return dirPath.contains(getInternalDataDir(context));
    }

    public static boolean isPathExistsAndReadable(String filePath) {
        File file = new File(filePath);
        return file.exists() && file.canRead();
    }

    /**
     * True when the URI is an SD-card URI whose decoded text ends with ':', meaning the tree
     * points at the volume root (like ".../tree/1234-5678:") rather than a folder inside it.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean isSdCardRootSelected(Uri uri) {
        String decedeUri = Uri.decode(uri.toString());
        return ContentUriUtils.isSdCardUri(uri) && decedeUri.endsWith(":");
    }

    /**
     * Only content URIs are tested. A non-null fromTreeUri counts as a tree, and any exception
     * counts as false.
     */
    public static boolean isTreeUri(Context context, Uri uri) {
        boolean result = false;
        if ("content".equals(uri.getScheme())) {
            try {
                result = DocumentFile.fromTreeUri(context, uri) != null;
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Tests the URI by prefix against each persisted permission, so a grant on a parent tree
     * covers everything below it. A device with no persisted permissions always gives false.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean isWritePermissionGranted(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        List<UriPermission> permissions = resolver.getPersistedUriPermissions();
        if (permissions.isEmpty()) {
            return false;
        }

        String inputPath = uri.toString();
        if (!inputPath.startsWith("content")) {
            // get root external storage directory
            File[] outPutDirs = ContextCompat.getExternalFilesDirs(context, null);
            // in case if there is 2 external storages
            if (outPutDirs.length > 1 && outPutDirs[1] != null) {
                String basePath = Environment.getExternalStorageDirectory().getPath();

                String inputFormattedPath = inputPath.replace("/storage/", "");
                inputFormattedPath = inputFormattedPath.replaceAll(basePath, "");

                String outputPath = outPutDirs[1].getAbsolutePath();

                String outputFormattedPath = outputPath.replace("/storage/", "");
                outputFormattedPath = outputFormattedPath.replaceAll(basePath, "");
                String outputRoot = outputFormattedPath.substring(0, outputFormattedPath.indexOf("/Android"));
                if (outputRoot.startsWith(File.separator)) {
                    outputRoot = outputRoot.substring(1);
                }

                int indexOfFirstSeparator = outputRoot.indexOf(File.separator);
                String semiUuid = outputRoot.substring(0, indexOfFirstSeparator > -1 ? indexOfFirstSeparator : outputRoot.length());

                // A path on a different volume, or on primary storage, keeps its original form. It
                // then only matches a permission whose URI text is a prefix of the raw path.
                if (inputFormattedPath.startsWith(semiUuid)) {
                    inputFormattedPath = inputFormattedPath.replace(semiUuid, "");
                    inputFormattedPath = inputFormattedPath.replaceFirst(File.separator, "");

                    Uri.Builder builder = new Uri.Builder();
                    Uri newUri = builder.scheme("content")
                            .authority("com.android.externalstorage.documents")
                            .appendPath("tree")
                            .appendPath(semiUuid + ":" + inputFormattedPath)
                            .build();
                    uri = newUri;
                }
            }
        }

        for (UriPermission permission : permissions) {
            if (uri.toString().startsWith(permission.getUri().toString())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Launches the system folder picker. The chosen tree URI comes back to the activity's result
     * callback under requestCode.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void openDocumentTree(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Splits a path into parent and last name. A path directly under the root keeps the whole path
     * with an empty name, so "/DCIM" gives ("/DCIM", ""), while "a/b/c" gives ("a/b", "c").
     */
    private static Pair<String, String> separatePathAndFileName(String path) {
        File file = new File(path);
        if ((file.getParent() != null && file.getParent().equals(File.separator)) || file.getName().endsWith(File.separator)) {
            return Pair.create(file.getPath(), "");
        }
        return Pair.create(file.getParent(), file.getName());
    }

    /**
     * The PhotoPath's URI is tried before its file path.
     */
    public static InputStream openStream(Context context, PhotoPath photoPath) {
        return openStream(context, photoPath.getPath(), photoPath.getUri());
    }

    /**
     * An empty or null URI string becomes a null Uri, which sends openStream straight to the path
     * fallback.
     */
    public static InputStream openStream(Context context, String dirPath, String fileUri) {
        Uri uri = TextUtils.isEmpty(fileUri) ? null : Uri.parse(fileUri);
        return openStream(context, dirPath, uri);
    }

    public static InputStream openStream(Context context, String dirPath, Uri fileUri) {
        if (fileUri != null && !fileUri.toString().isEmpty()) {
            try {
                ContentResolver contentResolver = context.getContentResolver();
                return contentResolver.openInputStream(fileUri);
            } catch (Exception e) {
                Logger.error(e, "Unable to open stream");
            }
        }

        if (!TextUtils.isEmpty(dirPath)) {
            try {
                String assetPath = "file:///android_asset/";

                if (dirPath.startsWith(assetPath)) {
                    AssetManager as = context.getAssets();
                    return as.open(dirPath.substring(assetPath.length()));
                } else {
                    return new FileInputStream(dirPath);
                }
            } catch (Exception e) {
                Logger.error(e, "Unable to open stream");
                return null;
            }
        }
        return null;
    }

    /**
     * Reads until read returns 0 or −1 and decodes the bytes with the platform default charset.
     * The input stream is left open for the caller to close.
     */
    public static String readFully(InputStream inputStream) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[8192];
        int len = inputStream.read(data, 0, data.length);
        while (len > 0) {
            buffer.write(data, 0, len);
            len = inputStream.read(data, 0, data.length);
        }

        return buffer.toString();
    }

    /**
     * Deletes matching entries in the internal cache dir, then in getCacheDir's choice, which may
     * be the same directory. Only File.delete is used, so non-empty directories stay, and every
     * exception is swallowed.
     */
    public static void removeCacheDirFiles(FilenameFilter filenameFilter) {
        try {
            File[] caches = StudioLib.getAppContext().getCacheDir().listFiles(filenameFilter);
            if (caches != null && caches.length > 0) {
                for (File cache : caches) {
                    cache.delete();
                }
            }

            File[] dirs = getCacheDir(StudioLib.getAppContext()).listFiles(filenameFilter);

            if (dirs != null && dirs.length > 0) {
                for (File dir : dirs) {
                    dir.delete();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The match is a case-insensitive suffix test without an implied dot. For example, "png"
     * matches both "A.PNG" and "xpng".
     */
    public static void removeDirFiles(String dirPath, final String... exts) {
        removeDirFiles(dirPath, (dir, fileName) -> {
            fileName = fileName.toLowerCase();
            for (String ext : exts) {
                if (fileName.endsWith(ext.toLowerCase())) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Only the top level of dirPath is scanned; subdirectories are not entered, and a non-empty
     * directory that matches stays. Exceptions are swallowed.
     */
    public static void removeDirFiles(String dirPath, final FilenameFilter filenameFilter) {
        try {
            File dir = new File(dirPath);
            File[] vectorFiles = dir.listFiles(filenameFilter);
            if (vectorFiles != null && vectorFiles.length > 0) {
                for (File file : vectorFiles) {
                    if (AppConstants.isFullVersion) {
                        file.getAbsolutePath();
                    }
                    file.delete();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Tries the file path first. If that fails, it uses the stored URI, or when there is none it
     * gets a media URI for the path from ContentUriUtils and deletes through that. It returns
     * whether any of these attempts reported a deletion.
     */
    public static boolean removeFile(Context context, PhotoPath photoPath) {
        boolean isRemoved = false;
        if (!TextUtils.isEmpty(photoPath.getPath())) {
            isRemoved = removeFile(context, photoPath.getPath());
        }

        if (!isRemoved) {
            if (TextUtils.isEmpty(photoPath.getUri())) {
                if (!TextUtils.isEmpty(photoPath.getPath())) {
                    Uri uri = ContentUriUtils.getOrInsertMediaUri(context, photoPath.getPath(), false);
                    isRemoved = removeFile(context, uri);
                }
            } else {
                Uri uri = Uri.parse(photoPath.getUri());
                isRemoved = removeFile(context, uri);
            }
        }

        return isRemoved;
    }

    /**
     * After a successful delete, the path is handed to the media scanner so MediaStore can update
     * its entry. A null or empty name, or a failed delete, gives false with no scan.
     */
    public static boolean removeFile(Context context, String fileName) {
        boolean result = false;
        if (fileName != null && !fileName.isEmpty() && new File(fileName).delete()) {
            MediaScannerConnection.scanFile(context, new String[]{fileName}, null, null);
            result = true;
        }
        return result;
    }

    public static boolean removeFile(Context context, Uri uri) {
        return removeFile(context, uri, null);
    }

    /**
     * Under scoped storage a RecoverableSecurityException means the user must confirm. Its
     * IntentSender is passed to intentSenderStarter when one is given, and the method still
     * returns false, since the delete is not repeated here. Any other exception also gives false.
     */
    public static boolean removeFile(Context context, Uri uri, IntentSenderStarter intentSenderStarter) {
        boolean result = false;
        try {
            result = removeFileUnsafe(context, uri);
        } catch (SecurityException securityException) {
            if (ScopedStorageUtils.isScopedStorage() && securityException instanceof RecoverableSecurityException) {
                RecoverableSecurityException recoverableSecurityException = (RecoverableSecurityException) securityException;
                IntentSender intentSender = recoverableSecurityException.getUserAction().getActionIntent().getIntentSender();
                if (intentSenderStarter != null) {
                    intentSenderStarter.start(intentSender);
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Empty or null URIs give false. Exceptions, including SecurityException, propagate to the
     * caller; removeFile depends on that to catch RecoverableSecurityException.
     */
    public static boolean removeFileUnsafe(Context context, Uri uri) {
        if (uri == null || TextUtils.isEmpty(uri.toString())) {
            return false;
        }

        boolean isDocument = false;
        // A document URI is deleted through DocumentFile first. A provider that rejects delete
        // with UnsupportedOperationException falls through to the MediaStore route.
        if (DocumentFile.isDocumentUri(context, uri)) {
            DocumentFile documentFile = DocumentFile.fromSingleUri(context, uri);
            if (documentFile != null) {
                try {
                    isDocument = documentFile.delete();
                } catch (UnsupportedOperationException ignored) {
                }
            }
        }
        boolean result = isDocument;
        if (!isDocument) {
            // Videos, judged by ContentUriUtils.isVideoUri, are tagged as video and everything
            // else as image. That value is written to the MEDIA_TYPE column before delete, and the
            // result rests only on delete's row count.
            int mediaType = ContentUriUtils.isVideoUri(uri)
                    ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                    : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;

            ContentResolver contentResolver = context.getContentResolver();

            ContentValues values = new ContentValues();
            values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType);
            contentResolver.update(uri, values, null, null);

            int count = contentResolver.delete(uri, null, null);
            if (count > 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Empties the folder but keeps the folder itself. A missing folder or non-directory path does
     * nothing.
     */
    public static void removeFolderContent(String folderPath) {
        File folder = new File(folderPath);
        File[] files = folder.listFiles();
        if (files != null) {
            for (File childFile : files) {
                deleteRecursive(childFile);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static DocumentFile retrieveDocumentDirectory(Context context, Uri permittedUri, Uri uri) {
        DocumentFile rootDirectory = DocumentFile.fromTreeUri(context, permittedUri);
        if (rootDirectory != null && rootDirectory.exists()) {
            String uriPath = uri.toString();
            if (!uriPath.isEmpty() && !uriPath.equals(permittedUri.toString())) {
                String rootDirPath = getRealPath(permittedUri);
                String filePath = getRealPath(uri);
                if (rootDirPath != null && filePath != null) {
                    // Only a target path longer than the root path is walked; otherwise the tree
                    // root itself is returned.
                    if (filePath.length() > rootDirPath.length()) {
                        String delims = File.separator;
                        filePath = filePath.replace(rootDirPath, "");
                        String[] tokens = filePath.split(delims);
                        for (String token : tokens) {
                            if (!token.isEmpty()) {
                                DocumentFile documentFile = rootDirectory.findFile(token);
                                rootDirectory = documentFile != null ? documentFile : rootDirectory.createDirectory(token);
                            }
                        }
                    }
                }
            }
            return rootDirectory;
        }
        return null;
    }

    /**
     * Picks the persisted permission that covers dirPath. A URI whose real path is a prefix of
     * dirPath, or whose text equals dirPath, wins at once. Otherwise the URI whose text, removed
     * from dirPath, leaves the shortest remainder is kept. Only content tree URIs are returned;
     * any other choice gives null.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Uri retrievePersistedUri(Context context, String dirPath) {
        ContentResolver resolver = context.getContentResolver();

        int minimum = Integer.MAX_VALUE;
        String uriPath = null;
        for (UriPermission permission : resolver.getPersistedUriPermissions()) {
            Uri uri = permission.getUri();

            String realPath = getRealPath(uri);
            boolean startWithSafPath = realPath != null && dirPath.startsWith(realPath);
            boolean isEquals = dirPath.equals(uri.toString());
            if (startWithSafPath || isEquals) {
                uriPath = uri.toString();
                break;
            }

            String tmp = dirPath.replace(uri.toString(), "");
            if (tmp.length() != dirPath.length() && tmp.length() < minimum) {
                minimum = tmp.length();
                uriPath = uri.toString();
            }
        }

        Uri result = null;
        if (uriPath != null && uriPath.startsWith("content") && uriPath.contains("/tree")) {
            if (uriPath.startsWith("/storage/")) {
                // rebuild a tree uri from an absolute storage path
                String localUriPath = uriPath.substring("/storage/".length());
                String rootBlok = "/tree";
                String semiUuid = localUriPath.substring(0, localUriPath.indexOf(rootBlok) + rootBlok.length() + 1);
                String delims = File.separator;
                String uuid = semiUuid.substring(0, semiUuid.indexOf(delims));
                String uuidEncoded = Uri.encode(":");
                String fullPath = semiUuid + uuid + uuidEncoded;
                int startPos = fullPath.indexOf(delims);
                int endPos = fullPath.lastIndexOf(delims);
                if (endPos > startPos) {
                    String encodedPath = Uri.encode(fullPath.substring(startPos + 1, endPos));
                    fullPath += encodedPath;
                }
                uriPath = fullPath;
            }
            result = Uri.parse(uriPath);
        }

        return result;
    }

    /**
     * Only applies when the directory URI itself resolves through fromSingleUri and isFile() is true. The value of
     * getName() is taken as the file name, and the save is treated as an edit.
     */
    private static PhotoPath rewriteDocumentFile(Uri dirUri, Bitmap outputBitmap, PhotoEditor photo) throws IOException {
        DocumentFile documentFile = getDocumentFile(StudioLib.getAppContext(), dirUri);
        if (documentFile != null && documentFile.isFile()) {
            String fileName = documentFile.getName();
            if (fileName != null) {
                // Passes a null path to ImageFileInfo, with dirUri naming the document itself,
                // unlike the file-based saveImage overload, which passes the new file's absolute
                // path.
                return saveImage(new ImageFileInfo(fileName, null, dirUri, outputBitmap), photo, true);
            }
        }
        return null;
    }

    /**
     * Image save with directory and name taken from remote config and getNewFileName.
     */
    public static PhotoPath save2file(Bitmap outputBitmap, PhotoEditor photo) throws IOException {
        return save2file(outputBitmap, photo, false);
    }

    /**
     * Uses external app files only when free space exceeds the bitmap's in-memory allocation size.
     * For example, a 4000×3000 ARGB_8888 bitmap needs more than 48,000,000 bytes free. Otherwise
     * it uses internal files. The filename must carry its extension, since save2file picks PNG or
     * JPEG from the suffix.
     */
    public static String save2AppFilesFolder(Bitmap outputBitmap, String filename) {
        Context context = StudioLib.getAppContext();
        File filesDir = context.getExternalFilesDir(null);

        int allocationByteCount = outputBitmap.getAllocationByteCount();
        boolean hasEnoughSpaceLeft = (filesDir != null) && ((filesDir.getFreeSpace() - allocationByteCount) > 0);

        if (hasEnoughSpaceLeft) {
            return save2file(outputBitmap, filesDir.getAbsolutePath(), filename);
        } else {
            filesDir = context.getFilesDir();
            return save2file(outputBitmap, filesDir.getAbsolutePath(), filename);
        }
    }

    /**
     * Same free-space rule as save2AppFilesFolder, but with the external cache dir falling back to
     * the internal cache dir. ".png" is always appended.
     */
    public static String save2CacheAsPng(Bitmap outputBitmap, String filename) {
        Context context = StudioLib.getAppContext();
        File cacheDir = context.getExternalCacheDir();

        int allocationByteCount = outputBitmap.getAllocationByteCount();
        boolean hasEnoughSpaceLeft = (cacheDir != null) && ((cacheDir.getFreeSpace() - allocationByteCount) > 0);

        if (hasEnoughSpaceLeft) {
            return save2fileAsPng(outputBitmap, cacheDir.getAbsolutePath(), filename);
        } else {
            cacheDir = context.getCacheDir();
            return save2fileAsPng(outputBitmap, cacheDir.getAbsolutePath(), filename);
        }
    }

    /**
     * PNG is lossless, so the quality of 100 has no effect. An IOException, such as the directory
     * being missing, is logged and gives null.
     */
    public static String save2fileAsPng(Bitmap outputBitmap, String dirPath, String filename) {
        FileOutputStream fos = null;
        try {
            File file = new File(dirPath, filename + ".png");
            fos = new FileOutputStream(file);
            outputBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            return file.getAbsolutePath();
        } catch (IOException e) {
            Logger.error(e, "Unable to save png file");
        } finally {
            close(fos);
        }
        return null;
    }

    /**
     * Directory and name come from remote config and getNewFileName, as in the two-argument
     * overload.
     */
    public static PhotoPath save2file(Bitmap outputBitmap, PhotoEditor photo, boolean isVideo) throws IOException {
        return save2file(outputBitmap, null, null, photo, isVideo);
    }

    public static PhotoPath save2file(Bitmap outputBitmap, String dirPath, String photoName, PhotoEditor photo) throws IOException {
        return save2file(outputBitmap, dirPath, photoName, photo, false);
    }

    /**
     * Tries three targets in order. First, dirPath itself may name an existing single document,
     * which is overwritten as an edit. Second, a document is found or created in a persisted tree.
     * Last, a local path is used. With both config values empty, saveDirUri stays null and only
     * the last target can apply. The result is also stored on photo when one is given.
     */
    public static PhotoPath save2file(Bitmap outputBitmap, String dirPath, String photoName, PhotoEditor photo, boolean isVideo) throws IOException {
        if (TextUtils.isEmpty(dirPath)) {
            dirPath = StudioLib.getRemoteConfig().getString("SAVE_FILE_SD_CARD_PATH");
            if (TextUtils.isEmpty(dirPath)) {
                dirPath = StudioLib.getRemoteConfig().getString("SAVE_FILE_PATH");
            }
        }

        String saveDirPath = dirPath;
        Uri saveDirUri = !TextUtils.isEmpty(dirPath) ? Uri.parse(dirPath) : null;

        String fileName = TextUtils.isEmpty(photoName) ? getNewFileName() : photoName;

        PhotoPath photoPath = null;
        if (dirPath != null) {
            photoPath = rewriteDocumentFile(saveDirUri, outputBitmap, photo);
        }

        if (photoPath == null) {
            photoPath = saveImageExternal(outputBitmap, saveDirPath, fileName, photo, isVideo);
        }

        if (photoPath == null) {
            // In the local fallback a tree URI is turned into its real path, and a single-document
            // URI is kept so saveImage can still match the photo by URI.
            Uri documentFile = null;
            if (saveDirUri != null && isTreeUri(StudioLib.getAppContext(), saveDirUri)) {
                String realPath = getRealPath(saveDirUri);
                if (realPath != null) {
                    saveDirPath = realPath;
                }
            }

            if (saveDirUri != null
                    && isDocumentFileUri(StudioLib.getAppContext(), saveDirUri)) {
                documentFile = saveDirUri;
            }

            // the directory is given as a uri string: try to resolve its absolute path
            if (saveDirUri != null && saveDirUri.toString().equals(saveDirPath)) {
                String absolutePath = ContentUriUtils.getFilePath(StudioLib.getAppContext(), saveDirUri);
                if (absolutePath != null) {
                    saveDirPath = CommonUtils.getDirectoryPath(absolutePath);
                } else {
                    saveDirUri = documentFile;
                }
            } else {
                saveDirUri = documentFile;
            }

            photoPath = saveImage(outputBitmap, saveDirPath, fileName, saveDirUri, photo, isVideo);
        }
        if (photo != null) {
            photo.setPhotoPath(photoPath);
        }
        return photoPath;
    }

    /**
     * Counts as an edit when photo has the same file name and either the same save path or the
     * same URI. An edit reuses photo's existing path; a new save builds a fresh file under
     * dirPath. Images get ".jpg" and the isVideo case gets ".png".
     */
    private static PhotoPath saveImage(Bitmap outputBitmap, String dirPath, String photoName,
                                Uri dirUri, PhotoEditor photo, boolean isVideo) throws IOException {
        boolean isEdit = photo != null
                && TextUtils.equals(photoName, photo.getFileName())
                && (TextUtils.equals(dirPath, photo.getSavePath()) || (dirUri != null && dirUri.toString().equals(photo.getUriString())));

        String extension;
        String path;
        if (!isVideo) {
            extension = ".jpg";
        } else {
            extension = ".png";
        }

        File file;
        if (!isEdit) {
            file = createNewFile(dirPath, photoName, extension);
            path = file.getAbsolutePath();
            photoName = file.getName();
        } else {
            path = photo.getPath();
            // On edit the name keeps any existing .png, .jpg or .jpeg ending. Otherwise the chosen
            // extension is appended, so "IMG_1" becomes "IMG_1.jpg".
            if (!photoName.endsWith(".png")
                    && !photoName.endsWith(".jpg")
                    && !photoName.endsWith(".jpeg")) {
                photoName = photoName + extension;
            }
        }

        return saveImage(new ImageFileInfo(photoName, path, dirUri, outputBitmap), photo, isEdit);
    }

    /**
     * Returns null when no persisted tree covers dirName, so save2file moves on to its local
     * fallback. Here dirUri is the document's own URI, not its folder.
     */
    private static PhotoPath saveImageExternal(Bitmap outputBitmap, String dirName, String photoName, PhotoEditor photo, boolean isVideo) throws IOException {
        String extension;
        if (isVideo) {
            extension = ".png";
        } else {
            extension = ".jpg";
        }

        DocumentFile documentFile = createDocumentFile(dirName, photoName, extension);
        if (documentFile == null) {
            return null;
        }
        Uri dirUri = documentFile.getUri();

        // The provider's name for the document is preferred, since it may differ from the
        // requested name. Only without it is the extension appended by hand.
        if (documentFile.getName() != null) {
            photoName = documentFile.getName();
        } else if (!photoName.endsWith(".png")
                && !photoName.endsWith(".jpg")
                && !photoName.endsWith(".jpeg")) {
            photoName = photoName + extension;
        }

        //Strip to extract filename without extension
        int pos = photoName.lastIndexOf(".");
        String filename = photoName.substring(0, pos);

        // An edit means the base name matches photo's file name with the same save path, or the
        // document URI equals photo's URI. A new file created in the tree matches neither, so it
        // gets the source photo's DateTime, or the current time if the source has none, rather
        // than always the current time.
        boolean isEdit = photo != null
                && (photo.getFileName().equals(filename) && photo.getSavePath().equals(dirName)
                || (photo.getUriString() != null && photo.getUriString().equals(dirUri.toString())));

        return saveImage(new ImageFileInfo(photoName, null, dirUri, outputBitmap), photo, isEdit);
    }

    /**
     * Names the file with the current epoch milliseconds plus ".jpg" and applies the same
     * free-space fallback as save2AppFilesFolder.
     */
    public static String saveJpg2AppFilesFolder(Bitmap outputBitmap) {
        String fileName = System.currentTimeMillis() + ".jpg";

        Context context = StudioLib.getAppContext();
        File filesDir = context.getExternalFilesDir(null);

        int allocationByteCount = outputBitmap.getAllocationByteCount();
        boolean hasEnoughSpaceLeft = (filesDir != null) && ((filesDir.getFreeSpace() - allocationByteCount) > 0);

        if (hasEnoughSpaceLeft) {
            return save2file(outputBitmap, filesDir.getAbsolutePath(), fileName);
        } else {
            filesDir = context.getFilesDir();
            return save2file(outputBitmap, filesDir.getAbsolutePath(), fileName);
        }
    }

    /**
     * Only a name ending in lowercase ".png" is written as PNG; every other name is written as
     * JPEG at quality 100. An IOException gives null without logging.
     */
    public static String save2file(Bitmap outputBitmap, String dirPath, String photoName) {
        FileOutputStream fos = null;
        try {
            File file = new File(dirPath, photoName);
            fos = new FileOutputStream(file);
            Bitmap.CompressFormat format =
                    photoName.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            outputBitmap.compress(format, 100, fos);
            return file.getAbsolutePath();
        } catch (IOException e) {
            // don't log
        } finally {
            close(fos);
        }
        return null;
    }

    /**
     * Overwrites the file and writes each line followed by '\n'. String.split drops trailing empty
     * pieces, so "a\nb\n\n" is saved as "a\nb\n".
     */
    public static void saveToFile(String dirPath, String fileName, String data) {
        FileWriter out = null;
        try {
            out = new FileWriter(dirPath + File.separatorChar + fileName);
            String[] lines = data.split("\n");
            for (String line : lines) {
                out.write(line);
                out.write('\n');
            }
        } catch (IOException e) {
            Logger.error(e, "Unable to save text to file");
        } finally {
            close(out);
        }
    }

    /**
     * Returns false when the resolver gives no stream; a missing source or unwritable destination
     * throws instead. The destination file is opened only after the source stream exists.
     */
    public static boolean copy(Uri source, String destination) throws IOException {
        Context context = StudioLib.getAppContext();
        InputStream in = null;
        FileOutputStream out = null;
        boolean result;
        try {
            in = context.getContentResolver().openInputStream(source);
            if (in != null) {
                out = new FileOutputStream(destination);
                FileIOTools.copy(in, out);
                result = true;
            } else {
                result = false;
            }
        } finally {
            FileIOTools.close(in);
            FileIOTools.close(out);
        }

        return result;
    }

    /**
     * The file source is opened first, so a missing source throws before any output stream is
     * requested. A null output stream from the resolver gives false.
     */
    public static boolean copy(String source, Uri destination) throws IOException {
        Context context = StudioLib.getAppContext();
        InputStream in = null;
        OutputStream out = null;
        boolean result;
        try {
            in = new FileInputStream(source);
            out = context.getContentResolver().openOutputStream(destination);
            if (out != null) {
                FileIOTools.copy(in, out);
                result = true;
            } else {
                result = false;
            }
        } finally {
            FileIOTools.close(in);
            FileIOTools.close(out);
        }

        return result;
    }

    /**
     * The source goes through openStream, so its URI is tried before its path. A source that
     * cannot be opened gives false and the destination is not touched.
     */
    public static boolean copy(PhotoPath source, String destination) throws IOException {
        Context context = StudioLib.getAppContext();
        InputStream in = null;
        FileOutputStream out = null;
        boolean result;
        try {
            in = openStream(context, source);
            if (in != null) {
                out = new FileOutputStream(destination);
                FileIOTools.copy(in, out);
                result = true;
            } else {
                result = false;
            }
        } finally {
            FileIOTools.close(in);
            FileIOTools.close(out);
        }

        return result;
    }

    /**
     * The destination URI is preferred. If it is empty or fails to open, the error is swallowed
     * and the destination file path is written instead.
     */
    public static boolean copy(PhotoPath source, PhotoPath destination) throws IOException {
        Context context = StudioLib.getAppContext();
        InputStream in = null;
        OutputStream out = null;
        boolean result;
        try {
            in = openStream(context, source);
            if (in != null) {
                try {
                    if (!TextUtils.isEmpty(destination.getUri())) {
                        out = context.getContentResolver().openOutputStream(Uri.parse(destination.getUri()));
                    }
                } catch (Exception ignored) {
                }

                if (out == null) {
                    out = new FileOutputStream(destination.getPath());
                }
                copy(in, out);
                result = true;
            } else {
                result = false;
            }
        } finally {
            FileIOTools.close(in);
            FileIOTools.close(out);
        }

        return result;
    }

    /**
     * Saves as JPEG, quality 100, in custom_text_masks under getFilesDir, named "mask_" plus the
     * epoch milliseconds. mkdir creates one level only, and any exception gives null.
     */
    public static String saveCustomTextMask(Bitmap mask) {
        FileOutputStream fos = null;
        try {
            Context context = StudioLib.getAppContext();
            File dataDir = new File(getFilesDir(context), "custom_text_masks");
            dataDir.mkdir();
            File imageFile = new File(dataDir, "mask_" + System.currentTimeMillis() + ".jpg");
            fos = new FileOutputStream(imageFile);
            mask.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            return imageFile.getAbsolutePath();
        } catch (Exception e) {
            // return null
        } finally {
            close(fos);
        }

        return null;
    }

    /**
     * EXIF is read from the source photo before MediaStoreSaver writes, so an edit that overwrites
     * the same file still has the original tags to copy. PNG outputs and results with no URI skip
     * all EXIF and date work.
     */
    private static PhotoPath saveImage(ImageFileInfo imageFileInfo, PhotoEditor photo, boolean isEdit) throws IOException {
        String cafBitmaps = imageFileInfo.getName();
        boolean needTransferExif = photo != null;

        ExifInterface exifSource = null;
        if (needTransferExif) {
            String uri = photo.getUriString();
            // On scoped storage setRequireOriginal asks for the unredacted original so location
            // tags survive. Reading it needs the media-location permission.
            if (ScopedStorageUtils.isScopedStorage() && !TextUtils.isEmpty(uri)) {
                uri = MediaStore.setRequireOriginal(Uri.parse(uri)).toString();
            }
            exifSource = getExifForReading(photo.getPath(), uri);
        }
        // block to image file saving

        PhotoPath photoPath = MediaStoreSaver.savePhoto(imageFileInfo);

        Uri uriExternal = null;
        if (photoPath.getUri() != null) {
            uriExternal = Uri.parse(photoPath.getUri());
        }

        if (uriExternal != null && !cafBitmaps.endsWith(".png")) {
            ExifFile exifFile = null;
            if (needTransferExif) {
                try {
                    exifFile = ExifFile.open(StudioLib.getAppContext(), photoPath.getPath(), photoPath.getUri());
                    if (exifFile != null) {
                        // isEdit is passed as the current-time flag. Edits get a new DateTime,
                        // while fresh saves keep the source's DateTime when it has one.
                        // IOException here is swallowed; the media scan and date update still run.
                        copyExif(exifSource, exifFile, isEdit);
                    }
                } catch (IOException ignored) {
                } finally {
                    if (exifFile != null) {
                        exifFile.close();
                    }
                }

                ContentUriUtils.scanMedia(StudioLib.getAppContext(), uriExternal);
            } else {
                // With no source photo there is no EXIF to copy, so only DateTime is stamped with
                // the current time.
                setExifDateTime(photoPath, System.currentTimeMillis());
            }

            ContentUriUtils.setDateModified(uriExternal, System.currentTimeMillis());
        }
        return photoPath;
    }

    /**
     * The EXIF is edited on a temporary copy inside the data dir and copied back to the URI,
     * because ExifFile here is opened on a file path with no URI. The temporary file is deleted in
     * finally, and every failure is swallowed. The caller supplies a non-null URI.
     */
    private static void setExifDateTime(PhotoPath photoPath, long time) {
        ExifFile exifFile = null;
        File tmpFile = null;
        try {
            // edit the exif on a temporary copy and write it back to the uri
            tmpFile = File.createTempFile("tmpFileForExif", "", new File(getDataDir(StudioLib.getAppContext())));
            copy(photoPath, tmpFile.getAbsolutePath());
            exifFile = ExifFile.open(StudioLib.getAppContext(), tmpFile.getAbsolutePath(), null);
            if (exifFile != null) {
                exifFile.setAttribute("DateTime", new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date(time)));
                exifFile.saveAttributes();
                copy(tmpFile.getAbsolutePath(), Uri.parse(photoPath.getUri()));
            }
        } catch (Exception ignored) {
        } finally {
            if (exifFile != null) {
                exifFile.close();
            }
            if (tmpFile != null) {
                tmpFile.delete();
            }
        }
    }

    /**
     * An empty .nomedia file makes the media scanner skip the directory. An existing marker is
     * kept, and creation failures are ignored.
     */
    private static void createNoMedia(File directory) {
        try {
            File nomedia = new File(directory, ".nomedia");
            if (!nomedia.exists() && !nomedia.createNewFile()) {
                // logs are disabled
            }
        } catch (IOException e) {
            // logs are disabled
        }
    }

}
