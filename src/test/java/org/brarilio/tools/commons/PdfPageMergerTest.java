/*
 * Builds a three-page input where page 2 is rotated 90 and page 3 is landscape at 842 × 595. It
 * merges page ranges and single pages with added rotations into one file, then checks text order,
 * rotation, and how resizing to A5 treats landscape pages.
 */
package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.brarilio.TestPdfs;
import org.brarilio.tools.commons.logger.StreamLogger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfPageMergerTest {

	@Test
	void rangesRotationAndSize(@TempDir File dir) throws IOException {
		File in = new File(dir, "in.pdf");
		try (PDDocument doc = TestPdfs.textDoc(3)) {
			doc.getPage(1).setRotation(90);
			doc.getPage(2).setMediaBox(new PDRectangle(842, 595));
			doc.save(in);
		}
		PdfPageMerger merger = new PdfPageMerger();
		// pages outside the file are left out; a backward range gives none
		merger.addPageRange(in, "0-1, 3-2, 3-9");
		// A PageItem's rotation adds to the page's own 90: 90 + 180 gives 270 and 90 − 90 gives 0,
		// the two values asserted below.
		merger.add(new PdfPageMerger.PageItem(in, 2, 180));
		merger.add(new PdfPageMerger.PageItem(in, 2, -90));
		File out = new File(dir, "out.pdf");
		merger.merge(out);
		merger.close();
		try (PDDocument doc = Loader.loadPDF(out)) {
			// Whitespace is removed so the text compares as one token per page in merge order.
			assertEquals("Page1Page3Page2Page2 270 0", new PDFTextStripper().getText(doc).replaceAll("\\s", "")
					+ " " + doc.getPage(2).getRotation() + " " + doc.getPage(3).getRotation());
			// landscape pages stay landscape, also when shown turned
			MergePageSize.parse("A5", new StreamLogger()).apply(doc, new StreamLogger());
			// A5 is about 419.5 × 595.3 pt. Output page 2, the 842 × 595 source, gets the
			// landscape width 595. Output page 3 has a portrait box but is rotated 270, so it
			// keeps the portrait width 419 and still shows landscape.
			assertEquals("595 419", (int) doc.getPage(1).getMediaBox().getWidth() + " "
					+ (int) doc.getPage(2).getMediaBox().getWidth());
		}
	}
}
