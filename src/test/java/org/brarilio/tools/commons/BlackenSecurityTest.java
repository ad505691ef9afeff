/*
 * Blackens page 0 of a one-page text document at several image qualities and compares the encoded
 * length of the resulting Im1 image stream, showing that a quality of 95 is read as the percentage
 * 0.95.
 */
package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.brarilio.TestPdfs;
import org.junit.jupiter.api.Test;

class BlackenSecurityTest {

	@Test
	void qualityAboveOneIsPercentage() throws Exception {
		// The inequality with 0.3 shows that quality does change the output, so the equality of 95
		// and 0.95 is not trivially true.
		assertEquals(imageLength(0.95f), imageLength(95));
		assertNotEquals(imageLength(0.3f), imageLength(95));
	}

	private static long imageLength(float quality) throws Exception {
		try (PDDocument doc = TestPdfs.textDoc(1)) {
			BlackenSecurity blacken = new BlackenSecurity(doc);
			blacken.setImageQuality(quality);
			blacken.apply(Set.of(0));
			PDPage page = doc.getPage(0);
			PDImageXObject image = (PDImageXObject) page.getResources().getXObject(COSName.getPDFName("Im1"));
			// getLength gives the stream's encoded length, which depends on the compression
			// quality.
			return image.getCOSObject().getLength();
		}
	}
}
