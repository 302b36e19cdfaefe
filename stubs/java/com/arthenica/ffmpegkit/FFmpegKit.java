/*
 * Starts a session whose progress lines go nowhere, whereas ffmpeg-kit would also hand them to its
 * global statistics callback.
 */
package com.arthenica.ffmpegkit;

/** Stand-in for ffmpeg-kit's FFmpegKit entry: see FFmpegSession. */
public class FFmpegKit {
    public static FFmpegSession executeWithArgumentsAsync(String[] arguments, FFmpegSessionCompleteCallback completeCallback) {
        FFmpegSession session = new FFmpegSession(arguments, null);
        session.executeAsync(completeCallback);
        return session;
    }
}
