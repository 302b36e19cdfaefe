/*
 * Stores bitmaps as compressed files in one directory, one file per key, and tracks them in an
 * access-ordered map from key to file path so the least recently used entry is evicted first. open
 * creates or checks the directory and returns null when caching is disabled or the directory is
 * unusable, so callers must handle a null cache. get, put and contains look in the map first; on a
 * miss they look for the file named from the key and add an existing file to the map. put writes
 * the file, records its size, then trims the cache. entryCount and totalSize are only changed
 * while the map's lock is held.
 */
package com.ixlevia.photostudio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.Nullable;

import java.util.Collections;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import logging.Logger;

/**
 * LRU disk cache of bitmaps, each stored in its own file with the "cache_" prefix.
 * Bitmaps are decoded as mutable.
 */

public class DiskBitmapCache {
    /**
     * Cap on tracked entries; trimToSize evicts while entryCount is above it, even when the byte
     * total is under maxSize.
     */
    private static final int MAX_FILE_COUNT = 500;

    private static final FilenameFilter cacheFileFilter = (dir, name) -> name.startsWith("cache_");

    /**
     * Static, so one flag is shared by every cache instance; while it is true, trimToSize evicts
     * nothing.
     */
    private static boolean closed;

    private final File directory;
    private final long maxSize;
    private int entryCount = 0;
    /**
     * Sum in bytes of file lengths as read when each entry was added; it is reduced by the file's
     * current length when an entry is removed.
     */
    private int totalSize = 0;

    /**
     * The true flag makes the map access-ordered, so get and put move a key to the end and
     * iteration starts at the least recently used key. Compound steps also synchronize on this
     * map.
     */
    private final Map<String, String> lruMap = Collections.synchronizedMap(new LinkedHashMap<>(32, 0.75f, true));

    private final Comparator<File> lastModifiedComparator = (file1, file2) -> Long.compare(file1.lastModified(), file2.lastModified());

