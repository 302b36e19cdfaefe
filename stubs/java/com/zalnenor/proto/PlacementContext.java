// Stand-in for a protobuf enum of the ad-verification SDK whose messages are in com/zalnenor/proto;
// its generated source is not in the tree and no registry serves it. Only the unset value is known.
package com.zalnenor.proto;

import com.google.protobuf.Internal;

public enum PlacementContext implements Internal.EnumLite {
    UNSPECIFIED(0),
    UNRECOGNIZED(-1);

    private final int value;

    PlacementContext(int value) {
        this.value = value;
    }

    @Override
    public int getNumber() {
        if (this == UNRECOGNIZED) {
            throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
        }
        return value;
    }

    public static PlacementContext forNumber(int value) {
        return value == 0 ? UNSPECIFIED : null;
    }
}
