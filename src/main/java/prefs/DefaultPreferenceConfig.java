package prefs;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's defaults (a text bubble is white behind the text until a colour is picked);
 * subclasses add theirs to the mutable list it returns.
 */
public class DefaultPreferenceConfig implements PreferenceConfig {
    @Override
    public List<Pair<String, String>> getAll() {
        List<Pair<String, String>> defaults = new ArrayList<>();
        defaults.add(Pair.create("TEXT_EDITOR_BUBBLE_COLOR", "-1"));
        return defaults;
    }
}
