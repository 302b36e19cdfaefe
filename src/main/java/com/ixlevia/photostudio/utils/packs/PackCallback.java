/*
 * Callback that receives a single int value.
 */
package com.ixlevia.photostudio.utils.packs;

public interface PackCallback {
  void onValue(int value);
}
