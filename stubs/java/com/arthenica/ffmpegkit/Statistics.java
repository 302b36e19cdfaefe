package com.arthenica.ffmpegkit;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for ffmpeg-kit's Statistics: one ffmpeg progress line ("frame=  25 fps=... time=00:00:01.00 ...").
 * Serializable so the app's parcelable FFMPEG_Event can carry it.
 */
public class Statistics implements Serializable {
    private static final Pattern FRAME = Pattern.compile("frame=\\s*(\\d+)");
    private static final Pattern TIME = Pattern.compile("time=\\s*(-?)(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    private final long sessionId;
    private final int videoFrameNumber;
    private final int time;

    public Statistics(long sessionId, int videoFrameNumber, int time) {
        this.sessionId = sessionId;
        this.videoFrameNumber = videoFrameNumber;
        this.time = time;
    }

    /** Returns null for a line that is not a progress line. */
    static Statistics parse(long sessionId, String line) {
        Matcher time = TIME.matcher(line);
        if (!time.find()) {
            return null;
        }
        double millis = (Integer.parseInt(time.group(2)) * 3600 + Integer.parseInt(time.group(3)) * 60
                + Double.parseDouble(time.group(4))) * 1000;
        if (!time.group(1).isEmpty()) {
            millis = -millis;
        }
        Matcher frame = FRAME.matcher(line);
        return new Statistics(sessionId, frame.find() ? Integer.parseInt(frame.group(1)) : 0, (int) Math.round(millis));
    }

    public long getSessionId() {
        return sessionId;
    }

    public int getVideoFrameNumber() {
        return videoFrameNumber;
    }

    /** Milliseconds of output written so far. */
    public int getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "Statistics{sessionId=" + sessionId + ", videoFrameNumber=" + videoFrameNumber + ", time=" + time + "}";
    }
}
