/*
 * Unlike mobile-ffmpeg's Config, the last statistics are not kept for later reading.
 */
package com.arthenica.mobileffmpeg;

import com.arthenica.ffmpegkit.FFmpegKitConfig;

/** Stand-in for mobile-ffmpeg's Config: the statistics callback and pipes (ffmpeg-kit stand-in's FIFOs). */
public class Config {
    private static volatile StatisticsCallback statisticsCallback;

    public static void enableStatisticsCallback(StatisticsCallback callback) {
        statisticsCallback = callback;
    }

    public static void closeFFmpegPipe(String ffmpegPipePath) {
        FFmpegKitConfig.closeFFmpegPipe(ffmpegPipePath);
    }

    static void statistics(com.arthenica.ffmpegkit.Statistics statistics) {
        StatisticsCallback callback = statisticsCallback;
        if (callback != null) {
            callback.apply(new Statistics(statistics));
        }
    }
}
