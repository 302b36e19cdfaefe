/*
 * Wraps the Typeface.Builder constructor that takes a file descriptor in one static factory
 * method.
 */
package com.ixlevia.photostudio.data;

import android.graphics.Typeface;

import java.io.FileDescriptor;

public final class TypefaceBuilderFactory {

    public static Typeface.Builder newTypefaceBuilder(FileDescriptor fd) {
        return new Typeface.Builder(fd);
    }

}
