/*
 * Returns a list of Integer values for two int arguments.
 */
package com.ixlevia.photostudio.utils;

import java.util.List;

public interface IntPairListProvider {
    List<Integer> getValues(int a, int b);
}
