/*
 * Picks and loads a font for stamped text from command options. The constructor reads weight,
 * style, family, an explicit font file, a font name and two directory lists. setText gives text
 * the family search can match, so it must run before loading to matter. loadStampFont tries to
 * open a face through a FontFallback from the file or name, else wraps loadFont's PDFont. loadFont
 * tries the explicit file, then the font name, then the family, and ends with a default standard
 * font.
 */
package org.brarilio.misc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.brarilio.tools.commons.FontManager;
import org.brarilio.tools.commons.FontManager.FontFamilyInfo;
import org.brarilio.tools.commons.FontManager.FontInfo;
import org.brarilio.tools.commons.FontManager.FontType;
import org.brarilio.tools.commons.text.FontFallback;
import org.brarilio.tools.commons.text.StampFont;

public class PdfFontLoader {

	private PDDocument doc;
	private String text;
	private String fontWeight;
	private String fontStyle;
	private String fontFamily;
	private String fontFile;
	private String fontName;
	/**
	 * fontFilesDirs go to addFontFilesDir and fontsDirs to addFontsDir; only loadFont uses
	 * fontsDirs.
	 */
	private List<String> fontFilesDirs;
	private List<String> fontsDirs;

	public PdfFontLoader(PDDocument doc, JsonObjectEx cmdObjEx) {
		this.doc = doc;
		this.fontWeight = cmdObjEx.getString("fontWeight", "normal");
		this.fontStyle = cmdObjEx.getString("fontStyle", "normal");
		this.fontFamily = cmdObjEx.getString("fontFamily", "sans");
		this.fontFile = cmdObjEx.getString("fontFile", null);
		this.fontName = cmdObjEx.getString("fontName", null);

		this.fontFilesDirs = new ArrayList<>();
		this.fontFilesDirs.addAll(cmdObjEx.getMultiple(
				"fontFilesDir", "fontFilesDirs", e -> e.getAsString()));

		this.fontsDirs = new ArrayList<>();
		this.fontsDirs.addAll(cmdObjEx.getMultiple(
				"fontsDir", "fontsDirs", e -> e.getAsString()));
	}

	public void setText(String text) {
		this.text = text;
	}

	public StampFont loadStampFont(FontFallback fallback) throws IOException {

		// An empty fontFile counts as unset, but any non-null fontName, even empty, takes the name
		// branch.
		if (fontFile != null && ! fontFile.isEmpty()) {
			StampFont face = fallback.openFace(new File(fontFile), null);
			// When the face cannot be opened this falls through to loadFont, which with fontFile
			// set loads that same file through FontManager.
			if (face != null) {
				return face;
			}

		} else if (fontName != null) {

			// Only fontFilesDirs are searched here, not fontsDirs.
			FontManager fontManager = new FontManager();
			for (String e: fontFilesDirs) {
				fontManager.addFontFilesDir(new File(e));
			}

			FontInfo fontInfo = fontManager.getFontInfo(fontName);

			if (fontInfo != null) {
				StampFont face = fallback.openFace(fontInfo.getFile(), fontInfo.getName());
				if (face != null) {
					return face;
				}
			}
		}

		return StampFont.of(loadFont());
	}

	public PDFont loadFont() throws IOException {
		// Case-insensitive, so "BOLD" is bold, but a numeric weight such as "700" is not.
		boolean isBold = fontWeight.equalsIgnoreCase("bold");
		boolean isItalic = fontStyle.equalsIgnoreCase("italic") || fontStyle.equalsIgnoreCase("oblique");

		FontManager fontManager = new FontManager();
		for (String e: fontsDirs) {
			fontManager.addFontsDir(new File(e));
		}
		for (String e: fontFilesDirs) {
			fontManager.addFontFilesDir(new File(e));
		}

		if (fontFile != null && ! fontFile.isEmpty()) {

			return FontManager.loadFont(doc, new File(fontFile));

		} else if (fontName != null) {

			// The name is tried as an indexed font, then as a standard font name, then a sans
			// family matching the text, then the default standard font.
			FontInfo fontInfo = fontManager.getFontInfo(fontName);

			if (fontInfo != null) {
				return FontManager.loadFont(doc, fontInfo.getFile());
			}

			PDFont stdFont = FontManager.getStdFont(fontName);
			if (stdFont != null) {
				return stdFont;
			}

			FontFamilyInfo fontFamInfo = fontManager.getSupportedFontFamilyInfo(FontType.SANS, text, false);
			if (fontFamInfo != null) {
				return fontFamInfo.loadFont(doc, isBold, isItalic);
			}

			return FontManager.getDefaultStdFont(isBold, isItalic);
		}

		// Looks up the family by name; if none is found, the string is read with FontType.forName,
		// SANS being the fallback argument.
		FontFamilyInfo fontFamInfo = fontManager.getFontFamilyInfo(fontFamily);

		if (fontFamInfo == null) {
			FontType ft = FontType.forName(fontFamily, FontType.SANS);
			// With text, the family must support it; without text, any family of the type is
			// taken, with SANS passed as the second argument.
			if (text != null && ! text.isEmpty()) {
				fontFamInfo = fontManager.getSupportedFontFamilyInfo(ft, text, true);
			} else {
				fontFamInfo = fontManager.getOneFontFamilyInfo(ft, FontType.SANS);
			}
		}

		if (fontFamInfo == null) {
			// Uses the default standard font, keeping bold and italic, when no family is found.
			return FontManager.getDefaultStdFont(isBold, isItalic);
		}

		return fontFamInfo.loadFont(doc, isBold, isItalic);
	}
}
