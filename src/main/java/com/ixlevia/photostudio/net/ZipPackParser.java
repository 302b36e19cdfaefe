/*
 * Extracts a zip stream into a directory under a root path and rejects entries that resolve
 * outside that root. The constructor fixes the root and the pack id. unpack wipes the root, walks
 * the entries in stream order, creates directories, and writes each file, passing its bytes
 * through a StreamCipher for some packs. The outcome comes back as a LoadResult instead of an
 * exception.
 */
package com.ixlevia.photostudio.net;

import app.packcrypt.StreamCipher;

import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.FileLogger;
import com.ixlevia.photostudio.utils.LoadResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.context.StudioLib;

public class ZipPackParser {
    private final InputStream inputStream;
    private String rootPath;
    private final int packId;

    public ZipPackParser(String rootPath, InputStream inputStream, int packId) {
        try {
            // Canonical root so the path traversal check compares physical paths
            this.rootPath = new File(rootPath).getCanonicalPath();
        } catch (IOException e) {
            this.rootPath = rootPath;
        }

        this.inputStream = inputStream;
        this.packId = packId;
    }

    public LoadResult unpack() {
        ZipInputStream is = null;

        try {
            File file = new File(rootPath);
            // Earlier content is deleted before any entry is read, so a failure partway leaves
            // only the entries written so far.
            if (file.exists()) {
                FileIOTools.deleteRecursive(file);
            }

            is = new ZipInputStream(inputStream);

            ZipEntry ze;
            byte[] buffer = new byte[8192];

            StreamCipher cipher = null;

            // Whether to use the cipher is decided once per unpack, by pack-store type 8 or a pack
            // name starting with gif. One cipher instance then serves every entry.
            if (StudioLib.getPacksStore().isPackOfType(packId, 8)) {
                cipher = new StreamCipher(packId);
            }

            if (cipher == null && StudioLib.getPacksStore().getPack(packId).getName().startsWith("gif")) {
                cipher = new StreamCipher(packId);
            }

            while ((ze = is.getNextEntry()) != null) {
                File currentFile = new File(rootPath, ze.getName());

                String canonicalPath = currentFile.getCanonicalPath();
                // The separator suffix stops a sibling such as /data/p2 from matching root
                // /data/p. An entry ../x under /data/p resolves to /data/x and throws, and the
                // catch below turns that into a Failure.
                if (!canonicalPath.equals(rootPath) && !canonicalPath.startsWith(rootPath + File.separator)) {
                    throw new SecurityException("Zip Path Traversal Vulnerability");
                }

                File dir = ze.isDirectory() ? currentFile : currentFile.getParentFile();

                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new FileNotFoundException("Failed to create directory: " + dir.getAbsolutePath());
                }

                if (ze.isDirectory()) {
                    continue;
                }

                FileOutputStream fout = null;

                try {
                    fout = new FileOutputStream(currentFile);
                    int count;
                    // read returns -1 at the end of the current entry, not the whole archive. Each
                    // chunk of up to 8192 bytes is transformed in place before it is written.
                    while ((count = is.read(buffer)) != -1) {
                        if (cipher != null) {
                            cipher.encryptBuffer(buffer, 0, count);
                        }

                        fout.write(buffer, 0, count);
                    }
                } finally {
                    FileIOTools.close(fout);
                }

                is.closeEntry();
            }

            return LoadResult.Loading.instance;
        } catch (Exception ex) {
            if (StudioLib.getBuildConfig().debug) {
                FileLogger.logMessage("ZipPackParser unpack", ex);
            }

            return new LoadResult.Failure(ex);
        } finally {
            // Closing the zip stream also closes the wrapped input stream, so a second unpack on
            // the same instance cannot read the data.
            FileIOTools.close(is);
        }
    }
}
