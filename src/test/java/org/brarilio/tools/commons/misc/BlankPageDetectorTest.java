/*
 * Checks blank-page tolerance on three pages: a text page, an empty page, and a page holding one
 * filled 8 × 8 pt square. With maxInk("low"), only the empty page (index 1) counts as blank.
 * "normal", "high" and the unrecognized "other" also accept the page with the square (index 2).
 */
package org.brarilio.tools.commons.misc;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.brarilio.TestPdfs;
import org.junit.jupiter.api.Test;

class BlankPageDetectorTest {

	@Test
	void tolerance() throws Exception {
		try (PDDocument doc = TestPdfs.textDoc(1)) {
			doc.addPage(new PDPage());
			PDPage speck = new PDPage();
			doc.addPage(speck);
			try (PDPageContentStream cs = new PDPageContentStream(doc, speck)) {
				cs.addRect(300, 300, 8, 8);
				cs.fill();
			}
			assertEquals(List.of(1), BlankPageDetector.find(doc, BlankPageDetector.maxInk("low")));
			assertEquals(List.of(1, 2), BlankPageDetector.find(doc, BlankPageDetector.maxInk("normal")));
			// An unrecognized level name gives the same result as "normal" here.
			assertEquals(List.of(1, 2), BlankPageDetector.find(doc, BlankPageDetector.maxInk("other")));
			assertEquals(List.of(1, 2), BlankPageDetector.find(doc, BlankPageDetector.maxInk("high")));
		}
	}
}
