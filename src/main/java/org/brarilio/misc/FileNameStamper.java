/*
 * Writes onto each page of a PDF the name of the source file the page came from. Callers give a
 * list of names, and stamp gets an array mapping each page index to an index in that list.
 * Position and font size come from command options. Fonts are built once, on the first newStamper
 * call, and shared by later stampers; close releases them, so call it only after all stamping is
 * done.
 */
package org.brarilio.misc;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.brarilio.tools.commons.FontManager;
import org.brarilio.tools.commons.FontManager.FontFamilyInfo;
import org.brarilio.tools.commons.FontManager.FontType;
import org.brarilio.tools.commons.PdfPageTextStamper;
import org.brarilio.tools.commons.text.FontFallback;
import org.brarilio.tools.commons.text.StampFont;

public class FileNameStamper implements Closeable {

	static public boolean isEnabled(JsonObjectEx cmd) {
		// File names are stamped only when "addFileNames" is true; it defaults to false.
		return cmd.getBool("addFileNames", false);
	}


	private final PDDocument doc;
	private final JsonObjectEx cmd;
	private final List<String> names;
	private FontFallback fonts;

	public FileNameStamper(PDDocument doc, JsonObjectEx cmd, List<String> names) {
		this.doc = doc;
		this.cmd = cmd;
		this.names = names;
	}

	public String getText(int fileNum) {
		// A negative or out-of-range index gives "", and names are trimmed, so a blank name also
		// gives "" and that page is not stamped.
		return fileNum >= 0 && fileNum < names.size() ? names.get(fileNum).trim() : "";
	}

	public PdfPageTextStamper newStamper() throws IOException {
		// The font fallback chain is built once per instance and reused by every later stamper.
		if (fonts == null) {

			List<File> dirs = new ArrayList<>();
			for (String d: cmd.getMultiple("fontFilesDir", "fontFilesDirs", e -> e.getAsString())) {
				dirs.add(new File(d));
			}

			FontManager fontManager = new FontManager();
			for (File d : dirs) {
				fontManager.addFontFilesDir(d);
			}
			FontFamilyInfo fontInfo = fontManager.getSupportedFontFamilyInfo(FontType.SANS, "abc", true);

			// Uses a plain standard font when no sans family is found.
			PDFont font = fontInfo != null ? fontInfo.loadFont(doc, false, false) : FontManager.getDefaultStdFont(false, false);

			fonts = new FontFallback(StampFont.of(font));

			// System font directories come first in the fallback search, then the configured
			// directories.
			List<File> fallbackDirs = new ArrayList<>(FontFallback.systemFontDirs());
			fallbackDirs.addAll(dirs);
			fonts.addSystemFonts(fallbackDirs);

			String lang = cmd.getString("lang", "");
			if (!lang.isEmpty()) {
				// The language tag, e.g. "de", is passed to the fallback chain.
				fonts.setLanguage(Locale.forLanguageTag(lang));
			}
		}

		PdfPageTextStamper stamper = new PdfPageTextStamper();
		stamper.setFontFallback(fonts);
		stamper.setAlpha(1);
		stamper.setColor("#000000");
		stamper.setAngle(0);
		return stamper;
	}

	public void stamp(int[] pageFiles) throws IOException {
		// One entry is needed per page, holding the index of that page's file name.
		if (pageFiles.length != doc.getNumberOfPages()) {
			throw new IllegalStateException("File name stamp: " + pageFiles.length + " pages expected, " + doc.getNumberOfPages() + " found");
		}

		String position = cmd.getString("fileNamePosition", "top-center");
		if (!position.matches("(top|bottom)-(left|center|right)")) {
			// Invalid positions such as "middle-left" revert to top-center.
			position = "top-center";
		}

		// Clamps the size to 4..72, e.g. 100 becomes 72 and 2 becomes 4; a missing value gives 10.
		double fontSize = Math.max(4, Math.min(72, cmd.getDouble("fileNameFontSize", 10)));

		PdfPageTextStamper stamper = newStamper();
		stamper.setPos(position);
		stamper.setFontSize(fontSize);
		stamper.setSpaceX(5);
		stamper.setSpaceY(5);

		for (int i = 0; i < pageFiles.length; i++) {
			String text = getText(pageFiles[i]);
			if (!text.isEmpty()) {
				stamper.setText(text);
				stamper.processPage(doc, doc.getPage(i));
			}
		}
	}

	@Override
	public void close() {
		if (fonts != null) {
			fonts.close();
		}
	}
}
