/*
 * Wraps an InputStream and, when a cipher is set, runs each byte that is read or skipped through a
 * KeyStreamCipher, keeping the key position in step with the stream. position counts the bytes
 * that have passed through the cipher, so mark and reset can restore both the source and the key
 * position. With a null cipher, data passes through unchanged.
 */
package com.ixlevia.photostudio.utils.packs;

import com.ixlevia.photostudio.algorithm.NDKBridge;

import java.io.IOException;
import java.io.InputStream;

public class DecryptingInputStream extends InputStream {
    private InputStream source;
    private KeyStreamCipher cipher;
    private long position;
    private long markPosition;

    public DecryptingInputStream(InputStream source, KeyStreamCipher cypher) {
        this.source = source;
        this.cipher = cypher;

        if (cypher != null) {
            // Starts at the first key byte. This matches PackEncryptionTask, which encodes each
            // file with a new cipher.
            cypher.reset();
        }
    }

    public DecryptingInputStream(InputStream source, int keyId) {
        this.source = source;
        NDKBridge bridge = new NDKBridge();
        this.cipher = new KeyStreamCipher(bridge.getKey(keyId).getBytes());
    }

    public int available() throws IOException {
        return source.available();
    }

    public void close() throws IOException {
        source.close();
    }

    public void mark(int readlimit) {
        source.mark(readlimit);
        markPosition = position;
    }

    public boolean markSupported() {
        return source.markSupported();
    }

    public int read() throws IOException {
        int res = source.read();

        // End of stream (-1) is returned as is, without moving the key position.
        if (cipher != null && res != -1) {
            byte b = cipher.encodeByte((byte) res);
            position++;
            // Masking keeps the result in 0..255, so a decoded 0xFF byte is not mistaken for -1.
            res = b & 0xff;
        }

        return res;
    }

    public int read(byte[] buffer) throws IOException {
        int res = source.read(buffer);

        // Only the bytes actually read are decoded; a result of 0 or -1 leaves the cipher
        // untouched.
        if (cipher != null && res > 0) {
            cipher.encodeBuffer(buffer, 0, res);
            position += res;
        }

        return res;
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        int res = source.read(buffer, offset, length);

        if (cipher != null && res > 0) {
            cipher.encodeBuffer(buffer, offset, res);
            position += res;
        }

        return res;
    }

    public synchronized void reset() throws IOException {
        source.reset();
        if (cipher != null) {
            cipher.reset();
            // Rewinds the key to where it stood at mark. For example, a mark at position 20 with a
            // 16-byte key leaves the key at index 4.
            cipher.skip(markPosition);
            position = markPosition;
        }
    }

    public long skip(long byteCount) throws IOException {
        long skipped = source.skip(byteCount);

        // The cipher advances by the count the source really skipped, which may be less than was
        // asked.
        if (cipher != null && skipped > 0) {
            cipher.skip(skipped);
            position += skipped;
        }

        return skipped;
    }

    /**
     * Decodes a whole array in place, starting from the first byte of the key for keyId.
     */
    public static void decryptBuffer(byte[] buffer, int keyId) {
        NDKBridge bridge = new NDKBridge();
        KeyStreamCipher cipher = new KeyStreamCipher(bridge.getKey(keyId).getBytes());
        cipher.encodeBuffer(buffer, 0, buffer.length);
    }
}
