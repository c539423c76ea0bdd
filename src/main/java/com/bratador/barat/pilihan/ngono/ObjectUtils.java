package com.bratador.barat.pilihan.ngono;

final class ObjectUtils {
	private ObjectUtils() {
	}

	/** Null-safe equality: two nulls are equal. */
	static boolean equal(Object a, Object b) {
		// The a == b test covers two nulls before equals is ever called.
		return a == b || (a != null && a.equals(b));
	}
}
