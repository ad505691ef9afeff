package org.brarilio.misc;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Command line arguments: "-name=value", or "-name" alone for true, are named; anything else is
 * positional (an element without a name).
 */
public class AppArgs {

	public static class Element {

		private final String name;
		private String value;

		Element(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		public String getValue(String def) {
			return value != null ? value : def;
		}

		public int getValueInt(int def) {
			return value != null ? Integer.parseInt(value.trim()) : def;
		}

		public double getValueDouble() {
			return Double.parseDouble(value.trim());
		}

		public boolean getValueBool() {
			return Boolean.parseBoolean(value.trim());
		}

		public Element setDefaultValue(Object def) {
			if (value == null) {
				value = String.valueOf(def);
			}
			return this;
		}
	}

	private final List<Element> elements = new ArrayList<>();

	public AppArgs(String[] args) {
		for (String arg : args) {
			int pos = arg.indexOf('=');
			if (!arg.startsWith("-") || arg.length() == 1) {
				elements.add(new Element(null, arg));
			} else if (pos < 0) {
				elements.add(new Element(arg.substring(1), "true"));
			} else {
				elements.add(new Element(arg.substring(1, pos), arg.substring(pos + 1)));
			}
		}
	}

	/** The last element of that name, or an empty one when there is none. */
	public Element get(String name) {
		for (int i = elements.size() - 1; i >= 0; i--) {
			if (name.equals(elements.get(i).name)) {
				return elements.get(i);
			}
		}
		return new Element(name, null);
	}

	/** All elements of that name in order; null gives the positional arguments. */
	public List<Element> getAll(String name) {
		List<Element> list = new ArrayList<>();
		for (Element e : elements) {
			if (Objects.equals(name, e.name)) {
				list.add(e);
			}
		}
		return list;
	}
}
