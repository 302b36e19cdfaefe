/*
 * Protobuf-lite enum pairing three CORS tracking modes with wire numbers 0 to 2; forNumber and
 * getNumber convert between number and constant, and UNRECOGNIZED holds -1.
 */
package com.zalnenor.proto;

import com.google.protobuf.Internal;

public enum CorsModeTracker implements Internal.EnumLite {
    CorsModeTrackerDefault(0),
    CorsModeTrackerStrict(1),
    CorsModeTrackerOpaque(2),
    UNRECOGNIZED(-1);
    
    public final int value;

    CorsModeTracker(int i) {
        this.value = i;
    }

    public static CorsModeTracker forNumber(int i) {
        if (i == 0) {
            return CorsModeTrackerDefault;
        }
        if (i == 1) {
            return CorsModeTrackerStrict;
        }
        // Any number other than 0, 1 or 2, including -1, yields null rather than UNRECOGNIZED.
        if (i != 2) {
            return null;
        }
        return CorsModeTrackerOpaque;
    }

    @Override // com.google.protobuf.Internal.EnumLite
    public final int getNumber() {
        if (this != UNRECOGNIZED) {
            return this.value;
        }
        throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
    }
}
