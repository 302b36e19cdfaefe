/*
 * Holds a list of integer operations, a rotation angle and an auto-rotate flag as
 * Java-serializable state.
 */
package com.ixlevia.photostudio.data.cookies;

import java.io.Serializable;
import java.util.Vector;

public class RotateCookie implements Serializable {
    private Vector<Integer> operations;
    private int rotateAngle;
    private boolean isAutoRotate;
}
