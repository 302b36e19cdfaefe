/*
 * Wraps DesCipher so that every key is prefixed with the id from UidHelper, which ties stored
 * ciphertext to that id; any exception, such as from malformed hex input, yields an empty string
 * instead of propagating.
 */
package com.ixlevia.photostudio.billing.utils;

import android.content.Context;

import com.ixlevia.photostudio.utils.UidHelper;

public class CipherStrings {
	public static String encryptWithContext(Context context, String text, String key) {
		try {
			return DesCipher.encrypt(UidHelper.getOrCreateUid(context) + key, text);
		} catch (Exception ignored) {
			return "";
		}
	}
	
	public static String decryptWithContext(Context context, String text, String key) {
		try {
		return DesCipher.decrypt(UidHelper.getOrCreateUid(context) + key, text);
		} catch (Exception ignored) {
			return "";
		}
	}
}
