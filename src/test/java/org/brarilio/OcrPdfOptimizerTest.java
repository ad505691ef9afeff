/*
 * Builds scanned PDFs, runs OcrPdfOptimizer.main on them and checks the output's size, the image's
 * color space and filter, its background and its remaining skew. The first test captures stdout to
 * see how a page without a scan is reported. Skew is measured with ImageDeskew on the image read
 * back from the output.
 */
package org.brarilio;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.image.CCITTFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.brarilio.tools.commons.ImageDeskew;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class OcrPdfOptimizerTest {

	@TempDir
	Path dir;

	@Test
	public void grayScanSmallerCleanAndStraight() throws Exception {
		// a noisy gray scan of text lines turned by 3 degrees, then a page that is no scan
		BufferedImage scan = new BufferedImage(850, 1100, BufferedImage.TYPE_INT_RGB);
		// A fixed seed makes the noise, and so the output size compared below, the same on every
		// run.
		Random random = new Random(1);
		for (int y = 0; y < 1100; y++) {
			for (int x = 0; x < 850; x++) {
				// Gray levels 190 to 209 give a light, noisy background for -removeBackground to
				// clear.
				int v = 190 + random.nextInt(20);
				scan.setRGB(x, y, new Color(v, v, v).getRGB());
			}
		}
		Graphics2D g = scan.createGraphics();
		g.setColor(Color.BLACK);
		g.rotate(Math.toRadians(3), 425, 550);
		for (int y = 150; y < 950; y += 40) {
			g.fillRect(120, y, 600, 12);
		}
		File in = dir.resolve("scan.pdf").toFile();
		try (PDDocument doc = TestPdfs.textDoc(2)) {
			PDPage page = doc.getPage(0);
			page.getContents().close();
			// OVERWRITE replaces page 1's text, so it holds only the full-page scan, while page 2
			// keeps its text and is reported as "noscan".
			try (PDPageContentStream cs = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.OVERWRITE, false)) {
				cs.drawImage(LosslessFactory.createFromImage(doc, scan), 0, 0, page.getMediaBox().getWidth(), page.getMediaBox().getHeight());
			}
			doc.save(in);
		}
		File out = dir.resolve("out.pdf").toFile();
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// stdout is swapped for a buffer to catch the report, and restored in finally even if main
		// throws.
		System.setOut(new PrintStream(printed, true));
		try {
			OcrPdfOptimizer.main(new String[] { "-removeBackground", "-deskew", in.getPath(), out.getPath() });
		} finally {
			System.setOut(stdout);
		}
		assertTrue(printed.toString().contains("NOT OPTIMIZED> 2 noscan"));
		// Background removal plus gray output must at least halve the file.
		assertTrue(out.length() < in.length() / 2);
		try (PDDocument doc = Loader.loadPDF(out)) {
			PDPage page = doc.getPage(0);
			// Takes the first XObject on page 1, the only image drawn there.
			PDImageXObject image = (PDImageXObject) page.getResources().getXObject(page.getResources().getXObjectNames().iterator().next());
			assertEquals(PDDeviceGray.INSTANCE, image.getColorSpace());
			BufferedImage result = image.getImage();
			// (60, 60) lies outside the rotated bars, so it must be near white after background
			// removal.
			assertTrue((result.getRGB(60, 60) & 0xff) > 240);
			assertTrue(Math.abs(new ImageDeskew(result).getSkewAngle()) < 0.5);
		}
	}

	@Test
	public void blackAndWhiteScanStaysCcittWhenDeskewed() throws Exception {
		// a 1-bit scan of text lines turned by 2 degrees
		BufferedImage scan = new BufferedImage(1700, 2200, BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D g = scan.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 1700, 2200);
		g.setColor(Color.BLACK);
		g.rotate(Math.toRadians(2), 850, 1100);
		g.setFont(new Font(Font.SERIF, Font.PLAIN, 40));
		for (int y = 200; y < 2100; y += 85) {
			g.drawString("The quick brown fox jumps over the lazy dog " + y, 150, y);
		}
		File in = dir.resolve("bw.pdf").toFile();
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage();
			doc.addPage(page);
			try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
				cs.drawImage(CCITTFactory.createFromImage(doc, scan), 0, 0, 612, 792);
			}
			doc.save(in);
		}
		File out = dir.resolve("out.pdf").toFile();
		OcrPdfOptimizer.main(new String[] { "-deskew", in.getPath(), out.getPath() });
		// Deskewing may grow the CCITT file by at most 10 percent.
		assertTrue(out.length() < in.length() * 1.1);
		try (PDDocument doc = Loader.loadPDF(out)) {
			PDResources res = doc.getPage(0).getResources();
			PDImageXObject image = (PDImageXObject) res.getXObject(res.getXObjectNames().iterator().next());
			// The image must stay CCITT fax encoded with no other filter, rather than being
			// re-encoded another way.
			assertEquals(List.of(COSName.CCITTFAX_DECODE), image.getStream().getFilters());
			assertTrue(Math.abs(new ImageDeskew(image.getImage()).getSkewAngle()) < 0.5);
		}
	}
}
