/*
 * Writes the same Turkish sample as UTF-8, as UTF-16LE with a byte order mark, and as Windows-1254
 * bytes, then converts each with TextToPdf and checks that the extracted text matches. The
 * single-byte file is converted with the ANSI charset for code page "1254".
 */
package org.brarilio.tools.commons.text;

import static java.nio.charset.StandardCharsets.UTF_16LE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextToPdfTest {

	@Test
	void charsetDetection(@TempDir File dir) throws Exception {
		String s = "Işık ğüşö İ";
		assertEquals(s, textOf(dir, s.getBytes(UTF_8), null));
		// U+FEFF encoded as UTF-16LE puts the bytes FF FE first, the mark that identifies the
		// encoding.
		assertEquals(s, textOf(dir, ("\uFEFF" + s).getBytes(UTF_16LE), null));
		assertEquals(s, textOf(dir, s.getBytes("windows-1254"), "1254"));
		// An unrecognized code page string falls back to windows-1252.
		assertEquals("windows-1252", TextToPdf.charsetForCodePage("x").name());
	}

	private static String textOf(File dir, byte[] bytes, String codePage) throws Exception {
		// The PDF is named by byte length so each run writes a new file: 18 bytes in UTF-8, 24 in
		// UTF-16LE with the mark, 11 in Windows-1254. The text file is reused and overwritten.
		File txt = new File(dir, "t.txt"), pdf = new File(dir, bytes.length + ".pdf");
		Files.write(txt.toPath(), bytes);
		TextToPdf conv = new TextToPdf();
		conv.setAnsiCharset(TextToPdf.charsetForCodePage(codePage));
		conv.convert(txt, pdf);
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			// trim removes the line break the stripper adds after the page's text.
			return new PDFTextStripper().getText(doc).trim();
		}
	}
}
