package org.brarilio.tools.commons.misc;

import java.awt.Color;

/** A string value that may be null, read with defaults. */
public class StrVar {

	private final String value;

	public StrVar(String value) {
		this.value = value;
	}

	public String get(String def) {
		return value != null ? value : def;
	}

	public int toInt(int def) {
		return value != null ? Integer.parseInt(value.trim()) : def;
	}

	/** "#RRGGBB" */
	public Color toColor(Color def) {
		return value != null ? Color.decode(value.trim()) : def;
	}
}
