package com.facebook.android;

import java.util.Arrays;

/**
 * Stand-in for the old Facebook Android SDK's Util (not served): only the members this app calls.
 */
public final class Util {

	/** a[start] through a[start + n] inclusive, cut at the array's end; empty past the end or for n < 0. */
	public static long[] getSub(long[] a, int start, int n) {
		if (n < 0 || start >= a.length) {
			return new long[0];
		}
		return Arrays.copyOfRange(a, start, (int) Math.min(a.length, (long) start + n + 1));
	}
}
