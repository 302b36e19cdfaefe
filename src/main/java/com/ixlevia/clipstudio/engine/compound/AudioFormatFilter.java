package com.ixlevia.clipstudio.engine.compound;

import java.util.ArrayList;

/**
 * Audio filter that forces stereo output and, optionally, a sample format and sample rate. The
 * input is a single label that has already been resolved. Example output:
 * "[0:a]aformat=channel_layouts=stereo:sample_fmts=fltp:sample_rates=44100[a1]".
 */
public class AudioFormatFilter extends CompoundCommand.Filter {

    /**
     * Names of the sample formats, as used in the sample_fmts option.
     */
    public enum AVSampleFormat {
        U8,          ///< unsigned 8 bits
        S16,         ///< signed 16 bits
        S32,         ///< signed 32 bits
        FLT,         ///< float
        DBL,         ///< double

        U8P,         ///< unsigned 8 bits, planar
        S16P,        ///< signed 16 bits, planar
        S32P,        ///< signed 32 bits, planar
        FLTP,        ///< float, planar
        DBLP,        ///< double, planar
        S64,         ///< signed 64 bits
        S64P,        ///< signed 64 bits, planar

        /**
         * This is a count, not a usable format. Passing it would emit "nb".
         */
        NB           ///< Number of sample formats
    }

    /**
     * This enum is separate from CompoundCommand.ASampleRate. addAudioFormatFilter takes this one.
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
    }

    AVSampleFormat sampleFormat;
    ASampleRate sampleRate;

    public AudioFormatFilter(String inputLabel, AVSampleFormat sampleFormat, ASampleRate sampleRate, String outLabel) {
        inputs = new ArrayList<>();
        inputs.add(inputLabel);
        this.outputLabel = outLabel;
        this.sampleFormat = sampleFormat;
        this.sampleRate = sampleRate;
        this.kind = Type.Audio;
    }

    @Override
    public String toFilterGraph() {
        StringBuilder graph = new StringBuilder();
        graph.append("[").append(inputs.get(0)).append("]");
        graph.append("aformat=channel_layouts=stereo");

        // A null format or rate drops that option, so only the stereo layout is forced.
        if (sampleFormat != null) {
            // The lowercased constant name is the option value, for example FLTP becomes "fltp".
            // Renaming a constant changes the output.
            graph.append(":sample_fmts=").append(sampleFormat.toString().toLowerCase());
        }
        if (sampleRate != null) {
            graph.append(":sample_rates=").append(sampleRate.id);
        }

        graph.append("[").append(outputLabel).append("]");
        return graph.toString();
    }
}
