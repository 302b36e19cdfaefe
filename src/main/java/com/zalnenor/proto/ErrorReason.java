/*
 * Protobuf-lite enum of error causes, each tied to a wire number from 0 to 14; forNumber looks a
 * number up through a switch in numeric order, getNumber returns it, and UNRECOGNIZED carries -1,
 * which no lookup returns.
 */
package com.zalnenor.proto;

import com.google.protobuf.Internal;

public enum ErrorReason implements Internal.EnumLite {
    ErrorReasonUnknown(0),
    ErrorReasonAndroidSpecific(1),
    /**
     * Constants are not declared in numeric order, so ordinal() differs from the wire number: this
     * one is 10 but third in declaration order.
     */
    ErrorReasonBackendSpecific(10),
    ErrorReasonConsent(13),
    ErrorReasonDeviceUnsupported(2),
    ErrorReasonIntegrationUnsupported(14),
    ErrorReasonInvalidArgument(9),
    ErrorReasonIosSpecific(3),
    ErrorReasonMediaPlaybackFailed(4),
    ErrorReasonNetwork(8),
    ErrorReasonNoConnectivity(5),
    ErrorReasonNoFill(6),
    ErrorReasonVastParsingFailed(7),
    ErrorReasonRequiredVerificationFailed(11),
    ErrorReasonVerificationFailed(12),
    UNRECOGNIZED(-1);
    
    /**
     * Wire number for this constant; only getNumber guards the UNRECOGNIZED case.
     */
    public final int value;

    ErrorReason(int i) {
        this.value = i;
    }

    public static ErrorReason forNumber(int i) {
        switch (i) {
            case 0:
                return ErrorReasonUnknown;
            case 1:
                return ErrorReasonAndroidSpecific;
            case 2:
                return ErrorReasonDeviceUnsupported;
            case 3:
                return ErrorReasonIosSpecific;
            case 4:
                return ErrorReasonMediaPlaybackFailed;
            case 5:
                return ErrorReasonNoConnectivity;
            case 6:
                return ErrorReasonNoFill;
            case 7:
                return ErrorReasonVastParsingFailed;
            case 8:
                return ErrorReasonNetwork;
            case 9:
                return ErrorReasonInvalidArgument;
            case 10:
                return ErrorReasonBackendSpecific;
            case 11:
                return ErrorReasonRequiredVerificationFailed;
            case 12:
                return ErrorReasonVerificationFailed;
            case 13:
                return ErrorReasonConsent;
            case 14:
                return ErrorReasonIntegrationUnsupported;
            // Numbers outside 0 to 14, such as 15 or -1, give null, not UNRECOGNIZED.
            default:
                return null;
        }
    }

    @Override // com.google.protobuf.Internal.EnumLite
    public final int getNumber() {
        // UNRECOGNIZED has no wire number to send, so asking for one throws.
        if (this != UNRECOGNIZED) {
            return this.value;
        }
        throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
    }
}
