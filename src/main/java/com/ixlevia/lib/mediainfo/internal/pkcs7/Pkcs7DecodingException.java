/*
 * Checked exception with no declared constructor, so it is created only through the implicit
 * no-argument one and carries no message.
 */
package com.ixlevia.lib.mediainfo.internal.pkcs7;

public class Pkcs7DecodingException extends Exception {

	private static final long serialVersionUID = 1L;

}
