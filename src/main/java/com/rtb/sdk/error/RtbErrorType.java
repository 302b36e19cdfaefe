package com.rtb.sdk.error;

/**
 * This is Rtb Error type enum.
 */
public enum RtbErrorType {
    /**
     * These constants carry no values, so any code that relies on ordinal() depends on this
     * declaration order.
     */
    INVALID_ENDPOINT,
    INVALID_RESPONSE,
    SERVER_ERROR,
    INVALID_STATUS_CODE,
    UNKNOWN
}
