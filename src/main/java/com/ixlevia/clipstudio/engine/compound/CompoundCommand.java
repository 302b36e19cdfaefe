/*
 * Assembles an ffmpeg argument list step by step: sources become -i inputs, filters become one
 * -filter_complex graph, and map, encoder and free-form options follow before the output path.
 * Every add method checks ids against one shared set, usedIds, which holds both source ids and
 * filter output labels. Filter methods turn an input id into a stream specifier such as "2:a" when
 * it names a source, or keep it as a label from an earlier filter. Sources must therefore be added
 * before the filters that read them, and a filter before any filter that consumes its output.
 * buildArgs reads all the collected state, and toString runs it again on every call.
 */
package com.ixlevia.clipstudio.engine.compound;

import android.util.Pair;

import com.ixlevia.clipstudio.engine.IFrameBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class CompoundCommand {
    /**
     * The constant names are emitted as they stand through name() as the value of -preset, so
     * their spelling must match the x264 preset names.
     */
    public enum H264Preset {
        ultrafast, superfast, veryfast, faster, fast, medium, slow, slower, veryslow
    }

    public enum H264Tunes {
        film, animation, grain, stillimage, fastdecode, zerolatency
    }

    /**
     * Each id is the ffmpeg encoder name written after -c:v.
     */
    public enum VideoEncoder {
        h264("libx264"), mpeg4("mpeg4");

        private String id;

        VideoEncoder(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public enum VBitRate {
        K800("800K"), M2("2M"), M4("4M"), M6("6M"), M8("8M"), M10("10M");

        private String id;

        VBitRate(String id) {
            this.id = id;
        }
    }

    public enum ABitRate {
        K8("8k"), K16("16k"), K24("24k"), K32("32k"),K40("40k"), K48("48k"),K64("64k"), K80("80k"),
        K96("96k"), K112("112k"), K128("128k"), K160("160k"), K192("192k"),K224("224k"), K256("256k"), K320("320k");

        private String id;

        ABitRate(String id) {
            this.id = id;
        }
    }

    public enum AudioEncoder {
        AAC("aac"),
        vorbis("libvorbis"),
        mp3("libmp3lame");

        private String id;

        AudioEncoder(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * Each id is a rate in hertz. Source.silence passes it into the anullsrc description.
     */
    public enum ASampleRate {
        K96("96000"),
        K88("88200"),
        K64("64000"),
        K48("48000"),
        K44("44100"),
        K32("32000"),
        K24("24000"),
        K22("22050"),
        K16("16000"),
        K12("12000"),
        K11("11025"),
        K8("8000"),
        K7("7350");

        private String id;

        ASampleRate(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * A single chain of the filter graph. Subclasses fill inputs, outputLabel and kind in their
     * constructors, and toFilterGraph renders text of the form "[in]...[out]" that buildArgs joins
     * with ";".
     */
    abstract static class Filter {
        enum Type {
            Video, Audio, Other
        }

        Type kind = null;
        List<String> inputs = null;
        String outputLabel = null;

        abstract String toFilterGraph();
    }


    String outputPath;
    /**
     * At most one frame builder is allowed. It stays null until addFrameBuilderSource is called.
     */
    private IFrameBuilder frameBuilder = null;

    /**
     * A source's position in this list is its ffmpeg input index. Both the resolve methods and the
     * map logic in buildArgs derive "N:v" and "N:a" from indexOf.
     */
    List<Source> sources = new ArrayList<>();
    List<Filter> filters = new ArrayList<>();

    /**
     * Source ids and filter output labels share this one namespace, so a label can never repeat or
     * collide with a source id.
     */
    Set<String> usedIds = new HashSet<>();

    /**
     * Null means no -map option for that kind. A null audio map also makes buildArgs drop audio
     * with -an.
     */
    String videoMapLabel = null;
    String audioMapLabel = null;

    /**
     * Options are appended in call order. buildArgs places them after the -map options and before
     * the output path, so they act on the output.
     */
    List<String> ffmpegArgs = new ArrayList<>();
    public String tag;

    private boolean isIdFree(String id) {
        return !usedIds.contains(id);
    }

    /**
     * Returns "index:v" when id names a source with a video stream. Otherwise id must be a label
     * already registered by a filter, and it is returned unchanged. A non-null outLabel is claimed
     * before the input is checked. For example, a Color source at index 1 resolves to "1:v".
     */
    private String resolveVideoSource(String id, String outLabel) throws CCException{
        if (outLabel != null) {
            if (!isIdFree(outLabel)) {
                throw new CCException("Id: `" + outLabel + "` is already defined");
            }
            usedIds.add(outLabel);
        }

        // Find a source with needed id; otherwise the id is a filter label
        String realSource = id;
        // An id missing from usedIds is neither a source nor a filter label, so nothing could feed
        // this filter.
        if (isIdFree(id)) {
            throw new CCException("Source id: `" + id + "` is not set");
        }
        for (Source source : sources) {
            if (source.id.equals(id)) {
                // An id that matches a source lacking a video stream, such as Audio or
                // AudioSilence, is rejected rather than passed on as a label.
                if (   source.type == Source.Type.Video
                    || source.type == Source.Type.VideoAudio
                    || source.type == Source.Type.Image
                    || source.type == Source.Type.Object
                    || source.type == Source.Type.Color) {
                    int position = sources.indexOf(source);
                    realSource = position + ":v";
                } else {
                    throw new CCException("Wrong source type.");
                }
                break;
            }
        }
        return realSource;
    }

    /**
     * This is the audio counterpart of resolveVideoSource. It accepts Audio, VideoAudio and
     * AudioSilence sources as "index:a" and passes filter labels through unchanged.
     */
    private String resolveAudioSource(String id, String outLabel) throws CCException{
        if (outLabel != null) {
            if (!isIdFree(outLabel)) {
                throw new CCException("Id: `" + outLabel + "` is already defined");
            }
            usedIds.add(outLabel);
        }

        // Find a source with needed id; otherwise the id is a filter label
        String realSource = id;
        if (isIdFree(id)) {
            throw new CCException("Source id: `" + id + "` is not set");
        }
        for (Source source : sources) {
            if (source.id.equals(id)) {
                if (   source.type == Source.Type.Audio
                    || source.type == Source.Type.VideoAudio
                    || source.type == Source.Type.AudioSilence) {
                    int position = sources.indexOf(source);
                    realSource = position + ":a";
                } else {
                    throw new CCException("Wrong source type.");
                }
                break;
            }
        }
        return realSource;
    }

    // =========== FILTERS ==============

    public CompoundCommand addAudioFormatFilter(
            String audioId,
            AudioFormatFilter.AVSampleFormat sampleFormat,
            AudioFormatFilter.ASampleRate sampleRate,
            String outputId) throws CCException {
        String realSource = resolveAudioSource(audioId, outputId);
        filters.add(new AudioFormatFilter(realSource, sampleFormat, sampleRate, outputId));
        return this;
    }

    /*
        Concatenates audio inputs into one audio stream
     */
    public CompoundCommand addConcat(List<String> inputIds, String outputAudioId) throws CCException {
        // Each input is resolved without claiming a label. It is paired with a null video half, so
        // ConcatFilter keeps only the audio labels and renders v=0:a=1.
        ArrayList<Pair<String, String>> sourceIds = new ArrayList<>();
        for (String id : inputIds) {
            String realAudioSource = resolveAudioSource(id, null);
            sourceIds.add(new Pair<>(null, realAudioSource));
        }

        // The output id is checked only after every input has resolved, so an unknown input is
        // reported first.
        if (outputAudioId == null) {
            throw new CCException("OutId must be not null");
        }

        if (!isIdFree(outputAudioId)) {
            throw new CCException("Id: `" + outputAudioId + "` is already defined");
        }
        usedIds.add(outputAudioId);

        filters.add(new ConcatFilter(sourceIds, null, outputAudioId));
        return this;
    }

    /*
        Adds an audio fade filter for a single input
     */
    public CompoundCommand addCut(
            String inputId,
            long fadeInStartMilli,
            long fadeInDurationMilli,
            long fadeOutStartMilli,
            long fadeOutDurationMilli,
            String outputId) throws CCException {
        // The resolved input goes into the second position with null in the first, and the flag is
        // true. addSegment fills both positions and passes false.
        String realAudioSource = resolveAudioSource(inputId, outputId);
        filters.add(new AudioFadeFilter(
                null,
                realAudioSource,
                fadeInStartMilli,
                fadeInDurationMilli,
                fadeOutStartMilli,
                fadeOutDurationMilli,
                true,
                outputId));
        return this;
    }

    /*
        Adds an audio fade filter joining two inputs
     */
    public CompoundCommand addSegment(
            String inputId1,
            String inputId2,
            long fadeInStartMilli,
            long fadeInDurationMilli,
            long fadeOutStartMilli,
            long fadeOutDurationMilli,
            String outputId) throws CCException {
        // inputId2 is resolved first so that outputId gets claimed. inputId1 is then resolved with
        // null, which claims nothing.
        String realAudioId2 = resolveAudioSource(inputId2, outputId);
        String realAudioId1 = resolveAudioSource(inputId1, null);
        filters.add(new AudioFadeFilter(
                realAudioId1,
                realAudioId2,
                fadeInStartMilli,
                fadeInDurationMilli,
                fadeOutStartMilli,
                fadeOutDurationMilli,
                false,
                outputId));
        return this;
    }

    /**
     * Resolves the input as video, then appends a VideoTrimFilter built from the new size and
     * aspect flag.
     */
    public CompoundCommand addScale(String inputId, int newWidth, int newHeight, boolean keepAspect, String outputId) throws CCException {
        String realVideoSource = resolveVideoSource(inputId, outputId);
        filters.add(new VideoTrimFilter(realVideoSource, newWidth, newHeight, keepAspect, outputId));
        return this;
    }

    public CompoundCommand addOverlay(String inputId, String topInputId, int offsetX, int offsetY, int destX, int destY, long appearTime, String outputId)
            throws CCException {
        final String realVideoSource = resolveVideoSource(inputId, outputId);
        final String realTopVideoSource = resolveVideoSource(topInputId, null);
        // appearTime is in milliseconds and is handed over in seconds, so 2500 becomes 2.5.
        filters.add(new VideoOverlayFilter(realVideoSource, realTopVideoSource, offsetX, offsetY, destX, destY, appearTime/1000f, outputId));
        return this;
    }

    public CompoundCommand addCrop(String inputId, int topx, int topy, int bottomx, int bottomy, String outputId) throws CCException {
        String realVideoSource = resolveVideoSource(inputId, outputId);
        filters.add(new CropFilter(realVideoSource, topx, topy, bottomx, bottomy, outputId));
        return this;
    }

    public CompoundCommand addVolume(String inputId, double volume, String outputId) throws CCException {
        final String realAudioSource = resolveAudioSource(inputId, outputId);
        filters.add(new VolumeFilter(realAudioSource, volume, outputId));
        return this;
    }

    /**
     * Only real sources can be trimmed, not filter labels. The first source with a matching id
     * gets the window, converted to seconds by Source.setTimes. buildArgs emits it as -ss and -t
     * options before that source's -i.
     */
    public CompoundCommand setSourceTrim(String sourceId, long start, long duration) throws CCException {
        boolean found = false;
        for (Source source : sources) {
            if (source.id.equals(sourceId)) {
                source.setTimes(start, duration);
                found = true;
                break;
            }
        }
        if (!found) {
            throw new CCException("Source id: " + sourceId + " not found");
        }
        return this;
    }

    public CompoundCommand addAudioTrim(String inputId, int start, int duration, boolean keepPTS, String outputId) throws CCException {
        final String realAudioSource = resolveAudioSource(inputId, outputId);
        filters.add(new AudioTrimFilter(realAudioSource, start, duration, keepPTS, outputId));
        return this;
    }

    public CompoundCommand addFormatFilter(String inputId, FormatFilter.PixFormat fmt, String outputId) throws CCException {
        final String realVideoSource = resolveVideoSource(inputId, outputId);
        filters.add(new FormatFilter(realVideoSource, fmt, outputId));
        return this;
    }

    // ============= FFMPEG ARGS ===============

    public CompoundCommand setVideoMap(String id) throws CCException {
        // A null id clears the map. A non-null id must already be a source id or a filter output
        // label.
        if (id != null && isIdFree(id)) {
            throw new CCException("Id: `" + id + "` is not set");
        }
        videoMapLabel = id;
        return this;
    }

    public CompoundCommand setAudioMap(String id) throws CCException {
        if (id != null && isIdFree(id)) {
            throw new CCException("Id: `" + id + "` is not set");
        }
        audioMapLabel = id;
        return this;
    }

    public CompoundCommand setVideoEncoder(VideoEncoder encoder) {
        ffmpegArgs.add("-c:v");
        ffmpegArgs.add(encoder.getId());
        return this;
    }

    public CompoundCommand setAudioEncoder(AudioEncoder encoder) {
        ffmpegArgs.add("-c:a");
        ffmpegArgs.add(encoder.getId());
        return this;
    }

    public CompoundCommand setDuration(long duration) {
        ffmpegArgs.add("-t");
        // Locale.US keeps a dot as the decimal separator, so 90500 ms becomes "90.5".
        ffmpegArgs.add(String.format(Locale.US, "%s", duration / 1000f));
        return this;
    }

    public CompoundCommand addPreset(H264Preset preset) {
        ffmpegArgs.add("-preset");
        ffmpegArgs.add(preset.name());
        return this;
    }

    public CompoundCommand setOutputPath(String path) {
        this.outputPath = path;
        return this;
    }

    /**
     * A null or empty argument is skipped. This allows passing a lone flag or a lone value.
     */
    public CompoundCommand addArgs(String arg1, String arg2) {
        if (arg1 != null && !arg1.isEmpty()) {
            ffmpegArgs.add(arg1);
        }
        if (arg2 != null && !arg2.isEmpty()) {
            ffmpegArgs.add(arg2);
        }
        return this;
    }

    // ============= SOURCES ==================

    public CompoundCommand addAudioSource(String path, String id) throws CCException {
        if (isIdFree(id)) {
            sources.add(Source.audio(path, id));
            usedIds.add(id);
        } else {
            throw new CCException("Id: `" + id + "` is already defined");
        }
        return this;
    }

    public CompoundCommand addAudioVideoSourceDefault(String path, String id) throws CCException {
        // Uses offsets 0 and 1 for the start and end fields of the VideoAudio source.
        addVideoAudioSource(path, id, 0, 1);
        return this;
    }

    public CompoundCommand addVideoAudioSource(String path, String id, int from, int to) throws CCException {
        if (isIdFree(id)) {
            sources.add(Source.videoAudio(path, id, from, to));
            usedIds.add(id);
        } else {
            throw new CCException("Id: `" + id + "` is already defined");
        }
        return this;
    }

    public CompoundCommand addVideoSource(String path, String id) throws CCException {
        if (isIdFree(id)) {
            sources.add(Source.video(path, id));
            usedIds.add(id);
        } else {
            throw new CCException("Id: `" + id + "` is already defined");
        }
        return this;
    }

    public CompoundCommand addSilentSource(ASampleRate rate, String id) throws CCException{
        if (isIdFree(id)) {
            sources.add(Source.silence(rate, id));
            usedIds.add(id);
        } else {
            throw new CCException("Id: `" + id + "` is already defined");
        }
        return this;
    }

    public CompoundCommand addColorSource(int color, String id, int width, int height) throws CCException {
        if (isIdFree(id)) {
            sources.add(Source.color(color, id, width, height));
            usedIds.add(id);
        } else {
            throw new CCException("Id: `" + id + "` is already defined");
        }
        return this;
    }

    /**
     * Registers an Object source with no path, whose frames arrive on the pipe. It keeps the
     * builder so getFrameBuilder can hand it to the runner. A second call fails even with a fresh
     * id.
     */
    public CompoundCommand addFrameBuilderSource(IFrameBuilder object, String frameRate, String id) throws CCException {
        if (isIdFree(id)) {
            if (frameBuilder == null) {
                sources.add(Source.object(id, frameRate));
                usedIds.add(id);
                frameBuilder = object;
            } else {
                throw new CCException("One IFramebuilder object is already exists");
            }
        } else {
            throw new CCException("Id: `" + id + "` is already defined");
        }
        return this;
    }

    // ============= BUILD ==============

    public ArrayList<String> buildArgs() throws CCException {
        // Both checks run before any output is produced, so an incomplete command fails instead of
        // yielding a partial argument list.
        if (sources.size() == 0) {
            throw new CCException("At least one source file must be set.");
        }

        if (outputPath == null) {
            throw new CCException("Output file must be set.");
        }

        ArrayList<String> args = new ArrayList<>();

        // This asks ffmpeg to ignore input decode timestamps, ahead of all per-input options.
        args.add("-fflags");
        args.add("+igndts");

        // inputs
        for (Source source : sources) {
            // Input options must come before their -i. An Image source is looped so a still frame
            // becomes an endless stream.
            if (source.type == Source.Type.Image) {
                args.add("-loop");
                args.add("1");
            }
            // The frame builder's output is read as a stream of encoded images. The optional
            // framerate sets how fast those frames are timed.
            if (source.type == Source.Type.Object) {
                args.add("-f");
                args.add("image2pipe");
                args.add("-thread_queue_size");
                args.add("1024");

                if (source.frameRate != null) {
                    args.add("-framerate");
                    args.add(source.frameRate);
                }
            }

            // For these types, path holds a lavfi description such as "anullsrc=..." or
            // "color=#..." rather than a file name.
            if (source.type == Source.Type.AudioSilence || source.type == Source.Type.Color) {
                args.add("-f");
                args.add("lavfi");
            }

            if (source.startTime != null && source.duration != null) {
                // A pipe cannot be seeked, so an Object source gets only -t while every other type
                // also gets -ss.
                if (source.type != Source.Type.Object) {
                    args.add("-ss");
                    args.add(String.format(Locale.US, "%s", source.startTime));
                }
                args.add("-t");
                args.add(String.format(Locale.US, "%s", source.duration));
            }
            args.add("-i");
            if (source.type == Source.Type.Object) {
                args.add("-pipe");
            } else {
                args.add(source.path);
            }
        }

        // Filters are joined in insertion order with ";". A filter must therefore come after the
        // filter whose label it reads.
        if (filters.size() > 0) {
            args.add("-filter_complex");
            StringBuilder graph = new StringBuilder();
            String separator = "";
            for (Filter filter : filters) {
                graph.append(separator).append(filter.toFilterGraph());
                separator = ";";
            }
            args.add(graph.toString());
        }

        if (videoMapLabel != null) {
            int pos = -1;
            for (Source source : sources) {
                if (source.id.equals(videoMapLabel)) {
                    pos = sources.indexOf(source);
                    break;
                }
            }
            // A map id that is not a source id is a filter label and is wrapped in brackets. A
            // source id becomes its input index, for example "0:v".
            if (pos == -1){
                args.add("-map");
                args.add("[" + videoMapLabel + "]");
            } else {
                args.add("-map");
                args.add(pos + ":v");
            }

        }
        if (audioMapLabel != null) {
            int pos = -1;
            for (Source source : sources) {
                if (source.id.equals(audioMapLabel)) {
                    pos = sources.indexOf(source);
                    break;
                }
            }
            if (pos == -1){
                args.add("-map");
                args.add("[" + audioMapLabel + "]");
            } else {
                args.add("-map");
                args.add(pos + ":a");
                // Audio mapped straight from a source is stream-copied without re-encoding. Audio
                // from a filter label is left to whatever encoder options follow.
                args.add("-c:a");
                args.add("copy");
            }
        } else {
            args.add("-an");
        }

        // Extra options go after the maps and before the output path, so they apply to the output
        // file.
        for (String extra : ffmpegArgs) {
            args.add(extra);
        }

        args.add(outputPath);
        return args;
    }

    /**
     * Joins the arguments with spaces, leaving a trailing space. The joined text carries no
     * quoting, so a path or graph that contains spaces reads as separate words.
     */
    @Override
    public String toString() {
        try {
            List<String> list = buildArgs();
            StringBuilder builder = new StringBuilder();
            for (String s: list) {
                builder.append(s).append(" ");
            }
            return builder.toString();
        } catch (CCException e) {
            e.printStackTrace();
        }
        // When buildArgs throws, the stack trace is printed and this fixed message is returned
        // instead of an exception.
        return "Error while building ffmpeg command";
    }

    public IFrameBuilder getFrameBuilder() {
        return frameBuilder;
    }
}
