/*
 * Descriptor for pip packs, filled from the pip tag's attributes; buildType stays 0 when absent.
 */
package com.ixlevia.photostudio.utils.packs;

public class PipPackDescriptor extends PackDescriptor {
    public int buildType = 0;
    
    public boolean frontImageMoveAllowed;
    public boolean onlySquareFormat;
}
