package com.arthenica.ffmpegkit;

/** Stand-in for ffmpeg-kit's ReturnCode: the exit code of the ffmpeg or ffprobe process. */
public class ReturnCode {
    private final int value;

    public ReturnCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
