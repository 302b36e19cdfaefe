/*
 * Turns two corner points into an ffmpeg crop step that also resets the sample aspect ratio to
 * square.
 */
package com.ixlevia.clipstudio.engine.compound;

import java.util.ArrayList;

public class CropFilter extends CompoundCommand.Filter {

    int x, y, width, height;

    public CropFilter(String inputLabel, int topX, int topY, int bottomX, int bottomY, String outLabel) {
        inputs = new ArrayList<>();
        inputs.add(inputLabel);
        this.outputLabel = outLabel;
        this.kind = Type.Video;
        // Corners may come in any order. For example, (100,50) and (20,10) give x=20, y=10, width
        // 80 and height 40.
        this.x = Math.min(topX, bottomX);
        int maxX = Math.max(topX, bottomX);
        this.y = Math.min(topY, bottomY);
        int maxY = Math.max(topY, bottomY);
        this.width = maxX - x;
        this.height = maxY - y;
    }

    @Override
    public String toFilterGraph() {
        // ffmpeg's crop takes width:height:x:y. The setsar=1:1 step that follows marks pixels as
        // square after cropping.
        return "[" + inputs.get(0) + "]"
                + "crop=" + width
                + ":" + height
                + ":" + x
                + ":" + y + ",setsar=1:1"
                + "[" + outputLabel + "]";
    }
}
