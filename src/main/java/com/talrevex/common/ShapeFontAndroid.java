/*
 * An empty class: building one does nothing and it keeps no state.
 */
package com.talrevex.common;

public class ShapeFontAndroid {
	public ShapeFontAndroid() {
	}
}
