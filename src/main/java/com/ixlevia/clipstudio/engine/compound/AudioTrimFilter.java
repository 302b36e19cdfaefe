/*
 * Builds one ffmpeg atrim step that cuts a time window out of an audio stream and can restart its
 * timestamps at zero. CompoundCommand.addAudioTrim resolves the input and registers the output
 * label before it constructs this filter.
 */
package com.ixlevia.clipstudio.engine.compound;

import java.util.ArrayList;

public class AudioTrimFilter extends CompoundCommand.Filter {

    double start;
    double duration;
    boolean resetTimestamps;

    public AudioTrimFilter(String inputLabel, int start, int duration, boolean keepPTS, String outLabel) {
        inputs = new ArrayList<>();
        inputs.add(inputLabel);
        this.outputLabel = outLabel;
        // Millisecond ints become seconds. For example, start 1500 and duration 2000 become 1.5
        // and 2.0.
        this.start = start / 1000f;
        this.duration = duration / 1000f;
        this.resetTimestamps = keepPTS;
        this.kind = Type.Audio;
    }

    @Override
    public String toFilterGraph() {
        StringBuilder graph = new StringBuilder();
        graph.append("[").append(inputs.get(0)).append("]");
        graph.append("atrim=start=").append(start).append(":").append("duration=").append(duration);
        // The flag comes from the keepPTS argument. When it is true, the appended asetpts step
        // makes the trimmed audio start at time zero.
        if (resetTimestamps) {
            graph.append(",asetpts=PTS-STARTPTS");
        }
        graph.append("[").append(outputLabel).append("]");
        return graph.toString();
    }
}
