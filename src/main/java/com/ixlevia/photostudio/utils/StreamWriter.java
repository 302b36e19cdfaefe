/*
 * Copies the held input stream into the file at the held path in 1 KB chunks, creating missing
 * parent directories first. The outcome is a FileResult: the shared Success instance, or a Failure
 * wrapping the caught exception.
 */
package com.ixlevia.photostudio.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamWriter {

    private String path;
    private InputStream inputStream;
    
    public StreamWriter(String path, InputStream is) {
        this.path = path;
        inputStream = is;
    }
    
    public FileResult writeToFile() {
        byte[] buf = new byte[1024];
        OutputStream out = null;
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            // A path with no parent directory makes parent null, and the resulting exception comes
            // back as a Failure.
            if (!parent.isDirectory() && !parent.mkdirs()) {
                throw new FileNotFoundException("Failed to create directory: " + parent.getAbsolutePath());
            }

            out = new FileOutputStream(file);
            int count;
            while ((count = inputStream.read(buf)) != -1) {
                out.write(buf, 0, count);
            }
            return FileResult.Success.INSTANCE;
        } catch (Exception e) {
            return new FileResult.Failure(e);
        } finally {
            // Both streams go to FileIOTools.close on every exit, whether the copy succeeded or
            // failed.
            FileIOTools.close(out);
            FileIOTools.close(inputStream);
        }
    }
}
