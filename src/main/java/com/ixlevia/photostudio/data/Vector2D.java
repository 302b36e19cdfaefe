/*
 * Holds a mutable 2D point or vector with public coordinates and reports its Euclidean length.
 */
package com.ixlevia.photostudio.data;

public class Vector2D {

    public float posX;
    public float posY;

    public Vector2D(final float px, final float py) {
        posX = px;
        posY = py;
    }

    public double length() {
        // The squares are summed in float before the double square root; (3, 4) gives 5.0.
        return Math.sqrt(posX * posX + posY * posY);
    }

    @Override
    public String toString() {
        return "x = " + String.valueOf(posX)
                + "   y = " + String.valueOf(posY);
    }

}
