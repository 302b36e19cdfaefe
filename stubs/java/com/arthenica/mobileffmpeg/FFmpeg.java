package com.arthenica.mobileffmpeg;

import com.arthenica.ffmpegkit.FFmpegSession;

/**
 * Stand-in for mobile-ffmpeg's FFmpeg (no longer served): runs through the same ffmpeg process
 * stand-in as ffmpeg-kit (com.arthenica.ffmpegkit.FFmpegSession), with Config's statistics callback.
 */
public class FFmpeg {
    /** Returns the execution id that the callback receives. */
    public static long executeAsync(String[] arguments, ExecuteCallback executeCallback) {
        FFmpegSession session = new FFmpegSession(arguments, Config::statistics);
        session.executeAsync(s -> executeCallback.apply(s.getSessionId(), s.getReturnCode().getValue()));
        return session.getSessionId();
    }

    /** Cancels the running executions. */
    public static void cancel() {
        FFmpegSession.cancelAll();
    }
}
