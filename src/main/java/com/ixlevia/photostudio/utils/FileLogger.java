/*
 * Appends exception stack traces to log.txt inside a logs folder under the app data directory,
 * handing each exception to the shared Logger first. The path is rebuilt on every call and the
 * folder created if missing, and each write opens and closes its own stream.
 */
package com.ixlevia.photostudio.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import app.context.StudioLib;
import logging.Logger;

public class FileLogger {
    private final static FileLogger instance = new FileLogger();

    private FileLogger() {
        // Building the path here creates the logs folder once, when the class initializes its
        // single instance; the path string itself is discarded.
        getLogFile().getPath();
    }

    /**
     * Returns readable log file
     *
     * @return File
     */
    public static File getLogFile() {
        File dir = new File(getLogDir());
        // The result of mkdirs is ignored; if the folder cannot be made, opening the stream below
        // fails and that error goes to Logger.
        dir.mkdirs();
        return new File(dir, "log.txt");
    }

    /**
     * Returns logs directory path
     *
     * @return String
     */
    public static String getLogDir() {
        return FileIOTools.getDataDirSafe(StudioLib.getAppContext()) + File.separator + "logs";
    }

    public static void logException(Exception ex) {
        writeLog(null, ex);
    }

    public static void writeLog(String tag, Exception ex) {
        Logger.log(ex, "::::log:");
        PrintStream out = null;
        FileOutputStream outStream = null;
        try {
            File logFile = getLogFile();
            // Append mode keeps earlier entries, and the autoflushing PrintStream pushes each
            // write straight to the file.
            outStream = new FileOutputStream(logFile, true);
            out = new PrintStream(outStream, true);
            // logException passes a null tag, so only the stack trace is written.
            if (tag != null) {
                out.write((tag + "\n").getBytes(StandardCharsets.UTF_8));
            }
            ex.printStackTrace(out);
        } catch (Exception ignore) {
            // Errors while writing the file are reported only to Logger and never reach the
            // caller.
            Logger.log(ignore, "::::File Log error:");
        } finally {
            if (out != null) {
                out.close();
            }
            FileIOTools.close(outStream);
        }
    }
}
