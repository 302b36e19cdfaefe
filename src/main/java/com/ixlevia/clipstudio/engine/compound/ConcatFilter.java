/*
 * Renders an ffmpeg concat step that joins segments end to end, each segment giving an optional
 * video label and an optional audio label. The constructor flattens the pairs into one label list
 * and records the segment count. toFilterGraph writes the v and a counts from which outputs are
 * non-null.
 */
package com.ixlevia.clipstudio.engine.compound;

import android.util.Pair;

import java.util.ArrayList;

public class ConcatFilter extends CompoundCommand.Filter {

    int inputCount;
    String videoOut;
    String audioOut;

    /*
        Concatenates video and audio inputs
     */
    public ConcatFilter(ArrayList<Pair<String, String>> inputs, String videoOut, String audioOut) {
        // Null halves are skipped, so an audio-only pair adds one label. inputCount counts pairs,
        // not labels. For example, pairs (null,"0:a") and (null,"1:a") with audioOut "mix" render
        // "[0:a][1:a]concat=n=2:v=0:a=1[mix]".
        this.inputs = new ArrayList<>();
        for (Pair<String, String> p: inputs) {
            if (p.first != null) {
                this.inputs.add(p.first);
            }
            if (p.second != null) {
                this.inputs.add(p.second);
            }
        }
        this.videoOut = videoOut;
        this.audioOut = audioOut;
        this.inputCount = inputs.size();
        // With both outputs null, the first test wins and kind is Video.
        if (audioOut == null) {
            this.kind = Type.Video;
        } else if (videoOut == null) {
            this.kind = Type.Audio;
        } else {
            this.kind = Type.Other;
        }
    }

    @Override
    String toFilterGraph() {
        StringBuilder graph = new StringBuilder();
        for (String inputLabel: inputs) {
            graph.append("[").append(inputLabel).append("]");
        }
        graph.append("concat")
                .append("=").append("n").append("=").append(inputCount)
                .append(":").append("v").append("=").append(videoOut == null ? "0" : "1")
                .append(":").append("a").append("=").append(audioOut == null ? "0" : "1");
        if (videoOut != null) {
            graph.append("[").append(videoOut).append("]");
        }
        if (audioOut != null) {
            graph.append("[").append(audioOut).append("]");
        }
        return graph.toString();
    }
}
