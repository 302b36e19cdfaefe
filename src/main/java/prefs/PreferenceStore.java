package prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's settings: every value is kept as a string in the shared preferences named at
 * construction (numbers as decimal text, flags as "1" or "0"); a key never written reads as its
 * PreferenceConfig default, else as "".
 */
public class PreferenceStore {

    /**
     * Implemented by the context handed to the store (the Application): runs once the defaults are
     * set.
     */
    public interface Callback {
        void applyPreferenceMigrations();
    }

    private final Context context;
    private final SharedPreferences prefs;
    private final Map<String, String> defaults = new HashMap<>();

    public PreferenceStore(Context context, String name) {
        this.context = context;
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Takes the defaults, records in IS_PREFS_EMPTY whether nothing was stored yet (a first start),
     * then lets the context's Callback migrate the stored values.
     */
    public void setConfig(PreferenceConfig config) {
        defaults.clear();
        for (Pair<String, String> pair : config.getAll()) {
            defaults.put(pair.first, pair.second);
        }
        setBoolean("IS_PREFS_EMPTY", prefs.getAll().isEmpty());
        if (context instanceof Callback) {
            ((Callback) context).applyPreferenceMigrations();
        }
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public String getString(String key) {
        String value = defaults.get(key);
        return prefs.getString(key, value == null ? "" : value);
    }

    /**
     * A key that is neither stored nor has a default reads as defaultValue.
     */
    public String getString(String key, String defaultValue) {
        String value = defaults.get(key);
        return prefs.getString(key, value == null ? defaultValue : value);
    }

    public boolean getBoolean(String key) {
        return toBoolean(getString(key));
    }

    /**
     * A key that is neither stored nor has a default reads as defaultValue.
     */
    public boolean getBoolean(String key, String defaultValue) {
        String value = defaults.get(key);
        return toBoolean(prefs.getString(key, value == null ? defaultValue : value));
    }

    public boolean isEnabled(String key) {
        return getBoolean(key);
    }

    public boolean isFeatureEnabled(String key) {
        return getBoolean(key);
    }

    public boolean isFlagSet(String key, String defaultValue) {
        return getBoolean(key, defaultValue);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(getString(key).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public int getColor(String key) {
        return getInt(key);
    }

    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public long getLong(String key, long defaultValue) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public float getFloat(String key) {
        try {
            return Float.parseFloat(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    public void setString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void setValue(String key, String value) {
        setString(key, value);
    }

    public void putString(String key, String value) {
        setString(key, value);
    }

    public void setBoolean(String key, boolean value) {
        setString(key, value ? "1" : "0");
    }

    public void setEnabled(String key, boolean value) {
        setBoolean(key, value);
    }

    public void putBoolean(String key, boolean value) {
        setBoolean(key, value);
    }

    public void setInt(String key, int value) {
        setString(key, String.valueOf(value));
    }

    public void putInt(String key, int value) {
        setInt(key, value);
    }

    public void setLong(String key, long value) {
        setString(key, String.valueOf(value));
    }

    public void putLong(String key, long value) {
        setLong(key, value);
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    public void removeKey(String key) {
        remove(key);
    }

    private static boolean toBoolean(String value) {
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
