/*
 * Lays out plain text as A4 PDF pages. convert reads a file and decode picks its charset;
 * convertText then cleans each line against the font's cmap, wraps it into rows with fit, writes
 * the rows page by page and saves with the title set.
 */
package org.brarilio.tools.commons.text;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.FontMapping;
import org.apache.pdfbox.pdmodel.font.FontMappers;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;

/** Plain text as A4 pages, lines wrapped, in a Unicode font. */
public class TextToPdf {

	/**
	 * All values are PDF points: SIZE is the font size, LEADING the distance between baselines,
	 * and MARGIN is kept on every side.
	 */
	private static final float SIZE = 10, LEADING = 12, MARGIN = 56;

	private Charset ansiCharset = Charset.forName("windows-1252");
	private String title;

	public void setAnsiCharset(Charset ansiCharset) {
		this.ansiCharset = ansiCharset;
	}

	/** "1254" gives windows-1254; a code page Java does not know, or null, gives windows-1252. */
	public static Charset charsetForCodePage(String codePage) {
		try {
			return Charset.forName("windows-" + codePage);
		} catch (IllegalArgumentException e) {
			return Charset.forName("windows-1252");
		}
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void convert(File txt, File pdf) throws IOException {
		convertText(decode(Files.readAllBytes(txt.toPath())), pdf);
	}

	/** A byte order mark or valid UTF-8 decides, else the ANSI charset. */
	private String decode(byte[] b) {
		// ISO-8859-1 maps each byte to one char, so the first up to three bytes can be compared
		// with the byte order marks as strings.
		String head = new String(b, 0, Math.min(b.length, 3), StandardCharsets.ISO_8859_1);
		if (head.equals("\u00ef\u00bb\u00bf")) {
			return new String(b, 3, b.length - 3, StandardCharsets.UTF_8);
		}
		if (head.startsWith("\u00fe\u00ff") || head.startsWith("\u00ff\u00fe")) {
			return new String(b, StandardCharsets.UTF_16); // reads the mark
		}
		try {
			// A strict decoder throws on malformed bytes where new String would substitute them,
			// so text that is not valid UTF-8 falls through to the ANSI charset.
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString();
		} catch (CharacterCodingException e) {
			return new String(b, ansiCharset);
		}
	}

	/** The lines wrapped at the page width; Udf2Pdf uses it too. */
	public void convertText(String text, File pdf) throws IOException {
		try (PDDocument doc = new PDDocument()) {
			TrueTypeFont ttf = unicodeFont();
			PDFont font = PDType0Font.load(doc, ttf, true);
			CmapLookup cmap = ttf.getUnicodeCmapLookup();
			float width = PDRectangle.A4.getWidth() - 2 * MARGIN;
			// For A4, which is 841.89 pt high: (841.89 − 112) / 12 = 60.8, so 60 rows fit on a
			// page.
			int perPage = (int) ((PDRectangle.A4.getHeight() - 2 * MARGIN) / LEADING);
			List<String> rows = new ArrayList<>();
			for (String line : text.split("\r\n|\r|\n")) {
				line = clean(line, cmap);
				// The do-while keeps an empty line as one empty row, so blank lines survive.
				do {
					int end = fit(font, line, width);
					// Breaks after the last space at or before the cut. For example, "aaa bbb" cut
					// at 5 becomes "aaa " and "bbb". A line with no space after index 0 is cut
					// mid-word.
					int space = line.lastIndexOf(' ', end);
					if (end < line.length() && space > 0) {
						end = space + 1;
					}
					rows.add(line.substring(0, end));
					line = line.substring(end);
				} while (!line.isEmpty());
			}
			// The i == 0 test makes at least one page even when there are no rows.
			for (int i = 0; i == 0 || i < rows.size(); i += perPage) {
				PDPage page = new PDPage(PDRectangle.A4);
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					cs.beginText();
					cs.setFont(font, SIZE);
					cs.setLeading(LEADING);
					// The first baseline sits one font size below the top margin.
					cs.newLineAtOffset(MARGIN, PDRectangle.A4.getHeight() - MARGIN - SIZE);
					for (String row : rows.subList(i, Math.min(i + perPage, rows.size()))) {
						cs.showText(row);
						cs.newLine();
					}
					cs.endText();
				}
			}
			doc.getDocumentInformation().setTitle(title);
			doc.save(pdf);
		}
	}

	/** Tabs as spaces, control characters dropped, characters the font lacks as '?'. */
	private static String clean(String line, CmapLookup cmap) {
		StringBuilder sb = new StringBuilder();
		line.replace("\t", "    ").codePoints().forEach(c -> {
			if (!Character.isISOControl(c)) {
				// Characters with no glyph become '?', so showText is only given characters the
				// font maps.
				sb.appendCodePoint(cmap.getGlyphId(c) > 0 ? c : '?');
			}
		});
		return sb.toString();
	}

	/** How many chars of the line fit the width; at least one. */
	private static int fit(PDFont font, String line, float width) throws IOException {
		float w = 0;
		int i = 0;
		while (i < line.length()) {
			int n = Character.charCount(line.codePointAt(i));
			// getStringWidth is in thousandths of an em, so dividing by 1000 and multiplying by
			// SIZE gives points.
			w += font.getStringWidth(line.substring(i, i + n)) / 1000 * SIZE;
			// The i > 0 test always keeps the first character, so a code point wider than the line
			// still advances the wrapping loop.
			if (w > width && i > 0) {
				break;
			}
			i += n;
		}
		return i;
	}

	/** DejaVu Sans from the system, else the Liberation Sans inside PDFBox. */
	private static TrueTypeFont unicodeFont() throws IOException {
		FontMapping<TrueTypeFont> m = FontMappers.instance().getTrueTypeFont("DejaVuSans", null);
		// isFallback means the mapper substituted another font for DejaVuSans; in that case the
		// Liberation Sans bundled with PDFBox is parsed instead.
		if (!m.isFallback()) {
			return m.getFont();
		}
		try (InputStream in = PDFont.class.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf")) {
			return new TTFParser().parse(new RandomAccessReadBuffer(in));
		}
	}
}
