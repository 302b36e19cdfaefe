/*
 * Offers one static method whose body does nothing when called.
 */
package com.ixlevia.photostudio.data;

public final class NoOpUtils {

    public static void noOp() {
    }

}