    /**
     * Strips '*' from the id, URL-encodes the rest as UTF-8 and adds the cache_ prefix; for
     * example id "a b*" gives ".../cache_a+b". Returns null only if UTF-8 is unsupported.
     */
    public static String getCacheFilePath(File cacheDirectory, String id) {
        try {
            return cacheDirectory.getAbsolutePath() + File.separator + "cache_" + URLEncoder.encode(id.replace("*", ""), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Evicts at most four eldest entries per call and stops sooner once both the count and byte
     * limits are met, so a cache far over its limits shrinks over several puts.
     */
    private void trimToSize() {
        for (int i = 0; !closed && i < 4 && ((entryCount > MAX_FILE_COUNT) || (totalSize > maxSize)); i++) {
            Map.Entry<String, String> eldest = lruMap.entrySet().iterator().next();

            File file = new File(eldest.getValue());
            // The length is read before the delete because a deleted file reports length 0.
            long size = file.length();

            lruMap.remove(eldest.getKey());
            file.delete();

            entryCount = lruMap.size();
            totalSize -= size;
        }
    }

    /**
     * Get a file in the app's cache dir.
     *
     * @param context context
     * @param name    path
     * @param enabled returns null when false
     * @return File
     */
    @Nullable
    public static File getCacheFile(Context context, String name, boolean enabled) {
        if (!enabled) {
            return null;
        }

        return new File(FileIOTools.getCacheDir(context), name);
    }

    /**
     * Create a cache dir if it doesn't exist, next open the cache in it.
     *
     * @param context       application's context.
     * @param cacheLocation location on the file system.
     * @param maxSize       max size in bytes.
     * @param enabled       returns null when false
     */
    @Nullable
    public static DiskBitmapCache open(Context context, File cacheLocation, long maxSize, boolean enabled) {
        if (!enabled) {
            return null;
        }

        if (cacheLocation == null) {
            return null;
        }

        // The result of mkdirs is not checked; the isDirectory and canWrite test below decides
        // whether a cache is returned.
        if (!cacheLocation.exists()) {
            cacheLocation.mkdirs();
        }

        if (cacheLocation.isDirectory() && cacheLocation.canWrite()) {
            return new DiskBitmapCache(cacheLocation, maxSize);
        } else {
            String dataDir;
            try {
                // Only gathered for the error log; if looking up the data dir throws, the
                // exception message is logged in its place.
                dataDir = FileIOTools.getDataDir(context);
            } catch (Exception e) {
                dataDir = e.getMessage();
            }

            Exception e = new Exception("Can't create cache dir.");
            Logger.logError(e, "disk_lru_cache_dir %s, is_directory %s, can_write %s, is_exists %s, app_path %s", cacheLocation.getAbsolutePath(), cacheLocation.isDirectory(), cacheLocation.canWrite(), cacheLocation.exists(), dataDir);
            return null;
        }
    }

    private DiskBitmapCache(File directory, long maxSize) {
        this.directory = directory;
        this.maxSize = maxSize;
    }

    /**
     * Callers only add keys that are not yet in the map, so a file's size is never counted twice.
     */
    private void addEntry(String key, String file) {
        lruMap.put(key, file);
        entryCount = lruMap.size();
        totalSize += new File(file).length();
    }

    private boolean compressToFile(Bitmap bitmap, String fileName) throws IOException {
        OutputStream out = null;
        boolean result;
        try {
            out = new BufferedOutputStream(new FileOutputStream(fileName), 1024);
            // PNG keeps the alpha channel; opaque bitmaps are written as JPEG at quality 75. The
            // finally block closes the stream even if compress throws.
            result = bitmap.compress(bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 75, out);
        } finally {
            if (out != null) {
                out.close();
            }
        }
        return result;
    }

    /**
     * Builds the same cache_ file name as getCacheFilePath under the given directory. An encoding
     * error is logged and nothing is removed. The map entry is dropped only when the file exists.
     */
    public void deleteFile(File directory, String id) {
        File targetFile = null;
        try {
            targetFile = new File(directory.getPath(), "cache_" + URLEncoder.encode(id.replace("*", ""), "UTF-8"));
        } catch (Exception ex) {
            Logger.logException(ex);
        }
        if (targetFile != null && targetFile.exists()) {
            // Runs before the delete so that removeEntry subtracts the file's real length instead
            // of 0.
            removeEntry(id);
            targetFile.delete();
        }
    }

    public void remove(String id) {
        deleteFile(directory, id);
    }

    /**
     * containsKey does not change the access order, so a hit here does not make the entry more
     * recent. A file found on disk but not tracked is added to the map.
     */
    public boolean contains(String key) {
        synchronized (lruMap) {
            if (lruMap.containsKey(key)) {
                return true;
            } else {
                String fileName = getCacheFilePath(directory, key);
                if (fileName != null && new File(fileName).exists()) {
                    addEntry(key, fileName);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Decodes a fresh mutable bitmap on each call. lruMap.get marks the key as most recently used.
     * A file that fails to decode returns null but stays tracked.
     */
    public Bitmap get(String key) {
        synchronized (lruMap) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            String file = lruMap.get(key);
            if (file == null) {
                // the file may already exist on disk without being tracked yet
                String fileName = getCacheFilePath(directory, key);
                if (fileName != null && new File(fileName).exists()) {
                    addEntry(key, fileName);
                    return BitmapFactory.decodeFile(fileName, options);
                }
                return null;
            } else
                return BitmapFactory.decodeFile(file, options);
        }
    }

    /**
     * A key that is already mapped is left unchanged, so an existing file is never overwritten. A
     * failed or partial write is deleted and is not tracked.
     */
    public void put(String key, Bitmap bmp) {
        synchronized (lruMap) {
            if (lruMap.get(key) == null) {
                final String file = getCacheFilePath(directory, key);
                try {
                    if (compressToFile(bmp, file)) {
                        addEntry(key, file);
                        trimToSize();
                    } else {
                        new File(file).delete();
                    }
                } catch (IOException e) {
                    new File(file).delete();
                    Logger.logException(e);
                }
            }
        }
    }

    /**
     * Only forgets the entry and its size; the file on disk is left in place.
     */
    public void removeEntry(String key) {
        synchronized (lruMap) {
            String file = lruMap.remove(key);
            if (file != null) {
                totalSize -= new File(file).length();
                entryCount = lruMap.size();
            }
        }
    }

}
