package com.ixlevia.posters.utils;

/**
 * Utility class for KParcelable objects.
 */
public final class ParcelableUtils {

    /**
     * Gets the contents flags of a KParcelable object.
     *
     * @param parcelable the KParcelable to inspect
     * @return always returns 0
     */
    public static int getContentsFlags(android.os.Parcelable parcelable) {
        // The argument is ignored; every object reports the same zero flags.
        return 0;
    }
}
