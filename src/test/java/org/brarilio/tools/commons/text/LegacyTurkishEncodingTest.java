/*
 * Writes one Helvetica line of Turkish text in legacy form, where þ, ý, ð and Ý appear for ş, ı, ğ
 * and İ, and one Times line of real Icelandic. It then runs analyze over the document and extracts
 * text with each TextPosition passed through remap. Only the Helvetica line may come back changed,
 * so the remapping is decided per font.
 */
package org.brarilio.tools.commons.text;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts.FontName;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.Test;

class LegacyTurkishEncodingTest {

	@Test
	void remapsOnlyTheLegacyTurkishFont() throws Exception {
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage();
			doc.addPage(page);
			try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
				cs.beginText();
				cs.setFont(new PDType1Font(FontName.HELVETICA), 12);
				cs.newLineAtOffset(72, 700);
				cs.showText("Iþýk aðacý ÝSTANBUL");
				// Icelandic, where these letters are meant
				cs.setFont(new PDType1Font(FontName.TIMES_ROMAN), 12);
				cs.newLineAtOffset(0, -20);
				cs.showText("Þórður á Ýsafirði");
				cs.endText();
			}
			// analyze runs over the whole document before the stripper starts calling remap.
			LegacyTurkishEncoding.analyze(doc);
			String text = new PDFTextStripper() {
				@Override
				protected void processTextPosition(TextPosition t) {
					// Every position goes through remap before the stripper handles it; the
					// Icelandic assertion shows that positions in the Times font pass through
					// unchanged.
					super.processTextPosition(LegacyTurkishEncoding.remap(t));
				}
			}.getText(doc);
			// The extracted text is passed as the message, so a failure shows what came out.
			assertTrue(text.contains("Işık ağacı İSTANBUL"), text);
			assertTrue(text.contains("Þórður á Ýsafirði"), text);
		}
	}
}
