/*
 * Static helpers for parsing number lists and escaping markup text; neither keeps any state.
 */
package org.brarilio.tools.commons.misc;

import java.util.ArrayList;
import java.util.List;

public class StringHelper {

	/** "1-3, 5" gives 1, 2, 3, 5. */
	public static int[] parseIntList(String str) {
		List<Integer> list = new ArrayList<>();
		for (String part : str.split(",")) {
			part = part.trim();
			if (part.isEmpty()) {
				continue;
			}
			// The dash is searched from index 1, so a leading minus is read as a sign. "-3" is the
			// single value -3, and "-3-5" splits at index 2 into -3 through 5.
			int dash = part.indexOf('-', 1);
			if (dash < 0) {
				list.add(Integer.parseInt(part));
			} else {
				int from = Integer.parseInt(part.substring(0, dash).trim());
				int to = Integer.parseInt(part.substring(dash + 1).trim());
				for (int i = from; i <= to; i++) {
					list.add(i);
				}
			}
		}
		return list.stream().mapToInt(Integer::intValue).toArray();
	}

	/** Text for XML or HTML, in content and in quoted attributes. */
	public static String escapeXml(String s) {
		// The & is replaced first so that the ampersands of the entities added afterwards are not
		// escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
