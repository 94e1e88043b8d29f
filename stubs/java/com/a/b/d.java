// Stand-in for an obfuscated library view type (com.a.b.d) passed to com.a.b.e's callbacks.
// Compile-only: nothing creates it.
package com.a.b;

public class d {
}
