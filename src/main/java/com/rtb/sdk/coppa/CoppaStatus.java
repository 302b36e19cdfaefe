/*
 * Pairs each of the two COPPA states with a fixed integer code: 0 when not subject, 1 when
 * subject.
 */
package com.rtb.sdk.coppa;

import java.io.Serializable;

/**
 * This is Coppa status class.
 */
public enum CoppaStatus implements Serializable {
    NOTSUBJECT_TO_COPPA(0),
    SUBJECT_TO_COPPA(1);

    /**
     * Public and final, so callers read the code directly and it cannot change after construction.
     */
    public final int value;

    CoppaStatus(int value) {
        this.value = value;
    }
}
