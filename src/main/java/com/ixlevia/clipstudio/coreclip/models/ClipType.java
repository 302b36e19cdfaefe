package com.ixlevia.clipstudio.coreclip.models;

/**
 * The kind of media a clip item holds.
 */
public enum ClipType {
    VIDEO
}
