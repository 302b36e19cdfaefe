/*
 * Parsed pack metadata. It counts as valid once parseDescriptor has filled fileNames from at least
 * one file tag.
 */
package com.ixlevia.photostudio.utils.packs;

public class PackDescriptor implements PackValidity {
    // номер пака
    public int id;

    public int size;
    public String[] fileNames;
    public int[] fileSizes;

    public int[] fileIds;

    public boolean simple;

    @Override
    public boolean isValid() {
        return fileNames != null;
    }
}
