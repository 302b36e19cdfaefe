package com.ixlevia.clipstudio.engine;

import android.content.Context;
import android.os.Parcelable;

import java.io.OutputStream;

/**
 * One frame producer per CompoundCommand, returned by getFrameBuilder. Its runner hands it a
 * context and the stream of the frame pipe before running it.
 */
public interface IFrameBuilder extends Parcelable, Runnable {

    default void setContext(Context context) {
    }

    default void setOutputStream(OutputStream os) {
    }
}
