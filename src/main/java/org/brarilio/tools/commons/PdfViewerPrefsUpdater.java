/*
 * Reads each setting through the abstract getParam, with an exception turned into null so a
 * failing key is skipped. Page layout and page mode go straight onto the catalog. The flags and
 * the name-valued entries are written into the catalog's existing viewer-preferences dictionary,
 * or into a new one. Each entry is stored under its key with the first letter upper-cased.
 */
package org.brarilio.tools.commons;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PageLayout;
import org.apache.pdfbox.pdmodel.PageMode;
import org.apache.pdfbox.pdmodel.interactive.viewerpreferences.PDViewerPreferences;

/**
 * Sets the page layout, page mode and viewer preferences from getParam's values for plain key
 * names ("pageLayout": "TwoColumnLeft", "hideToolbar": "true", "direction": "R2L", …). A key whose
 * getParam fails leaves its setting as it is.
 */
public abstract class PdfViewerPrefsUpdater {

	/**
	 * Boolean entries: each value goes through Boolean.parseBoolean, so any text but "true" (in
	 * any case) stores false.
	 */
	private static final String[] FLAGS = { "hideToolbar", "hideMenubar", "hideWindowUI", "fitWindow",
			"centerWindow", "displayDocTitle" };
	/**
	 * Name-valued entries, stored as PDF names exactly as the parameter gives them.
	 */
	private static final String[] NAMES = { "nonFullScreenPageMode", "direction", "viewArea", "viewClip",
			"printArea", "printClip", "duplex", "printScaling" };

	public abstract String getParam(String key);

	public void update(PDDocument doc) {
		PDDocumentCatalog catalog = doc.getDocumentCatalog();
		String v;
		if ((v = param("pageLayout")) != null)
			catalog.setPageLayout(PageLayout.fromString(v));
		if ((v = param("pageMode")) != null)
			catalog.setPageMode(PageMode.fromString(v));

		PDViewerPreferences prefs = catalog.getViewerPreferences();
		// Existing preferences are edited in place through their own dictionary.
		COSDictionary dict = prefs != null ? prefs.getCOSObject() : new COSDictionary();
		for (String key : FLAGS)
			if ((v = param(key)) != null)
				dict.setBoolean(pdfName(key), Boolean.parseBoolean(v));
		for (String key : NAMES)
			if ((v = param(key)) != null)
				dict.setName(pdfName(key), v);
		// A new dictionary is attached only if at least one key was set, so a catalog without
		// preferences gains no empty entry.
		if (dict.size() > 0)
			catalog.setViewerPreferences(new PDViewerPreferences(dict));
	}

	/**
	 * Only RuntimeExceptions are caught; a null from getParam likewise means "leave this setting
	 * as it is".
	 */
	private String param(String key) {
		try {
			return getParam(key);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Upper-cases only the first character, e.g. "hideToolbar" becomes /HideToolbar and
	 * "nonFullScreenPageMode" becomes /NonFullScreenPageMode.
	 */
	private static COSName pdfName(String key) {
		return COSName.getPDFName(Character.toUpperCase(key.charAt(0)) + key.substring(1));
	}
}
