package com.arthenica.ffmpegkit;

import java.io.Serializable;

/** Stand-in for ffmpeg-kit's StreamInformation: one stream of ffprobe's -show_streams output. */
public class StreamInformation implements Serializable {
    private final String type;
    private final String codec;

    public StreamInformation(String type, String codec) {
        this.type = type;
        this.codec = codec;
    }

    /** "video", "audio", ... (ffprobe's codec_type). */
    public String getType() {
        return type;
    }

    /** ffprobe's codec_name, for example "h264" or "aac". */
    public String getCodec() {
        return codec;
    }
}
