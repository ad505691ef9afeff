/*
 * Overlays a two-page file on each page of a four-page document, once with repeat on and once with
 * it off. With repeat, the overlay's last page continues over pages 2 and 3; without it, only
 * pages 0 and 1 get an overlay.
 */
package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.brarilio.TestPdfs;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfOverlayerTest {

	@Test
	void repeatLastPage(@TempDir File dir) throws Exception {
		String overlay = TestPdfs.textPdf(dir, "ov.pdf", 2).getPath();
		for (boolean repeat : new boolean[] { true, false }) {
			try (PDDocument doc = TestPdfs.textDoc(4); PdfOverlayer overlayer = new PdfOverlayer()) {
				overlayer.setInputPDF(doc);
				overlayer.setAllPagesOverlayFile(overlay, repeat);
				// An empty map means no per-page overlays, only the all-pages file.
				overlayer.overlay(Map.of());
				assertEquals(repeat ? Set.of(0, 1, 2, 3) : Set.of(0, 1), overlayer.getOverlayedPageIndexes());
			}
		}
	}
}
