// Stand-in for the Facebook SDK's CallbackManager: hands each activity result to the handler registered
// for its request code. A screen's answer: an "error" extra -> onError; any result but OK -> onCancel;
// OK -> onSuccess with what the handler reads from it (none -> onError).
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;

public class CallbackManager {
	private static final String EXTRA_ERROR = "error";

	private HashMap<Integer, ResultHandler<?>> mHandlers = new HashMap<Integer, ResultHandler<?>>();

	public static abstract class ResultHandler<RESULT> {
		private FacebookCallback<RESULT> mCallback;

		public ResultHandler(FacebookCallback<RESULT> callback) {
			mCallback = callback;
		}

		/** The success result read from the screen's OK answer, or null when it carries none. */
		protected abstract RESULT onOk(Intent data);

		void onActivityResult(int resultCode, Intent data) {
			String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
			if (error != null) {
				mCallback.onError(new FacebookException(error));
			} else if (resultCode != Activity.RESULT_OK) {
				mCallback.onCancel();
			} else {
				RESULT result = onOk(data);
				if (result != null)
					mCallback.onSuccess(result);
				else
					mCallback.onError(new FacebookException("The screen answered without a result."));
			}
		}
	}

	public void registerCallback(int requestCode, ResultHandler<?> handler) {
		mHandlers.put(requestCode, handler);
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		ResultHandler<?> handler = mHandlers.get(requestCode);
		if (handler == null)
			return false;
		handler.onActivityResult(resultCode, data);
		return true;
	}

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}
}
