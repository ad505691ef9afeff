/*
 * Creates OCR-style PDFs with TestPdfs.ocrPdf and runs the three text-layer fixes on them:
 * OcrRtlFix and OcrCjkFix rewrite files in place, and OcrGlyphWidthsFix writes a new file. Results
 * are checked through PDFTextStripper, either as text or as the x position of each glyph, via the
 * two helpers.
 */
package org.brarilio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class OcrTextLayerFixesTest {

	@TempDir
	Path dir;

	private static String text(File pdf, int page) throws IOException {
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			PDFTextStripper stripper = new PDFTextStripper();
			stripper.setStartPage(page);
			stripper.setEndPage(page);
			// Trimmed, so the line break the stripper adds does not enter the comparisons.
			return stripper.getText(doc).trim();
		}
	}

	/** The x where each letter of the page starts. */
	private static List<Float> letterStarts(File pdf, int page) throws IOException {
		List<Float> xs = new ArrayList<>();
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			// The override ignores the text and records only the adjusted x of each glyph in the
			// order written.
			PDFTextStripper stripper = new PDFTextStripper() {
				@Override
				protected void writeString(String text, List<TextPosition> positions) {
					positions.forEach(p -> xs.add(p.getXDirAdj()));
				}
			};
			stripper.setStartPage(page);
			stripper.setEndPage(page);
			stripper.getText(doc);
		}
		return xs;
	}

	@Test
	public void rtlWordsSetRightOnce() throws Exception {
		File hebrew = TestPdfs.ocrPdf(dir.toFile(), "he.pdf", "שלום עולם");
		File latin = TestPdfs.ocrPdf(dir.toFile(), "en.pdf", "hello world");
		byte[] latinBytes = Files.readAllBytes(latin.toPath());
		// Before the fix the Hebrew words come out reversed; sets are compared, so word order does
		// not matter.
		assertEquals(Set.of("םולש", "םלוע"), Set.of(text(hebrew, 1).split(" ")));

		OcrRtlFix.main(new String[] { hebrew.getPath(), latin.getPath() });
		assertEquals(Set.of("שלום", "עולם"), Set.of(text(hebrew, 1).split(" ")));
		// The Latin file is passed too but must stay byte for byte the same.
		assertArrayEquals(latinBytes, Files.readAllBytes(latin.toPath()));

		byte[] fixed = Files.readAllBytes(hebrew.toPath());
		// Running again on the fixed file must change nothing, so a word is never reversed twice.
		OcrRtlFix.main(new String[] { hebrew.getPath() });
		assertArrayEquals(fixed, Files.readAllBytes(hebrew.toPath()));
	}

	@Test
	public void cjkSpacesRemoved() throws Exception {
		File pdf = TestPdfs.ocrPdf(dir.toFile(), "zh.pdf", "你 好 世 界 ok go");
		assertEquals("你 好 世 界 ok go", text(pdf, 1));
		OcrCjkFix.main(new String[] { pdf.getPath() });
		// Spaces between CJK characters go, while the spaces next to the Latin words stay.
		assertEquals("你好世界 ok go", text(pdf, 1));

		File pdf2 = TestPdfs.ocrPdf(dir.toFile(), "zh2.pdf", "日 本");
		File txt = dir.resolve("zh.txt").toFile();
		Files.writeString(txt.toPath(), "日 本 語 and 中 文\n");
		// A plain text file given alongside is fixed in place by the same rule.
		OcrCjkFix.main(new String[] { pdf2.getPath(), txt.getPath() });
		assertEquals("日本", text(pdf2, 1));
		assertEquals("日本語 and 中文\n", Files.readString(txt.toPath()));
	}

	@Test
	public void glyphWidthsOnListedPagesAndLookAlikes() throws Exception {
		File in = TestPdfs.ocrPdf(dir.toFile(), "in.pdf", "Wiki word", "Wiki", "Wiki", "дoм hello");
		File out = dir.resolve("out.pdf").toFile();
		// The third argument lists pages 1-2 and 4, and the fourth gives the languages.
		OcrGlyphWidthsFix.main(new String[] { in.getPath(), out.getPath(), "1-2,4", "rus+eng" });

		// page 3 was not listed: ten points a letter as before
		assertEquals(List.of(50f, 60f, 70f, 80f), letterStarts(out, 3));
		// page 1: a wide W, narrow i's, and the word ends where it did
		List<Float> xs = letterStarts(out, 1);
		assertEquals(50f, xs.get(0), 0.01);
		// W must take more than twice the room of an i, where all letters were equally spaced
		// before.
		assertTrue(xs.get(1) - xs.get(0) > 2 * (xs.get(2) - xs.get(1)));
		assertEquals(100f, xs.get(5), 0.01);
		// Under "rus" the Latin o inside a Cyrillic word becomes the Cyrillic letter.
		assertEquals("дом hello", text(out, 4));
	}
}
