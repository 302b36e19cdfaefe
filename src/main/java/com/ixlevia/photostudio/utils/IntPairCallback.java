/*
 * Callback interface that receives two int values in one call.
 */
package com.ixlevia.photostudio.utils;

public interface IntPairCallback {
    void onIntPair(int a, int b);
}
