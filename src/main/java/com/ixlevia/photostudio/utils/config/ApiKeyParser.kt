package com.ixlevia.photostudio.utils.config

import com.ixlevia.photostudio.algorithm.NDKBridge

/**
 * Utility class for parsing encoded API keys.
 *
 * The key format is: "{number}.{encoded_data}"
 */
object ApiKeyParser {
    /**
     * Parses an encoded key and returns the decoded API key.
     *
     * @param key The encoded key in format: "{number}.{encoded_api_key}"
     * @return The decoded API key string, or null if the key is invalid
     */
    @JvmStatic
    fun parseApiKey(key: String?): String? {
        if (key.isNullOrEmpty()) {
            return null
        }

        // Find the separator between the numeric prefix and the encoded data
        val dotIndex = key.indexOf('.')
        // Rejects both a missing dot and an empty prefix. Example: "123.abc" gives prefix 123 and
        // data "abc".
        if (dotIndex <= 0) {
            return null // Invalid format
        }

        val uptimeStr = key.substring(0, dotIndex)
        // A non-numeric prefix or one that overflows Long returns null.
        val uptime = uptimeStr.toLongOrNull() ?: return null

        // Everything after the first dot is kept, including further dots or nothing at all.
        val encryptedKey = key.substring(dotIndex + 1)

        return NDKBridge().decodeApiKey(encryptedKey, uptime)
    }
}
