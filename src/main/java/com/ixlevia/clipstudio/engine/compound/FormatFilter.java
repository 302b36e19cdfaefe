/*
 * Emits an ffmpeg format step that converts a video stream to one pixel format.
 * CompoundCommand.addFormatFilter resolves the input and claims the output label first.
 */
package com.ixlevia.clipstudio.engine.compound;

import java.util.ArrayList;

public class FormatFilter extends CompoundCommand.Filter {
    /**
     * Constant names are printed verbatim as ffmpeg pix_fmt names. A renamed constant would emit a
     * name ffmpeg does not know, so spellings must stay exact.
     */
    public enum PixFormat {
        yuv420p,
        yuyv422,
        rgb24,
        bgr24,
        yuv422p,
        yuv444p,
        yuv410p,
        yuv411p,
        yuvj420p,
        yuvj422p,
        yuvj444p,
        uyvy422,
        bgr8,
        bgr4,
        bgr4_byte,
        rgb8,
        rgb4_byte,
        nv12,
        nv21,
        argb,
        rgba,
        abgr,
        bgra,
        gray16be,
        gray16le,
        yuv440p,
        yuvj440p,
        yuva420p,
        rgb48be,
        rgb48le,
        rgb565be,
        rgb565le,
        rgb555be,
        rgb555le,
        bgr565be,
        bgr565le,
        bgr555be,
        bgr555le,
        yuv420p16le,
        yuv420p16be,
        yuv422p16le,
        yuv422p16be,
        yuv444p16le,
        yuv444p16be,
        rgb444le,
        rgb444be,
        bgr444le,
        bgr444be,
        ya8,
        bgr48be,
        bgr48le,
        yuv420p9be,
        yuv420p9le,
        yuv420p10be,
        yuv420p10le,
        yuv422p10be,
        yuv422p10le,
        yuv444p9be,
        yuv444p9le,
        yuv444p10be,
        yuv444p10le,
        yuv422p9be,
        yuv422p9le,
        gbrp
    }

    PixFormat pixFormat;

    public FormatFilter(String inputLabel, PixFormat pixFormat, String outLabel) {
        inputs = new ArrayList<>();
        inputs.add(inputLabel);
        this.outputLabel = outLabel;
        this.pixFormat = pixFormat;
        this.kind = Type.Video;
    }

    @Override
    public String toFilterGraph() {
        // The enum prints through its implicit toString, so yuv420p on input "0:v" with output
        // "out" gives "[0:v]format=pix_fmts=yuv420p[out]".
        return "[" + inputs.get(0) + "]"
                + "format=pix_fmts=" + pixFormat
                + "[" + outputLabel + "]";
    }
}
