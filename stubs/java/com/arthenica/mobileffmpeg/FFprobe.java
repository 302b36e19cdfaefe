package com.arthenica.mobileffmpeg;

import com.arthenica.ffmpegkit.FFprobeKit;

/** Stand-in for mobile-ffmpeg's FFprobe: runs through the ffmpeg-kit stand-in's FFprobeKit. */
public class FFprobe {
    /** Null when ffprobe could not read the file. */
    public static MediaInformation getMediaInformation(String path) {
        com.arthenica.ffmpegkit.MediaInformation information = FFprobeKit.getMediaInformation(path).getMediaInformation();
        return information == null ? null : new MediaInformation(information);
    }
}
