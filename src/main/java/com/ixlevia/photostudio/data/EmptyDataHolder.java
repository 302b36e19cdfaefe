/*
 * Declares an empty final class with no members or behaviour.
 */
package com.ixlevia.photostudio.data;

public final class EmptyDataHolder {
}
