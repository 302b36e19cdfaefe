/*
 * Keeps bitmaps as compressed files in one directory, named "cache_" plus the URL-encoded key, and
 * tracks them in an access-ordered map from key to file path so the least recently used entry is
 * iterated first. The constructor is private, so open() is the only way to get an instance; it
 * returns null unless the gallery flag is set and the directory exists or can be created and is
 * writable. put writes a file, registers it through addEntry and then trims; contains and
 * getBitmap check the disk when a key is not in the map and adopt any matching file. The entry
 * count and byte total are kept in fields that addEntry, removeEntry and trimToSize update, and
 * the public lookup and write methods lock on the map itself.
 */
package com.ixlevia.photostudio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DiskLruCache {
    private final static FilenameFilter cacheFileFilter = (dir, filename) -> DiskLruCache.isCacheFile(dir, filename);

    private static boolean stopped;
    private int entryCount = 0;

    private final File dir;  
    /**
     * With access order set to true, every get or put moves its key to the end, so the iterator's
     * first entry is the one used longest ago; compound check-then-act steps also synchronize on
     * this map.
     */
    private final Map<String, String> lruMap = Collections.synchronizedMap(new LinkedHashMap<String, String>(32, 0.75f, true));
    /**
     * Running total of file bytes, compared against the long maxSize in trimToSize.
     */
    private int currentSize = 0;
    private final long maxSize;

    private final Comparator<File> ageComparator = (o1, o2) -> DiskLruCache.compareByModified(o1, o2);

    /**
     * Strips every "*" and then URL-encodes the key so it forms a single file name, for example
     * key "a/b*" gives "<dir>/cache_a%2Fb"; null is returned only if UTF-8 encoding is
     * unsupported.
     */
    public static String buildCachePath(File dir, String key) {
        try {
            StringBuilder b = new StringBuilder();
            b.append(dir.getAbsolutePath());
            b.append(File.separator);
            b.append("cache_");
            b.append(URLEncoder.encode(key.replace("*", ""), "UTF-8"));
            return b.toString();
        } catch (UnsupportedEncodingException e) {
            // ignore
        }
        return null;
    }
    
    private DiskLruCache(File dir, long maxSize) {
        this.dir = dir;
        this.maxSize = maxSize;
    }

    /**
     * Evicts from the front of the map, the least recently used entry, while there are more than
     * 500 entries or more bytes than maxSize; the loop ends after four evictions per call,
     * whatever the remaining size.
     */
    private void trimToSize() {
        int failed = 0;
        while (!stopped && failed < 4 && (entryCount > 500 || currentSize > maxSize)) {
            Map.Entry<String, String> toRemove = lruMap.entrySet().iterator().next();
            File f = new File(toRemove.getValue());
            // The length is read before the delete, because a deleted file reports a length of 0
            // and the total would never shrink.
            long size = f.length();
            lruMap.remove(toRemove.getKey());
            f.delete();
            entryCount = lruMap.size();
            currentSize -= size;
            failed++;
        }
    }

    /**
     * Returns null unless the gallery flag is set; otherwise returns the given folder under
     * FileIOTools' cache directory.
     */
    public static File getCacheFile(Context context, String cacheFolderPath, boolean isForGalleryCache) {
        if (!isForGalleryCache) {
            return null;
        }
        return new File(FileIOTools.getCacheDir(context), cacheFolderPath);
    }

    /**
     * Orders files oldest-modified first.
     */
    private static int compareByModified(File o1, File o2) {
        return Long.compare(o1.lastModified(), o2.lastModified());
    }

    private static boolean isCacheFile(File dir, String filename) {
        return filename.startsWith("cache_");
    }

    /**
     * Mirrors the gallery-flag rule in getCacheFile, so non-gallery callers always get null and
     * must cope without a disk cache.
     */
    public static DiskLruCache open(Context context, File dir, long maxSize, boolean isForGalleryCache) {
        if (!isForGalleryCache) {
            if (AppConstants.isFullVersion) {
                System.out.println("::::Don't use disk cache");
            }

            return null;
        }

        if (dir == null) {
            return null;
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (dir.isDirectory() && dir.canWrite()) {
            return new DiskLruCache(dir, maxSize);
        }

        // Reaching here means the directory is missing, is not a directory or is not writable; its
        // state is recorded as log keys before the exception is logged, and the caller gets null.
        LogFacade.setStringKey("disk_lru_cache_dir", dir.getAbsolutePath());
        LogFacade.setBooleanKey("is_directory", dir.isDirectory());
        LogFacade.setBooleanKey("can_write", dir.canWrite());
        LogFacade.setBooleanKey("is_exists", dir.exists());

        try {
            LogFacade.setBooleanKey("is_app_path_null", FileIOTools.getDataDir(context) == null);
        } catch (Exception e) {
            LogFacade.setBooleanKey("is_app_path_null_check_failed", true);
        }

        LogFacade.logException(new Exception("Can't create cache dir."));

        return null;
    }
    
    /**
     * The size is taken from the file on disk, so the file must already be fully written when this
     * is called.
     */
    private void addEntry(String key, String filename) {
        lruMap.put(key, filename);
        entryCount = lruMap.size();
        currentSize += new File(filename).length();
    }

    /**
     * Uses PNG when the bitmap has alpha so transparency is kept, otherwise JPEG at quality 75;
     * the result is compress()'s success flag, and the stream is closed in finally even if
     * compress throws.
     */
    private boolean writeBitmap(Bitmap bitmap, String filePath) throws IOException {
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(filePath), 1024);
            
            Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
            if (bitmap.hasAlpha()) {
                format = Bitmap.CompressFormat.PNG;
            }
            return bitmap.compress(format, 75, out);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Builds the same "cache_" file name as buildCachePath but under the given directory;
     * removeEntry runs before the delete so the byte total is reduced by the file's real length.
     */
    public void deleteFromDir(File dir, String key) {
        File cacheFile = null;
        try {
            cacheFile = new File(dir.getPath(), "cache_" + URLEncoder.encode(key.replace("*", ""), "UTF-8"));
        } catch (Exception e) {
            if (AppConstants.isFullVersion) {
                e.printStackTrace();
            }
        }

        if (cacheFile != null) {
            removeEntry(key);
            cacheFile.delete();
        }
    }

    public void remove(String key) {
        deleteFromDir(dir, key);
    }

    /**
     * A key missing from the map still counts if its file exists, for example one written by an
     * earlier instance; that file is then registered so later lookups hit the map.
     */
    public boolean contains(String key) {
        synchronized (lruMap) {
            if (lruMap.containsKey(key)) {
                return true;
            }

            String path = buildCachePath(dir, key);
            if (path != null) {
                File cacheFile = new File(path);
                if (cacheFile.exists()) {
                    addEntry(key, path);
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * A map hit goes through lruMap.get, which also marks the entry as recently used; a disk hit
     * registers the file first, the same way contains does.
     */
    public Bitmap getBitmap(String key) {
        synchronized (lruMap) {
            String res = lruMap.get(key);
            if (res != null) {
                return BitmapFactory.decodeFile(res);
            }

            String path = buildCachePath(dir, key);
            if (path != null) {
                File cacheFile = new File(path);
                if (cacheFile.exists()) {
                    addEntry(key, path);
                    return BitmapFactory.decodeFile(path);
                }
            }

            return null;
        }
    }
    
    /**
     * Does nothing if the key is already mapped. If compress reports failure or the write throws,
     * the partly written file is deleted so a later contains or getBitmap cannot adopt it.
     */
    public void put(String key, Bitmap bitmap) {
        synchronized (lruMap) {
            if (lruMap.get(key) == null) {
                String path = buildCachePath(dir, key);
                try {
                    if (writeBitmap(bitmap, path)) {
                        addEntry(key, path);
                        trimToSize();
                    } else {
                        new File(path).delete();
                    }
                } catch (IOException e) {
                    new File(path).delete();
                } 
            }
        }
    }

    /**
     * Only the map and the counters change here; callers that want the file gone delete it
     * themselves, as deleteFromDir does.
     */
    public void removeEntry(String key){
        synchronized (lruMap) {
            String path = lruMap.remove(key);
            if (path != null) {
                entryCount = lruMap.size();
                currentSize -= new File(path).length();
            }
        }
    }
}
