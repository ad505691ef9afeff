package org.brarilio.tools.commons.text;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDSimpleFont;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/**
 * Legacy Turkish 8-bit fonts put ğ ş ı Ğ Ş İ where Windows-1252 has ð þ ý Ð Þ Ý, so their text
 * reads with those letters. analyze finds such fonts in a document; remap puts the Turkish letters
 * back for text in them.
 */
public class LegacyTurkishEncoding {

	private static final String WRONG = "ðþýÐÞÝ", RIGHT = "ğşıĞŞİ";
	/** Letters of Icelandic and Faroese, the languages that use ð þ ý as they are. */
	private static final String NORDIC = "áéíóúæøÁÉÍÓÚÆØ";
	/** Names such as "ArialTUR" or "Times New Roman Tur,Bold". */
	private static final Pattern TURKISH_NAME = Pattern.compile("(TUR|Tur)([-,_+ ]|$)");

	private static Set<COSDictionary> turkishFonts = Collections.newSetFromMap(new WeakHashMap<>());

	/** Decides for each 8-bit font of the document whether it is a legacy Turkish one: by its name, or by
	 * text in it that has the wrong letters and none of the Nordic languages' accented ones. */
	public static void analyze(PDDocument doc) throws IOException {
		Map<PDFont, int[]> counts = new HashMap<>();
		new PDFTextStripper() {
			@Override
			protected void processTextPosition(TextPosition text) {
				int[] c = counts.computeIfAbsent(text.getFont(), f -> new int[2]);
				for (char ch : text.getUnicode().toCharArray()) {
					c[0] += WRONG.indexOf(ch) >= 0 ? 1 : 0;
					c[1] += NORDIC.indexOf(ch) >= 0 ? 1 : 0;
				}
			}
		}.getText(doc);
		Set<COSDictionary> found = Collections.newSetFromMap(new WeakHashMap<>());
		counts.forEach((font, c) -> {
			String name = font.getName();
			if (font instanceof PDSimpleFont
					&& (name != null && TURKISH_NAME.matcher(name).find() || c[0] > 0 && c[1] == 0)) {
				found.add(font.getCOSObject());
			}
		});
		turkishFonts = found;
	}

	/** The text position with the Turkish letters when its font is a legacy Turkish one, else itself. */
	public static TextPosition remap(TextPosition t) {
		if (!turkishFonts.contains(t.getFont().getCOSObject())) {
			return t;
		}
		String u = t.getUnicode();
		for (int i = 0; i < WRONG.length(); i++) {
			u = u.replace(WRONG.charAt(i), RIGHT.charAt(i));
		}
		return u.equals(t.getUnicode()) ? t
				: new TextPosition(t.getRotation(), t.getPageWidth(), t.getPageHeight(), t.getTextMatrix(), t.getEndX(),
						t.getEndY(), t.getHeight(), t.getIndividualWidths()[0], t.getWidthOfSpace(), u,
						t.getCharacterCodes(), t.getFont(), t.getFontSize(), (int) t.getFontSizeInPt());
	}
}
