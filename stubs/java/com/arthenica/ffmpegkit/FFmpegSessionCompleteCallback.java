package com.arthenica.ffmpegkit;

/** Stand-in for ffmpeg-kit's FFmpegSessionCompleteCallback. */
public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}
