package com.ixlevia.photostudio.utils.stats;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Interface to access analytics features.
 */
public interface Analytics {

    /**
     * Logs event with parameters.
     *
     * @param eventName   Event name
     * @param paramName Sub param name
     * @param params    Params of the event
     */
    void logParamsWithFlag(@NonNull String eventName, @Nullable String paramName, @NonNull Map<String, String> params, boolean forceSend);


    /**
     * Logs event with parameters.
     *
     * @param eventName   Event name
     * @param params    Params of the event
     */
    void logMapWithFlag(@NonNull String eventName, @NonNull Map<String, String> params, boolean forceSend);

    /**
     * Initialize the library if necessary.
     */
    void initialize();

    /**
     * Logs event with parameters.
     *
     * @param eventName   Event name
     * @param paramName Param name
     * @param params    Params value
     */
    void logParams(@NonNull String eventName, @Nullable String paramName, @NonNull Map<String, String> params);

    /**
     * Logs event with parameters.
     *
     * @param eventName   Event name
     * @param paramName Param name
     * @param param     Param value
     * @param forceSend Whether the events should be send immediately or the put to the buffer
     */
    void logValueWithFlag(@NonNull String eventName, @Nullable String paramName, @NonNull String param, boolean forceSend);

    /**
     * Logs event with parameters.
     *
     * @param eventName   Event name
     * @param params    Params of the event
     */
    void logMap(@NonNull String eventName, @NonNull Map<String, String> params);

    /**
     * Logs event.
     *
     * @param eventName   Event name
     * @param forceSend Whether the events should be send immediately or the put to the buffer
     */
    void logEventWithFlag(@NonNull String eventName, boolean forceSend);

    /**
     * Logs event with parameters.
     *
     * @param eventName   Event name
     * @param paramName Param name
     * @param param     Param value
     */
    void logValue(@NonNull String eventName, @Nullable String paramName, @NonNull String param);

    /**
     * Log message.
     *
     * @param message Message
     */
    void log(@NonNull String message);


    /**
     * Declares no members.
     */
    interface Callback2 {

    }
}
