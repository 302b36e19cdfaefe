package com.arthenica.mobileffmpeg;

/** Stand-in for mobile-ffmpeg's MediaInformation: the ffmpeg-kit stand-in's ffprobe result. */
public class MediaInformation extends com.arthenica.ffmpegkit.MediaInformation {
    MediaInformation(com.arthenica.ffmpegkit.MediaInformation information) {
        super(information.getStreams());
    }
}
