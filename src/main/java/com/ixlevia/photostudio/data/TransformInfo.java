/*
 * Stores a matrix, a rotation and a mirror flag, and works out once in the constructor whether the
 * rotation swaps width and height.
 */
package com.ixlevia.photostudio.data;

import android.graphics.Matrix;

public class TransformInfo {

    private Matrix matrix;
    private int rotation;
    private boolean mirrored;
    private boolean swapped;

    public int getRotation() {
        return rotation;
    }

    public TransformInfo(Matrix matrix, int rotation, boolean mirrored) {
        this.matrix = matrix;
        this.rotation = rotation;
        this.mirrored = mirrored;
        // Any rotation that is not a multiple of 180 counts as swapped: 90 and 270 give true, 0
        // and 180 give false, and -90 also gives true because -90 % 180 is -90.
        swapped = rotation % 180 != 0;
    }

    public boolean isSwapped() {
        return swapped;
    }

}
