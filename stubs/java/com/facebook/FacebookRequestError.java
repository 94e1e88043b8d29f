// Stand-in for the Facebook SDK's FacebookRequestError: the error message of a failed Graph request.
package com.facebook;

public class FacebookRequestError {
	private String mErrorMessage;

	public FacebookRequestError(String errorMessage) {
		mErrorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public String toString() {
		return "FacebookRequestError: " + mErrorMessage;
	}
}
