package prefs;

import android.util.Pair;

import java.util.List;

/**
 * The default values of a PreferenceStore, as key and string value pairs.
 */
public interface PreferenceConfig {
    List<Pair<String, String>> getAll();
}
