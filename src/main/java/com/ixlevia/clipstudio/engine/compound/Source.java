/*
 * Describes one ffmpeg input for CompoundCommand: its type, an id, and either a file path or a
 * lavfi description. Static factories set the fields for each type, and setTimes adds an optional
 * time window in seconds. buildArgs reads the type to choose input options, and it reads startTime
 * and duration only when both are set.
 */
package com.ixlevia.clipstudio.engine.compound;

class Source {

    enum Type {
        Video, Audio, Image, Object, VideoAudio, AudioSilence, Color
    }

    Type type;
    String path;
    String id;
    /**
     * Both stay null until setTimes runs. buildArgs skips the window when either is null.
     */
    Float duration = null;
    Float startTime = null;
    /**
     * Only the object factory sets this. buildArgs writes -framerate only for Object sources that
     * have one.
     */
    String frameRate;
    int startOffset; // used in case VideoAudio type
    int endOffset; // used in case VideoAudio type

    private Source() {
    }

    static Source object(String id, String frameRate) {
        Source source = new Source();
        source.path = null;
        source.id = id;
        source.type = Type.Object;
        source.frameRate = frameRate;
        return source;
    }

    static Source audio(String path, String id) {
        Source source = new Source();
        source.path = path;
        source.id = id;
        source.type = Type.Audio;
        return source;
    }

    static Source silence(CompoundCommand.ASampleRate sampleRate, String id) {
        Source source = new Source();
        // The path is a lavfi source description. For example, rate K44 gives
        // "anullsrc=channel_layout=stereo:sample_rate=44100".
        source.path = "anullsrc=channel_layout=stereo:sample_rate=" + sampleRate.getId();
        source.id = id;
        source.type = Type.AudioSilence;
        return source;
    }

    static Source color(int colorInt, String id, int width, int height) {
        Source source = new Source();
        // The mask drops the top byte, and six uppercase hex digits follow. For example,
        // 0xFFFF0000 at 640 by 480 gives "color=#FF0000:640x480".
        source.path = String.format("color=#%06X", (colorInt & 0xFFFFFF)) + ":" + width + "x" + height;
        source.id = id;
        source.type = Type.Color;
        return source;
    }

    static Source videoAudio(String path, String id, int from, int to) {
        Source source = new Source();
        source.path = path;
        source.id = id;
        source.type = Type.VideoAudio;
        source.endOffset = to;
        source.startOffset = from;
        return source;
    }

    static Source video(String path, String id){
        Source source = new Source();
        source.path = path;
        source.id = id;
        source.type = Type.Video;
        return source;
    }

    /**
     * Converts milliseconds to seconds, so 1500 and 3000 become 1.5 and 3.0.
     */
    public void setTimes(long startMillis, long durationMillis) {
        this.startTime = startMillis / 1000f;
        this.duration = durationMillis / 1000f;
    }

}
