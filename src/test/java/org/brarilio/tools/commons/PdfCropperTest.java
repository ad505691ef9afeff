/*
 * Checks cropping from the media box rather than the existing crop box. A page with a 300 × 300
 * crop box at (100, 100), given a 25.4 mm margin, ends with a crop box starting at 72 pt and
 * reaching the top of A4, which shows the old crop box was not the base.
 */
package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.brarilio.TestPdfs;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfCropperTest {

	@Test
	void cropFromMediaBox(@TempDir File dir) throws Exception {
		File in = new File(dir, "in.pdf"), out = new File(dir, "out.pdf");
		try (PDDocument doc = TestPdfs.textDoc(1)) {
			doc.getPage(0).setCropBox(new PDRectangle(100, 100, 300, 300));
			doc.save(in);
		}
		PdfCropper c = new PdfCropper();
		c.setPageBox("mediaBox");
		// 25.4 mm is one inch, 72 pt; the assertion shows the first of the four values acting as
		// the left margin, and the other three are 0.
		c.setDefaultMargins(PdfCropper.makeMarginsForMillimeter(25.4, 0, 0, 0));
		c.cropPages(in, out);
		try (PDDocument doc = Loader.loadPDF(out)) {
			PDRectangle box = doc.getPage(0).getCropBox();
			assertEquals(72, box.getLowerLeftX(), 0.01);
			assertEquals(PDRectangle.A4.getUpperRightY(), box.getUpperRightY(), 0.01);
		}
	}
}
