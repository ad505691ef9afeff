/*
 * Stamps "H" twice on an A4 page rotated 90, once at position 2 and once at "bottom-right", then
 * renders the page and finds the bounding box of dark pixels. The box must span the displayed 842
 * × 595 page, not its unrotated coordinates, so placement follows the page as shown.
 */
package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.brarilio.tools.commons.text.FontFallback;
import org.brarilio.tools.commons.text.StampFont;
import org.junit.jupiter.api.Test;

class PdfPageTextStamperTest {

	@Test
	void positionsOnPageAsShown() throws Exception {
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage(PDRectangle.A4);
			page.setRotation(90);
			doc.addPage(page);
			PdfPageTextStamper s = new PdfPageTextStamper();
			s.setFontFallback(new FontFallback(StampFont.of(FontManager.getDefaultStdFont(false, false))));
			s.setFontSize(20);
			s.setText("H");
			s.setSpaceX(10);
			s.setSpaceY(10);
			s.setPos(2);
			s.processPage(doc, page);
			s.setPos("bottom-right");
			s.processPage(doc, page);
			// Shown 842 x 595 pt at 1 px a pt; 10 mm = 28.3 pt, H's side bearing 1.6, descent 4.1
			BufferedImage img = new PDFRenderer(doc).renderImage(0);
			// Holds min x, min y, then exclusive max x and max y; 999 starts above both image
			// sides so the first dark pixel sets the minima.
			int[] box = { 999, 999, 0, 0 };
			for (int y = 0; y < img.getHeight(); y++) {
				for (int x = 0; x < img.getWidth(); x++) {
					// A blue channel below 128 counts as ink, since the white background reads
					// 255.
					if ((img.getRGB(x, y) & 0xff) < 128) {
						box = new int[] { Math.min(box[0], x), Math.min(box[1], y), Math.max(box[2], x + 1), Math.max(box[3], y + 1) };
					}
				}
			}
			// Traced: left ≈ 28.3 + 1.6 = 30, top ≈ 28.3, right 842 − 30 = 812, bottom 595 − 28.3
			// − 4.1 ≈ 563. The minimum x and y can only come from position 2, so that stamp sits
			// top-left; the 1 px tolerance absorbs rounding.
			int[] want = { 30, 28, 812, 563 };
			for (int i = 0; i < 4; i++) {
				assertEquals(want[i], box[i], 1);
			}
		}
	}
}
