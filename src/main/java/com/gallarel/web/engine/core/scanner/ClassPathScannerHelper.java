package com.gallarel.web.engine.core.scanner;

public class ClassPathScannerHelper {

	/**
	 * Keeps the last n segments of a scanned path, joined by '/'; a '\' counts as '/'. For example
	 * ".../classes/ex/person/person.dasconf" with 3 gives "ex/person/person.dasconf".
	 */
	public static String toClassPathNameByLastIndex(String path, int n) {
		String[] segments = path.replace('\\', '/').split("/");
		StringBuilder name = new StringBuilder();
		// Starts at 0 when n exceeds the segment count, so a short path is kept whole.
		for (int i = Math.max(0, segments.length - n); i < segments.length; i++) {
			// Testing the length rather than the index means a leading empty segment adds no
			// slash: "/a/b" with 3 gives "a/b".
			if (name.length() > 0)
				name.append('/');
			name.append(segments[i]);
		}
		return name.toString();
	}
}
