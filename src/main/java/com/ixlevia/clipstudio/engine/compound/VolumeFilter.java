/*
 * Emits an ffmpeg volume step that scales one audio stream by a factor. For example, input "0:a",
 * factor 0.5 and label "v" render "[0:a]volume=0.5[v]".
 */
package com.ixlevia.clipstudio.engine.compound;

import java.util.ArrayList;

public class VolumeFilter extends CompoundCommand.Filter {

    double volume;

    public VolumeFilter(String inputLabel, double vol, String outLabel) {
        inputs = new ArrayList<>();
        inputs.add(inputLabel);
        this.outputLabel = outLabel;
        this.kind = Type.Audio;
        this.volume = vol;
    }

    @Override
    public String toFilterGraph() {
        // The double is printed as it is by string concatenation, so 1 becomes "1.0".
        return "[" + inputs.get(0) + "]"
                + "volume=" + volume
                + "[" + outputLabel + "]";
    }
}
