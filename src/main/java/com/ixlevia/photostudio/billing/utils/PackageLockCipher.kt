/*
 * Encrypts and decrypts short strings with Triple DES in CBC mode and carries the cipher text as
 * Base64 without line breaks. Both the key and the IV are built only from the package name, so
 * decrypt(p, encrypt(p, v)) gives back v for the same p. Each public method catches any exception,
 * logs it and returns an empty string instead of throwing. decrypt also reports a LockedIssues_V2
 * event through StudioLib.
 */
package com.ixlevia.photostudio.billing.utils

import android.util.Base64
import app.context.StudioLib
import com.ixlevia.photostudio.utils.exceptions.PackageLockedStateDecodeException
import logging.Logger
import java.util.Arrays
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESedeKeySpec
import javax.crypto.spec.IvParameterSpec

internal object PackageLockCipher {
    @JvmStatic
    fun encrypt(packageName: String, value: String): String {
        return try {
            val sqnc = expandKey(packageName)
            // expandKey yields at least 32 characters, hence at least 32 bytes, so the 24-byte
            // minimum DESedeKeySpec reads is always met.
            val sky = DESedeKeySpec(sqnc.toByteArray())
            val skf = SecretKeyFactory.getInstance("DESede")
            val sk = skf.generateSecret(sky)
            val cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, sk, IvParameterSpec(deriveIv(packageName)))
            encode(cipher.doFinal(value.toByteArray()))!!
        } catch (e: Exception) {
            Logger.errorLogger.logError(e)
            ""
        }
    }

    @JvmStatic
    fun decrypt(packageName: String, encodedValue: String): String {
        return try {
            val sqnc = expandKey(packageName)
            val sky = DESedeKeySpec(sqnc.toByteArray())
            val skf = SecretKeyFactory.getInstance("DESede")
            val sk = skf.generateSecret(sky)
            val cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, sk, IvParameterSpec(deriveIv(packageName)))
            val decoded = decode(encodedValue)
            String(cipher.doFinal(decoded))
        } catch (e: Exception) {
            StudioLib.logEventPairs("LockedIssues_V2", arrayOf("state", "failed", "reason", "decode exception"))
            Logger.errorLogger.logError(PackageLockedStateDecodeException("$packageName / $encodedValue", e))
            return ""
        }
    }

    // The cipher text is stored as Base64 text
    private fun encode(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun decode(value: String) = Base64.decode(value, Base64.NO_WRAP)

    // The first 8 bytes of the key, zero-padded when the key is shorter
    private fun deriveIv(packageName: String): ByteArray {
        var iv = packageName.toByteArray()
        while (iv.size < 8)
            iv = Arrays.copyOf(iv, 8)
        return Arrays.copyOfRange(iv, 0, 8)
    }

    // Appends the byte values of the reversed key until the key is at least 32 characters long
    private fun expandKey(packageName: String): String {
        val sb = StringBuffer(packageName)
        while (sb.length < 32)
            // For "ab" the reversed bytes are 98 and 97, so each pass appends "9897": "ab" becomes
            // "ab9897", then "ab98979897", and so on, stopping at 34 characters, past 32.
            packageName.reversed().toString().toByteArray().forEach { sb.append(it) }
        return sb.toString()
    }
}
