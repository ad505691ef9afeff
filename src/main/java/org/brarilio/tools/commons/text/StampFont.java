package org.brarilio.tools.commons.text;

import java.io.IOException;

import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;

/**
 * A font to stamp text with: a PDFont already made for a document, or a font file's face that is
 * embedded as a subset into each document it is used in. A face must stay open until the
 * document is saved.
 */
public class StampFont {

	private final TrueTypeFont face;
	private CmapLookup cmap;
	private PDFont font;
	private PDDocument doc;

	private StampFont(TrueTypeFont face, PDFont font) {
		this.face = face;
		this.font = font;
	}

	public static StampFont of(PDFont font) {
		return new StampFont(null, font);
	}

	static StampFont of(TrueTypeFont face) {
		return new StampFont(face, null);
	}

	/** The font to use in doc. */
	public PDFont font(PDDocument doc) throws IOException {
		if (face != null && this.doc != doc) {
			font = PDType0Font.load(doc, face, true);
			this.doc = doc;
		}
		return font;
	}

	/** Whether the font has a glyph for the code point. */
	public boolean has(int cp) {
		try {
			if (face == null) {
				font.encode(new String(Character.toChars(cp)));
				return true;
			}
			if (cmap == null) {
				cmap = face.getUnicodeCmapLookup();
			}
			return cmap.getGlyphId(cp) > 0;
		} catch (IOException | IllegalArgumentException e) {
			return false;
		}
	}
}
