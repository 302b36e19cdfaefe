package com.arthenica.ffmpegkit;

import java.io.Serializable;
import java.util.List;

/**
 * Stand-in for ffmpeg-kit's MediaInformation, read from ffprobe's JSON (FFprobeKit).
 * Serializable so the app's parcelable FFMPEG_Event can carry it.
 */
public class MediaInformation implements Serializable {
    private final List<StreamInformation> streams;

    public MediaInformation(List<StreamInformation> streams) {
        this.streams = streams;
    }

    public List<StreamInformation> getStreams() {
        return streams;
    }
}
