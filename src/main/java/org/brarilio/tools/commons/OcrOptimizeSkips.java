package org.brarilio.tools.commons;

import java.util.Map;
import java.util.TreeMap;

/** The pages OcrPdfOptimize left as they were, and those whose background it left, by page number. */
public class OcrOptimizeSkips {

	public enum Reason {
		NO_SCAN("noscan"), NOT_SMALLER("notsmaller"), COLOR("color");

		public final String id;

		Reason(String id) {
			this.id = id;
		}
	}

	private final Map<Integer, Reason> pages = new TreeMap<>();
	private final Map<Integer, Reason> backgroundPages = new TreeMap<>();

	public Map<Integer, Reason> getPages() {
		return pages;
	}

	public Map<Integer, Reason> getBackgroundPages() {
		return backgroundPages;
	}
}
