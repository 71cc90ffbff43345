package com.gallarel.web.engine.util;

public class CommonUtil {

	/**
	 * True for null and for a string of length zero; a string of spaces is not empty.
	 */
	public static boolean isNullOrEmpty(String value) {
		// The null test must come first, since it guards the length call.
		return value == null || value.length() == 0;
	}
}
