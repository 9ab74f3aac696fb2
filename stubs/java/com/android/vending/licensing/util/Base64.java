/*
 * Stand-in for the License Verification Library's Base64 utility: decoding of the standard
 * alphabet, white space ignored, handed on to java.util.Base64.
 */
package com.android.vending.licensing.util;

public class Base64 {

	public static byte[] decode(String s) throws Base64DecoderException {
		try {
			return java.util.Base64.getDecoder().decode(s.replaceAll("\\s", ""));
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
