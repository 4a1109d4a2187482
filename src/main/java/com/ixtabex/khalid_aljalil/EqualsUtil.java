/*
 * Two nulls count as equal; a null and a non-null never do.
 */
package com.ixtabex.khalid_aljalil;

/** Null-safe equality of two values. */
final class EqualsUtil {

    private EqualsUtil() {
    }

    static boolean areEqual(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
