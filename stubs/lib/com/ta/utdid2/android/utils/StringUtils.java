/*
 * Stand-in for UTDID's StringUtils (not served by any registry): the one check the app calls.
 */
package com.ta.utdid2.android.utils;

public class StringUtils {
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
