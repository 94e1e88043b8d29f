// Stand-in for the Google Play billing helper's IabException: a failed synchronous billing call.
package com.android.vending.billing;

public class IabException extends Exception {
	public IabException(int response, String message) {
		super(new IabResult(response, message).toString());
	}
}
