package com.ixlevia.clipstudio.engine.compound;

/**
 * Use mode rather than name(). ADD maps to "addition".
 */
public enum BlendFilter$BlendMode {
    SCREEN("screen"), ADD("addition"), DARKEN("darken"), LIGHTEN("lighten"), MULTIPLY("multiply"), OVERLAY("overlay");

    public String mode;

    BlendFilter$BlendMode(String mode) {
        this.mode = mode;
    }
}
