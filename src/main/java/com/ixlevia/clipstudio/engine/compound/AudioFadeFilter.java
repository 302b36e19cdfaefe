/*
 * Builds one audio filter-graph fragment from two labelled inputs. The second input always gets a
 * cubic fade-in and fade-out. Unless fadeOnly is set, it is then merged with the first input and
 * panned back to stereo with a weight for each side. The constructors convert milliseconds to
 * seconds and the relative gain to two channel weights once, and toFilterGraph only formats those
 * stored values.
 */
package com.ixlevia.clipstudio.engine.compound;

import java.util.ArrayList;
import java.util.Locale;

@SuppressWarnings("unused")
public class AudioFadeFilter extends CompoundCommand.Filter {
    float fadeInStart;
    float fadeInDuration;
    float fadeOutStart;
    float fadeOutDuration;
    boolean fadeOnly;
    double gainFirst;
    double gainSecond;

    public AudioFadeFilter(String inputSrcOne, String inputSrcTwo, long fadeInStart, long fadeInDuration, long fadeOutStart,
                           long fadeOutDuration, boolean fadeOnly, String output) {
        this(inputSrcOne, inputSrcTwo, fadeInStart, fadeInDuration, fadeOutStart, fadeOutDuration, fadeOnly, 1, output);
    }

    public AudioFadeFilter(String inputSrcOne, String inputSrcTwo, long fadeInStart, long fadeInDuration, long fadeOutStart,
                           long fadeOutDuration, boolean fadeOnly, double gain, String output) {

        super();
        inputs = new ArrayList<>();
        inputs.add(inputSrcOne);
        inputs.add(inputSrcTwo);

        outputLabel = output;
        this.fadeOnly = fadeOnly;
        this.fadeInStart = (float) fadeInStart / 1000;
        this.fadeInDuration = (float) fadeInDuration / 1000;
        // The fade-out argument marks when the fade must end, so the duration is subtracted: an
        // end of 10000 ms with a 2000 ms duration stores a start of 8.0 s and a duration of 2.0 s.
        this.fadeOutStart = (float) fadeOutStart / 1000 - (this.fadeOutDuration = (float) fadeOutDuration / 1000);

        kind = Type.Audio;

        // The louder side is kept at unity, the other one is scaled down
        if (gain > 1) {
            gainFirst = 1 / gain;
            gainSecond = 1;
        } else {
            gainFirst = 1;
            gainSecond = 1 * gain;
        }
    }

    @Override
    public String toFilterGraph() {
        StringBuilder builder = new StringBuilder();

        // The intermediate label comes from the second input's text before its first colon, e.g.
        // "1:a" gives "_midle1".
        String postfix = "_midle" + inputs.get(1).split(":", 5)[0];

        builder.append("[")
                .append(inputs.get(1))
                .append("]");

        // In fadeOnly mode the first input does not appear in the fragment at all.
        if (fadeOnly) {
            builder.append(String.format(Locale.US, "afade=in:st=%s:d=%s:curve=cub,afade=out:st=%s:d=%s:curve=cub",
                    fadeInStart, fadeInDuration,
                    fadeOutStart, fadeOutDuration));
        } else {
            // With two stereo inputs, amerge puts the first input at c0 and c1 and the faded one
            // at c2 and c3, so each output side mixes gainFirst of the first input with gainSecond
            // of the second.
            builder.append(String.format(Locale.US, "afade=in:st=%s:d=%s:curve=cub,afade=out:st=%s:d=%s:curve=cub[%s];[%s][%s]amerge=inputs=2,pan=stereo|c0=%s*c0+%s*c2|c1=%s*c1+%s*c3",
                    fadeInStart, fadeInDuration,
                    fadeOutStart, fadeOutDuration, postfix,
                    inputs.get(0), postfix,
                    gainFirst, gainSecond, gainFirst, gainSecond));
        }

        builder.append("[").append(outputLabel).append("]");

        return builder.toString();
    }
}
