/*
 * Zips a minimal EPUB whose spine lists three chapters but which lacks b.html. It converts the
 * EPUB with HTML rendering replaced by a one-page stub. The missing chapter must be reported by
 * its spine position 2 of 3, and the two chapters present give one page each.
 */
package org.brarilio.tools.commons.epub2pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.brarilio.TestPdfs;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Epub2PdfTest {

	@Test
	void missingChapterListed(@TempDir File dir) throws Exception {
		File epub = new File(dir, "b.epub");
		// container.xml points to x/p.opf, so the manifest hrefs resolve inside x/; a.html and
		// c.html exist there, but b.html does not.
		TestPdfs.zip(epub, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"x/p.opf\"/></rootfiles></container>",
				"x/p.opf", "<package><manifest><item id=\"a\" href=\"a.html\"/><item id=\"b\" href=\"b.html\"/>"
					+ "<item id=\"c\" href=\"c.html\"/></manifest><spine><itemref idref=\"a\"/><itemref idref=\"b\"/>"
					+ "<itemref idref=\"c\"/></spine></package>",
				"x/a.html", "<p>a</p>", "x/c.html", "<p>c</p>");
		Epub2Pdf conv = new Epub2Pdf() {
			// The stub turns each rendered HTML file into a one-page PDF, so the output page count
			// equals the number of chapters rendered.
			protected void htmlToPdf(File html, File pdf) throws Exception {
				try (PDDocument doc = TestPdfs.textDoc(1)) {
					doc.save(pdf);
				}
			}
		};
		conv.setBatchRendering(true);
		conv.setTempDir(dir);
		File pdf = new File(dir, "b.pdf");
		conv.convert(epub, pdf);
		// Chapter numbers count from 1 in spine order, so b is 2.
		assertEquals(List.of(2), conv.getMissingChapters());
		assertEquals(3, conv.getChapterCount());
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			assertEquals(2, doc.getNumberOfPages());
		}
	}
}
