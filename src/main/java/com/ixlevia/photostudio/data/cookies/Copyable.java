/*
 * Lets a value produce a copy of itself through copy().
 */
package com.ixlevia.photostudio.data.cookies;

public interface Copyable {
    Copyable copy();
}
