/*
 * Null-safe equality test: two nulls are equal, but one null never matches a non-null value.
 */
package com.evsalix.maydayimenes;

final class ObjectUtils {

	private ObjectUtils() {
	}

	static boolean equal(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}
}
