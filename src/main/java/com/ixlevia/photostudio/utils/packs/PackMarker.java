package com.ixlevia.photostudio.utils.packs;

/**
 * Marks packs for the pack lists: temporary ids (see PackManager.isTemporaryId) are never
 * downloaded, and a pack whose download was asked for is opened once the download finishes.
 */
public class PackMarker {
    private static final PackMarker INSTANCE = new PackMarker();

    public static PackMarker getInstance() {
        return INSTANCE;
    }

    public boolean isTemporaryId(int packId) {
        return PackManager.isTemporaryId(packId);
    }

    public boolean isEnabled() {
        return true;
    }
}
