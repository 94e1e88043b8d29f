// Stand-in for an obfuscated library listener interface (com.a.b.e) that NoOpListener implements.
// Compile-only: nothing calls it.
package com.a.b;

public interface e {
	void a(d x);

	void b(d x);
}
