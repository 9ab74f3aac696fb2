/*
 * Stand-in for the License Verification Library's exception for text that is not Base64.
 */
package com.android.vending.licensing.util;

public class Base64DecoderException extends Exception {

	public Base64DecoderException(String message) {
		super(message);
	}
}
