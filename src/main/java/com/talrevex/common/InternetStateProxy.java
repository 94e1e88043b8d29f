/*
 * Calls into native code to initialise as soon as an instance is built.
 */
package com.talrevex.common;

import android.app.Activity;

public class InternetStateProxy {
	public InternetStateProxy(Activity act) {
		JNIInit();
	}

	private native void JNIInit();
}
