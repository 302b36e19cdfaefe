/*
 * A lazily created single instance maps integer ids 0 to 4 to TransitionEffect objects. Each
 * object is built with its own id and two TransitionAlgorithm values, and get looks an effect up
 * by that id. The table is filled once, in the private constructor.
 */
package transition;

import com.ixlevia.clipstudio.data.TransitionEffect;
import com.ixlevia.clipstudio.utils.transitions.TransitionAlgorithm;

import java.util.Hashtable;

public class TransitionEffectRegistry {
    private static TransitionEffectRegistry instance;

    private Hashtable<Integer, TransitionEffect> effects = new Hashtable<>();

    private TransitionEffectRegistry() {
        populate();
    }

    public static TransitionEffectRegistry getInstance() {
        if (instance == null) {
            instance = new TransitionEffectRegistry();
        }

        return instance;
    }

    private void populate() {
        // none
        effects.put(0, new TransitionEffect(0, TransitionAlgorithm.NONE, TransitionAlgorithm.NONE));

        // fade out
        effects.put(1, new TransitionEffect(1, TransitionAlgorithm.NONE, TransitionAlgorithm.FADE_OUT));

        // fade in
        effects.put(2, new TransitionEffect(2, TransitionAlgorithm.FADE_IN, TransitionAlgorithm.NONE));

        // blind
        effects.put(3, new TransitionEffect(3, TransitionAlgorithm.FADE_IN, TransitionAlgorithm.BLIND_HORIZONTAL));

        // move
        effects.put(4, new TransitionEffect(4, TransitionAlgorithm.FADE_IN, TransitionAlgorithm.MOVE));
    }

    /**
     * Hashtable.get returns null for any id outside 0 to 4, so callers must handle a missing
     * effect.
     */
    public TransitionEffect get(int transitionEffectId) {
        return effects.get(transitionEffectId);
    }
}
