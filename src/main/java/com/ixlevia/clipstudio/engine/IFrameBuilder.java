package com.ixlevia.clipstudio.engine;

import android.os.Parcelable;

/**
 * One frame producer per CompoundCommand, returned by getFrameBuilder.
 */
public interface IFrameBuilder extends Parcelable, Runnable {

}
