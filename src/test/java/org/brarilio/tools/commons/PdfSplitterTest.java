/*
 * Checks two split modes on small generated PDFs. Split points at or past the ends of a 5-page
 * file add no empty parts. A size limit smaller than any single page still yields one part per
 * page, each flagged as over the limit.
 */
package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;

import org.brarilio.TestPdfs;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfSplitterTest {

	@TempDir
	File dir;

	@Test
	void splitPointsAtEnds() throws Exception {
		PdfSplitter s = new PdfSplitter(TestPdfs.textPdf(dir, "a.pdf", 5));
		s.setMode("splitPoints");
		// 0 and 5 lie at the ends and 9 lies past them, so only 3 splits the file, giving two
		// parts; the second is named with a three-digit number before the input's base name.
		s.setSplitPoints("0, 3, 5, 9");
		List<PdfSplitter.OutFileInfo> parts = s.split();
		assertEquals(2, parts.size());
		assertEquals("002-a", parts.get(1).name);
	}

	@Test
	void partOverMaxSize() throws Exception {
		PdfSplitter s = new PdfSplitter(TestPdfs.textPdf(dir, "a.pdf", 3));
		s.setMode("maxSize");
		// The limit is below what one page of this file needs, so no part can meet it.
		s.setMaxSize(100);
		List<PdfSplitter.OutFileInfo> parts = s.split();
		assertEquals(3, parts.size());
		assertTrue(parts.stream().allMatch(p -> p.overMaxSize));
	}
}
