package psndk;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for the key table of the native library psndk, which is not part of this build: no file
 * holds the real table, so the keys here are derived, never the maker's. NDKBridge's getKey,
 * getKeyBySKU and getKeyOld hand on to it; the cipher itself is NDKBridge's.
 *
 * A key is the hex SHA-256 of the text the caller passes, an id by its decimal text. So the same
 * content gets the same key wherever it is written and read: a style's descriptor and images with
 * getKey(packId) / getKey(originalId) (CustomStyleBuilder, StyleParser, PresetKeyResolver), a pack
 * folder or SKU named by the same number with getKey(String), and theme audio read with test type 1
 * (AudioFadePlayer) and 0 (AnimatedPosterBuilder): the test type does not enter the key. The old
 * table (font and gif packs, ZipPackParser) is the same derivation.
 */
public final class PackKeyTable {
    private PackKeyTable() {
    }

    public static String keyFor(String name) {
        return Hashing.sha256().hashString(name, StandardCharsets.UTF_8).toString();
    }
}
