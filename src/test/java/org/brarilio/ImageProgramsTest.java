/*
 * Runs each image tool's main on a generated file and checks the images or PDF it writes. The scan
 * helper draws a synthetic page image, and TestPdfs supplies text PDFs. ImageDeskew measures the
 * skew that remains after deskewing.
 */
package org.brarilio;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.brarilio.tools.commons.ImageDeskew;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ImageProgramsTest {

	@TempDir
	Path dir;

	private String path(String name) {
		return dir.resolve(name).toString();
	}

	/** A scan: tinted paper with lines of dark "words", turned clockwise by degrees. */
	private String scan(double degrees) throws Exception {
		// 850x1100 pixels with word boxes from x 150 to 650 and y 150 to 950, rotated about the
		// centre (425, 550).
		BufferedImage img = new BufferedImage(850, 1100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(235, 225, 190));
		g.fillRect(0, 0, 850, 1100);
		g.rotate(Math.toRadians(degrees), 425, 550);
		g.setColor(Color.DARK_GRAY);
		for (int y = 150; y < 950; y += 25) {
			for (int x = 150; x < 650; x += 60) {
				// y steps by 25 from 150, so y % 10 alternates between 0 and 5 and the boxes are
				// 45 or 50 pixels wide.
				g.fillRect(x, y, 45 + y % 10, 9);
			}
		}
		ImageIO.write(img, "png", new File(path("scan.png")));
		return path("scan.png");
	}

	@Test
	public void pdfRenderer() throws Exception {
		String in = TestPdfs.textPdf(dir.toFile(), "in.pdf", 3).getPath();
		// Pages 2 to 3 only, so no 1.png is written; files are named by page number, and at 36 dpi
		// page 3 is 297 pixels wide.
		PdfRenderer.main(new String[] { "-imageFormat=png", "-imageColorType=gray", "-firstPage=2", "-lastPage=3", "-dpi=36", in, dir.toString() });
		assertFalse(new File(path("1.png")).exists());
		BufferedImage page = ImageIO.read(new File(path("3.png")));
		assertEquals(BufferedImage.TYPE_BYTE_GRAY, page.getType());
		assertEquals(297, page.getWidth());
		// With -outputFile the result is a single JPEG, here 1240 pixels wide.
		PdfRenderer.main(new String[] { "-outputFile=" + path("one.jpg"), in });
		assertEquals(1240, ImageIO.read(new File(path("one.jpg"))).getWidth());
	}

	@Test
	public void pdfImagesExtractor() throws Exception {
		try (PDDocument doc = new PDDocument()) {
			PDImageXObject jpg = JPEGFactory.createFromImage(doc, new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB));
			PDImageXObject png = LosslessFactory.createFromImage(doc, new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB));
			for (int i = 0; i < 2; i++) {
				PDPage page = new PDPage();
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					cs.drawImage(jpg, 10, 10);
					cs.drawImage(png, 100, 10);
				}
			}
			doc.save(path("in.pdf"));
		}
		File out = dir.resolve("out").toFile();
		out.mkdir();
		PdfImagesExtractor.main(new String[] { "-prefix=img_", path("in.pdf"), out.getPath() });
		// Both pages draw the same two image objects, yet only two files appear: each image is
		// written once, numbered by first appearance, with the JPEG kept as .jpg and the lossless
		// one as .png.
		assertArrayEquals(new String[] { "img_1.jpg", "img_2.png" }, out.list((d, n) -> true));
		assertEquals(40, ImageIO.read(new File(out, "img_1.jpg")).getWidth());
	}

	@Test
	public void imageBackgroundRemover() throws Exception {
		ImageBackgroundRemover.main(new String[] { scan(0), path("out.png") });
		BufferedImage out = ImageIO.read(new File(path("out.png")));
		// (20, 20) lies in the tinted margin and must become pure white; (152, 154) lies in the
		// first dark box and must stay dark.
		assertEquals(0xffffff, out.getRGB(20, 20) & 0xffffff);
		assertTrue((out.getRGB(152, 154) & 0xff) < 100);
	}

	@Test
	public void imageDeskewer() throws Exception {
		ImageDeskewer.main(new String[] { scan(3), path("out.png") });
		// A 3 degree turn must come back to within 0.3 degrees of straight.
		assertEquals(0, new ImageDeskew(ImageIO.read(new File(path("out.png")))).getSkewAngle(), 0.3);
		// past the default maxSkewAngle of 15: only reported, the image is written as it was
		ImageDeskewer.main(new String[] { scan(-20), path("out.png") });
		assertEquals(-20, new ImageDeskew(ImageIO.read(new File(path("out.png")))).getSkewAngle(), 0.3);
	}

	@Test
	public void pdfPagesAutoRotator() throws Exception {
		try (PDDocument doc = TestPdfs.textDoc(3)) {
			doc.getPage(1).setRotation(90); // text upright only when not turned
			doc.getPage(2).getCOSObject().removeItem(org.apache.pdfbox.cos.COSName.CONTENTS); // no text
			doc.getPage(2).setRotation(180);
			doc.save(path("in.pdf"));
		}
		// Page 2's rotation of 90 must be reset to 0, while page 3 has no text to judge by and
		// keeps 180.
		PdfPagesAutoRotator.main(new String[] { path("in.pdf"), path("out.pdf") });
		try (PDDocument doc = Loader.loadPDF(new File(path("out.pdf")))) {
			assertEquals(0, doc.getPage(1).getRotation());
			assertEquals(180, doc.getPage(2).getRotation());
		}
	}
}
