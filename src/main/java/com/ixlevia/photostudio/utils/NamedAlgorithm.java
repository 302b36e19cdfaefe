/*
 * Exposes a name and an algorithm string for implementing types.
 */
package com.ixlevia.photostudio.utils;

public interface NamedAlgorithm {
    String getName();
    String getAlgorithm();
}
