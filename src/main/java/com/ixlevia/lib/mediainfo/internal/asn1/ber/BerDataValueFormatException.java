/*
 * Checked exception whose only constructor passes a message string to Exception; it adds no fields
 * or behaviour.
 */
package com.ixlevia.lib.mediainfo.internal.asn1.ber;

public class BerDataValueFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public BerDataValueFormatException (String msg)
	   {
	      super (msg);
	   }
}
