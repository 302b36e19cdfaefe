/*
 * Declares a logging sink for plain messages, errors, and tagged boolean, integer or text values.
 */
package com.ixlevia.photostudio.utils;

public interface AppLogger {

    void log(String message);

    void logError(Throwable e);

    void logFlag(String tag, boolean flag);

    void logInt(String tag, int value);

    void logMessage(String tag, String message);
}
