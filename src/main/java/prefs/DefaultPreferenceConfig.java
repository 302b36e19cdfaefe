package prefs;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * No defaults of its own; subclasses add theirs to the mutable list it returns.
 */
public class DefaultPreferenceConfig implements PreferenceConfig {
    @Override
    public List<Pair<String, String>> getAll() {
        return new ArrayList<>();
    }
}
