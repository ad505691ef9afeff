/*
 * Turns a page-size string into a PDRectangle: a known paper name after trimming and upper-casing,
 * else a width X height pair in millimetres converted to points, else the given default.
 */
package org.brarilio.tools.commons.misc;

import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class SizeHelper {

	/**
	 * 1 mm is 72/25.4, about 2.835 points.
	 */
	private static final float POINTS_PER_MM = 72 / 25.4f;

	/** A paper name (A0-A6, Letter, Legal) or "WxH" in millimetres; anything else gives def. */
	public static PDRectangle pageSizeToRect(String size, PDRectangle def) {
		if (size == null) {
			return def;
		}
		String s = size.trim().toUpperCase();
		switch (s) {
			case "A0": return PDRectangle.A0;
			case "A1": return PDRectangle.A1;
			case "A2": return PDRectangle.A2;
			case "A3": return PDRectangle.A3;
			case "A4": return PDRectangle.A4;
			case "A5": return PDRectangle.A5;
			case "A6": return PDRectangle.A6;
			case "LETTER": return PDRectangle.LETTER;
			case "LEGAL": return PDRectangle.LEGAL;
		}
		// Upper-casing turned the separator into X, so 210x297 splits into 210 and 297, giving
		// about 595.3 by 841.9 points.
		String[] wh = s.split("X");
		try {
			if (wh.length == 2) {
				float w = Float.parseFloat(wh[0].trim());
				float h = Float.parseFloat(wh[1].trim());
				// Zero, negative or unparsable parts fall back to def.
				if (w > 0 && h > 0) {
					return new PDRectangle(w * POINTS_PER_MM, h * POINTS_PER_MM);
				}
			}
		} catch (NumberFormatException e) {
			// not a size
		}
		return def;
	}
}
