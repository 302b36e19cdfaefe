/*
 * Declares an empty final class with no members or behaviour.
 */
package com.ixlevia.posters.push;

public final class PushHelper {
}
