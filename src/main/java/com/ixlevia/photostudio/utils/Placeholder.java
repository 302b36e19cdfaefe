/*
 * An empty final class with no members.
 */
package com.ixlevia.photostudio.utils;

public final class Placeholder {
}
