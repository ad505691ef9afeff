package org.brarilio;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/** Makes the test inputs. */
public class TestPdfs {

	public static final File DEJAVU_SANS = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");

	/** A document of A4 pages, each showing "Page n". */
	public static PDDocument textDoc(int pages) throws IOException {
		PDDocument doc = new PDDocument();
		PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
		for (int i = 1; i <= pages; i++) {
			PDPage page = new PDPage(PDRectangle.A4);
			doc.addPage(page);
			try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
				cs.beginText();
				cs.setFont(font, 24);
				cs.newLineAtOffset(72, 700);
				cs.showText("Page " + i);
				cs.endText();
			}
		}
		return doc;
	}

	public static File textPdf(File dir, String name, int pages) throws IOException {
		File file = new File(dir, name);
		try (PDDocument doc = textDoc(pages)) {
			doc.save(file);
		}
		return file;
	}
}
