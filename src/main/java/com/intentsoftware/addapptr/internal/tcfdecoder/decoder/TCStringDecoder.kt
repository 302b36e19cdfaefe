/*
 * Reads the last-updated timestamp from a consent string and returns it as a Date, or null if
 * parsing fails. It Base64-decodes the first dot-separated segment and pulls a 36-bit big-endian
 * field starting at a fixed bit offset. The two private helpers cut partial bytes at the start and
 * end of that field.
 */
package com.intentsoftware.addapptr.internal.tcfdecoder.decoder

import android.util.Base64
import android.util.Log

import com.intentsoftware.addapptr.internal.module.Logger

import java.util.Date

internal object TCStringDecoder {
    private const val LAST_UPDATED_OFFSET = 42

    fun getLastUpdated(consentString: String): Date? {
        try {
            // Only the part before the first '.' is decoded; a string with no dot is decoded
            // whole.
            val encodedBytes = consentString.split('.')[0]
            val decodedBytes = Base64.decode(encodedBytes, Base64.URL_SAFE)
            // The 36-bit field is multiplied by 100 before being used as epoch milliseconds for
            // Date.
            val millis = readBits36(decodedBytes, LAST_UPDATED_OFFSET) * 100
            return Date(millis)
        } catch (e: Exception) {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.log(
                    Log.ERROR,
                    Logger.formatMessage("TCStringDecoder", "Exception encountered when parsing consent string for update timestamp"),
                    e
                )
            }
        }
        return null
    }

    /**
     * Unsigned Long
     * Reads 36 bits & returns them in a Long. Assumes there are enough bits to read from.
     */
    private fun readBits36(buffer: ByteArray, offset: Int): Long {
        // For the default offset 42, shift is 2 and bytesOffset is 5, so the read starts 2 bits
        // into byte 5.
        val shift = offset % 8
        val bytesOffset = offset ushr 3

        val leftover = 8 - shift

        // big endian read
        return if (leftover < 4) {
            var value = (unsafeReadLsb(buffer[bytesOffset], shift, leftover).toLong() and 0xFFL) shl 28
            value = value or ((buffer[bytesOffset + 1].toLong() and 0xFFL) shl shift + 20)
            value = value or ((buffer[bytesOffset + 2].toLong() and 0xFFL) shl shift + 12)
            value = value or ((buffer[bytesOffset + 3].toLong() and 0xFFL) shl shift + 4)
            value = value or ((buffer[bytesOffset + 4].toLong() and 0xFFL) shl shift - 4)
            value or (unsafeReadMsb(buffer[bytesOffset + 5], 0, shift - 4).toLong() and 0xFFL)
        } else {
            var value = (unsafeReadLsb(buffer[bytesOffset], shift, leftover).toLong() and 0xFFL) shl 28
            value = value or ((buffer[bytesOffset + 1].toLong() and 0xFFL) shl shift + 20)
            value = value or ((buffer[bytesOffset + 2].toLong() and 0xFFL) shl shift + 12)
            value = value or ((buffer[bytesOffset + 3].toLong() and 0xFFL) shl shift + 4)
            value or (unsafeReadMsb(buffer[bytesOffset + 4], 0, shift + 4).toLong() and 0xFFL)
        }
    }

    // Keeps the lowest [number] bits of [from], shifted left by [start]; [from] is returned unchanged when [number] is 0
    private fun unsafeReadLsb(from: Byte, start: Int, number: Int): Byte {
        if (number == 0) return from
        return (from.toInt() and ((1 shl number) - 1) shl start).toByte()
    }

    // Reads [number] bits of [from], beginning [start] bits after the most significant bit
    private fun unsafeReadMsb(from: Byte, start: Int, number: Int): Byte {
        if (number == 0) return 0
        return ((from.toInt() ushr (8 - number - start)) and ((1 shl number) - 1)).toByte()
    }
}
