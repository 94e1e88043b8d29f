// Stand-in for the Google Play billing helper's Base64: standard Base64 on one line, handed on to the platform's.
package com.android.vending.billing;

public class Base64 {
	public static String encode(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
