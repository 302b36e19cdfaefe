/*
 * Checked exception thrown when a CompoundCommand gets bad ids, sources or settings.
 */
package com.ixlevia.clipstudio.engine.compound;

public class CCException extends Exception {

    public CCException(String message) {
        super(message);
    }
}
