package com.arthenica.mobileffmpeg;

/** Stand-in for mobile-ffmpeg's Statistics: the ffmpeg-kit stand-in's progress line. */
public class Statistics extends com.arthenica.ffmpegkit.Statistics {
    Statistics(com.arthenica.ffmpegkit.Statistics statistics) {
        super(statistics.getSessionId(), statistics.getVideoFrameNumber(), statistics.getTime());
    }
}
