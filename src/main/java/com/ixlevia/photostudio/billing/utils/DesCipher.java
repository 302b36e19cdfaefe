/*
 * Encrypts and decrypts strings with the JCE "DES" transformation, using the provider's default
 * mode and padding. Both directions build the key the same way: the key string is padded with '0'
 * characters to 8, and its UTF-8 bytes go to DESKeySpec, which reads only the first 8 bytes.
 * Ciphertext travels as uppercase hex, written by bytesToHex and read back by hexToBytes.
 */
package com.ixlevia.photostudio.billing.utils;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesCipher {
	
	private final static String DES = "DES";
	
	public static String encrypt(String key, String text) throws Exception {
		String hexKey = key;
		// pad the key to the 8 bytes a DES key needs
		if (hexKey.length() < 8) {
			// The bound uses the unchanged key length, so a 5-character key gets 3 zeros, "abcde"
			// becoming "abcde000"; keys of 8 or more characters pass unchanged.
			for (int i = 0; i < 8 - key.length(); i++) {
				hexKey += "0";
			}
		}
		
		final byte[] secretKey = hexKey.getBytes("UTF8");
       
        DESKeySpec keySpec = new DESKeySpec(secretKey);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(DES);
        SecretKey myDesKey = keyFactory.generateSecret(keySpec);

  
        Cipher cipher = Cipher.getInstance(DES);
        cipher.init(Cipher.ENCRYPT_MODE, myDesKey);
        
        final byte[] plainText = text.getBytes("UTF8");
        
        byte[] buffer = cipher.doFinal(plainText);
        
        return bytesToHex(buffer);
	}
	
	public static String decrypt(String key, String text) throws Exception {
		String hexKey = key;
		// pad the key to the 8 bytes a DES key needs
		if (hexKey.length() < 8) {
			for (int i = 0; i < 8 - key.length(); i++) {
				hexKey += "0";
			}
		}
		
		final byte[] secretKey = hexKey.getBytes("UTF8");
		
		DESKeySpec keySpec = new DESKeySpec(secretKey);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(DES);
        SecretKey myDesKey = keyFactory.generateSecret(keySpec);
        
        byte[] plainText = hexToBytes(text);
        Cipher desCipher = Cipher.getInstance(DES);
        desCipher.init(Cipher.DECRYPT_MODE, myDesKey);
        byte[] buffer = desCipher.doFinal(plainText);
        
        return new String(buffer,"UTF8");
	}
	
    /**
     * Reads two hex digits per byte and drops an odd trailing character, so "A1F" gives the single
     * byte 0xA1; a non-hex pair throws NumberFormatException.
     */
    private static  byte[] hexToBytes(String hex) {
        int length = hex.length() / 2;
        byte[] array = new byte[length];

        for(int i = 0; i < length; ++i) {
            int pos = i * 2;
            // Values 128 to 255 wrap through byteValue, so "FF" becomes -1, the signed byte that
            // encrypt produced.
            array[i] = ((Integer)(Integer.valueOf(hex.substring(pos, pos + 2), 16))).byteValue();
        }

        return array;
    }
    
    private static void appendHexByte(StringBuffer buffer, byte b) {
        // The shift sign-extends negative bytes, so the mask with 15 is needed: for b = -1, (b >>
        // 4) is -1, and & 15 gives 15, printed as 'F'.
        buffer.append("0123456789ABCDEF".charAt((b >> 4) & 15));
        buffer.append("0123456789ABCDEF".charAt(b & 15));
    }
    
    private static String bytesToHex(byte[] array) {
        if(array == null) {
            return "";
        }

        StringBuffer buffer = new StringBuffer(2 * array.length);

        for(int i = 0; i < array.length; ++i) {
            appendHexByte(buffer, array[i]);
        }

        return buffer.toString();
    }

}
