/*
 * Runs bytes through native routines using a key and a position in that key. The position advances
 * once per byte and wraps at the key length. The same calls both encode and decode pack files.
 */
package com.ixlevia.photostudio.utils.packs;

import com.ixlevia.photostudio.algorithm.NDKBridge;

public class KeyStreamCipher {
    private byte[] key;
    private int position;
    private NDKBridge bridge = new NDKBridge();

    public KeyStreamCipher(byte[] key) {
        this.key = key;
    }

    public KeyStreamCipher(int keyId) {
        // The bridge field initializer runs before this constructor body, so bridge is ready here.
        this.key = bridge.getKeyOld(keyId).getBytes();
    }

    public void encodeBuffer(byte[] buffer, int offset, int length) {
        position = bridge.encodeBuff(buffer, key, offset, length, position);
    }

    public byte encodeByte(byte b) {
        byte result = bridge.encodeByte(b, key, position);
        if (++position == key.length) {
            position = 0;
        }

        return result;
    }

    public void reset() {
        position = 0;
    }

    public void skip(long byteCount) {
      // Only the remainder moves the position. With a 16-byte key at position 10, skipping 10
      // gives shift 10, and 20 is at least 16, so the position wraps to 4.
      int shift = (int) (byteCount % key.length);

      if (shift + position >= key.length) {
            position = shift - (key.length - position);
        } else {
            position += shift;
        }
    }
}
