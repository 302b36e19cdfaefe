/*
 * Unpacks a ZIP stream into a destination directory, writing each file entry and creating
 * directories as needed. The destination is canonicalized once in the constructor. extract then
 * checks each entry's canonical path against it before writing, and reports the outcome as a
 * FileResult instead of throwing.
 */
package com.ixlevia.posters.utils;

import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.FileResult;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {

    private final InputStream input;
    private String destinationPath;

    public ZipExtractor(String destinationPath, InputStream input) {
        try {
            // The canonical form matters because extract compares it, as a string, against the
            // canonical path of each entry.
            this.destinationPath = new File(destinationPath).getCanonicalPath(); // Apply canonicalization immediately
        } catch (IOException e) {
            this.destinationPath = destinationPath; // Fall back to original if it fails
        }
        
        this.input = input;
    }

    public FileResult extract() {
        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = new ZipInputStream(input);
            final byte[] buffer = new byte[1024];
            ZipEntry zipEntry;
            // The trailing separator makes the prefix test match whole path segments. With
            // destination /data/out, an entry resolving to /data/outside is rejected, while
            // /data/out/a passes.
            final String destinationPrefix = destinationPath.endsWith(File.separator)
                    ? destinationPath
                    : destinationPath + File.separator;

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                final File newFile = new File(destinationPath, zipEntry.getName());

                // Protect against path traversal attack
                String canonicalPath = newFile.getCanonicalPath();
                // Entries resolving to the destination itself or below it pass. Any other entry,
                // such as a name containing ../, stops the whole extraction with a
                // SecurityException, which is returned as a Failure.
                if (!canonicalPath.equals(destinationPath) && !canonicalPath.startsWith(destinationPrefix)) {
                    throw new SecurityException("Zip Path Traversal Vulnerability");
                }

                // For a directory entry the entry itself is created, and for a file only its
                // parent, so nested files extract even when the archive has no directory entries.
                final File parent = zipEntry.isDirectory() ? newFile : newFile.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new FileNotFoundException("Failed to create directory: " + parent.getAbsolutePath());
                }

                if (zipEntry.isDirectory()) {
                    continue;
                }

                FileOutputStream fileOutputStream = null;
                try {
                    fileOutputStream = new FileOutputStream(newFile);
                    int count;
                    // read returns -1 at the end of the current entry, not of the whole archive,
                    // so each pass of this loop copies exactly one entry.
                    while ((count = zipInputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, count);
                    }
                } finally {
                    FileIOTools.close((Closeable) fileOutputStream);
                }
                zipInputStream.closeEntry();
            }

            return FileResult.Success.INSTANCE;
        } catch (Exception e) {
            // Any error, including a failed path check, returns a Failure; files already written
            // stay on disk.
            return new FileResult.Failure(e);
        } finally {
            // Closing the ZipInputStream also closes the wrapped input stream, so the caller's
            // stream cannot be reused afterwards.
            FileIOTools.close(zipInputStream);
        }
    }
}
