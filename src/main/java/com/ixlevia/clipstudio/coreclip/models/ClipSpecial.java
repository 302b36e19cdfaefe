package com.ixlevia.clipstudio.coreclip.models;

/**
 * A special role of a clip item in the timeline; NONE for an ordinary clip.
 */
public enum ClipSpecial {
    NONE
}
