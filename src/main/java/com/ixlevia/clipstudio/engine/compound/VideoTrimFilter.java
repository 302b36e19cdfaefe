/*
 * Builds a video filter-graph fragment that cuts one input down to a window given in milliseconds.
 * It can also shift timestamps so the kept part starts at zero.
 */
package com.ixlevia.clipstudio.engine.compound;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class VideoTrimFilter extends CompoundCommand.Filter {
    double startSeconds;
    double durationSeconds;
    boolean resetTimestamps;


    public VideoTrimFilter(String input, int start, int duration, boolean resetTimestamps, String output) {
        super();
        inputs = new ArrayList<>();
        inputs.add(input);
        outputLabel = output;
        // Milliseconds become seconds through float division, e.g. 1500 gives 1.5.
        startSeconds = (float) start / 1000;
        durationSeconds = (float) duration / 1000;
        this.resetTimestamps = resetTimestamps;

        kind = Type.Video;
    }

    @Override
    public String toFilterGraph() {
        StringBuilder graph = new StringBuilder();
        graph.append("[");
        graph.append(inputs.get(0));
        graph.append("]");

        graph.append("trim=start=")
                .append(startSeconds)
                .append(":")
        .append("duration=")
                .append(durationSeconds);

        // Without setpts the kept frames keep their original timestamps, so the output would start
        // at startSeconds instead of zero.
        if (resetTimestamps) {
            graph.append(",setpts=PTS-STARTPTS");
        }

        graph.append("[");
        graph.append(outputLabel);
        graph.append("]");

        return graph.toString();
    }
}
