/*
 * Builds a video filter-graph fragment that scales the second input into a rectangle and places it
 * on the first input from a given time onwards. The constructor reduces two corner points to a
 * top-left offset and a size, so the corners may come in any order.
 */
package com.ixlevia.clipstudio.engine.compound;

import java.util.ArrayList;
import java.util.Locale;

@SuppressWarnings("unused")
public class VideoOverlayFilter extends CompoundCommand.Filter {
    int offsetX;
    int offsetY;
    int scaledWidth;
    int scaledHeight;
    float enableFromSeconds;

    public VideoOverlayFilter(String inputSrcOne, String inputSrcTwo, int x1, int y1, int x2, int y2, float enableFromSeconds,
                              String output) {
        super();

        inputs = new ArrayList<>();
        inputs.add(inputSrcOne);
        inputs.add(inputSrcTwo);
        outputLabel = output;
        // For example, corners (100, 50) and (20, 10) give offset 20,10 and size 80x40.
        this.offsetX = Math.min(x1, x2);
        int offsetX2 = Math.max(x1, x2);
        this.offsetY = Math.min(y1, y2);
        int offsetY2 = Math.max(y1, y2);
        scaledWidth = offsetX2 - this.offsetX;
        scaledHeight = offsetY2 - this.offsetY;

        kind = Type.Video;
        this.enableFromSeconds = enableFromSeconds;

    }

    /**
     * Scales the second input into the given rectangle and overlays it on the first input
     * from the given time on.
     */
    @Override
    public String toFilterGraph() {
        // The second input's text before its first colon names the scaled intermediate stream,
        // e.g. "1:v" gives "_midle1".
        String label = "_midle" + inputs.get(1).split(":", 5)[0];

        return ("[" + inputs.get(1) + "]" +
                String.format(Locale.US, "scale=%d:%d[%s];", scaledWidth, scaledHeight, label) +
                String.format(Locale.US, "[%s][%s]overlay=%d:%d", inputs.get(0), label, offsetX, offsetY)) +
                String.format(Locale.US, ":enable=gte(t\\,%s)", enableFromSeconds) +
                "[" + outputLabel + "]";
    }
}
