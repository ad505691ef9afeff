/*
 * Extracts text from a four-page document with ranges where one end is 0. A 0 leaves that end
 * open: (3, 0) gives pages 3–4 and (0, 2) gives pages 1–2, joined by "|". The listener records
 * each page number, counting from 1, across both calls.
 */
package org.brarilio.tools.commons.pdf2txt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.brarilio.TestPdfs;
import org.junit.jupiter.api.Test;

class Pdf2TxtTest {

	@Test
	void pageRangeEndsLeftOpen() throws Exception {
		try (PDDocument doc = TestPdfs.textDoc(4)) {
			List<Integer> seen = new ArrayList<>();
			Pdf2Txt conv = new Pdf2Txt();
			conv.setPageSeparator("|");
			conv.setPageListener(seen::add);
			conv.setPageRange(3, 0);
			assertEquals("Page 3|Page 4", conv.extractText(doc));
			conv.setPageRange(0, 2);
			assertEquals("Page 1|Page 2", conv.extractText(doc));
			// The listener is not reset between calls, so the two extractions add up to 3, 4, 1,
			// 2.
			assertEquals(List.of(3, 4, 1, 2), seen);
		}
	}
}
