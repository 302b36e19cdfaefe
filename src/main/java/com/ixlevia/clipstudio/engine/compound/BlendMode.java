/*
 * Pairs each blend constant with the lowercase mode string held in its public field.
 */
package com.ixlevia.clipstudio.engine.compound;

public enum BlendMode {
    SCREEN("screen"), ADD("addition"), DARKEN("darken"), LIGHTEN("lighten"), MULTIPLY("multiply"), OVERLAY("overlay");

    public String mode;

    BlendMode(String mode) {
        this.mode = mode;
    }
}
