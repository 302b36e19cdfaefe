/*
 * Picks how a saved image's EXIF is opened: open() tries the path, falls back to the URI and
 * returns null when neither works; callers pair it with close().
 */
package com.ixlevia.photostudio.utils;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;

/**
 * A saved image's EXIF opened for writing: through its file when the path is writable, otherwise
 * through its content URI. close() releases the URI's descriptor.
 */
public class ExifFile extends ExifInterface {
    /**
     * Null when opened by path; otherwise held for the object's whole life, because ExifInterface
     * works on its file descriptor.
     */
    @Nullable
    private final ParcelFileDescriptor descriptor;

    private ExifFile(String path) throws IOException {
        super(path);
        descriptor = null;
    }

    private ExifFile(ParcelFileDescriptor descriptor) throws IOException {
        super(descriptor.getFileDescriptor());
        this.descriptor = descriptor;
    }

    @Nullable
    public static ExifFile open(Context context, @Nullable String path, @Nullable String uri) throws IOException {
        // An empty path, or a file that is missing or read-only, falls through to the URI.
        if (!TextUtils.isEmpty(path) && new File(path).canWrite()) {
            return new ExifFile(path);
        }
        if (TextUtils.isEmpty(uri)) {
            return null;
        }
        // Read-write mode lets the EXIF be saved back through the descriptor.
        ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(Uri.parse(uri), "rw");
        return descriptor != null ? new ExifFile(descriptor) : null;
    }

    public void close() {
        FileIOTools.close(descriptor);
    }
}
