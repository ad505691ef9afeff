/*
 * Runs each PDF, image, font and invoice action once through CommandHandler on files made in a
 * temp dir, then checks the output's pages, text, outline, metadata or file contents. run
 * substitutes the dir for "$" and parses the command with Gson's lenient parser, which accepts the
 * unquoted keys and single-quoted strings used here. pdf writes test PDFs whose page n reads "Page
 * n", and out and text read the results back.
 */
package org.brarilio;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageContentStream.AppendMode;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonParser;

/** One job test per action; "$" in a command stands for the temp dir. */
public class ActionsPdfTest {

	@TempDir
	Path dir;

	private String d() {
		return dir.toString();
	}

	private void run(String action, String cmd) throws Exception {
		CommandHandler h = CommandHandler.getHandlerForAction(action);
		h.setCommand(JsonParser.parseString("{" + cmd.replace("$", d()) + "}").getAsJsonObject());
		h.doRun();
	}

	private PDDocument out(String name) throws Exception {
		return Loader.loadPDF(new File(d(), name));
	}

	private String text(PDDocument doc, int page) throws Exception {
		PDFTextStripper s = new PDFTextStripper();
		s.setStartPage(page);
		s.setEndPage(page);
		// Overlapping text is kept, so text drawn over the same spot, as by an overlay, is not
		// dropped as a duplicate.
		s.setSuppressDuplicateOverlappingText(false);
		return s.getText(doc);
	}

	private void pdf(String name, int pages) throws Exception {
		TestPdfs.textPdf(dir.toFile(), name, pages);
	}

	/**
	 * The shared start of commands that read in.pdf and write out.pdf; each use appends the
	 * action's own members.
	 */
	private static final String IO = "inputFile:'$/in.pdf',outputFile:'$/out.pdf',";

	@Test
	public void joinPdfs() throws Exception {
		pdf("a.pdf", 1);
		pdf("b.pdf", 2);
		run("joinPdfs", "inputFiles:['$/a.pdf',{path:'$/b.pdf',outlineName:'Bee'}],outputFile:'$/out.pdf',createBookmarks:true");
		try (PDDocument doc = out("out.pdf")) {
			assertEquals(3, doc.getNumberOfPages());
			assertTrue(text(doc, 3).contains("Page 2"));
			PDOutlineItem b = doc.getDocumentCatalog().getDocumentOutline().getLastChild();
			assertEquals("Bee", b.getTitle());
			// The bookmark points to page index 1, the first page taken from b.pdf after a.pdf's
			// single page.
			assertEquals(doc.getPage(1), b.findDestinationPage(doc));
		}
	}

	@Test
	public void createPdfOutline() throws Exception {
		pdf("in.pdf", 2);
		run("createPdfOutline", IO + "outlineItems:[{page:2,title:'Two'}]");
		try (PDDocument doc = out("out.pdf")) {
			PDOutlineItem i = doc.getDocumentCatalog().getDocumentOutline().getFirstChild();
			assertEquals("Two", i.getTitle());
			// Outline pages are given 1-based, so page 2 is index 1.
			assertEquals(doc.getPage(1), i.findDestinationPage(doc));
		}
	}

	@Test
	public void setPdfMetadata() throws Exception {
		pdf("in.pdf", 1);
		run("setPdfMetadata", IO + "title:'T',author:'A',producer:'P'");
		try (PDDocument doc = out("out.pdf")) {
			assertEquals("T", doc.getDocumentInformation().getTitle());
			assertEquals("A", doc.getDocumentInformation().getAuthor());
			assertEquals("P", doc.getDocumentInformation().getProducer());
		}
	}

	/** A 1-bit palette image all red, whose palette LosslessFactory alone would lose; png or gif by the name. */
	private void redPaletteImage(String name) throws Exception {
		IndexColorModel palette = new IndexColorModel(1, 2, new byte[] { -1, -1 }, new byte[] { 0, -1 }, new byte[] { 0, -1 });
		// name.substring(2) takes the image format from names like "i.png" or "w.gif".
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_BYTE_BINARY, palette), name.substring(2), new File(d(), name));
	}

	private int firstImageRgb(PDPage page) throws Exception {
		PDResources res = page.getResources();
		// Reads back the page's first XObject as an image and returns its top-left pixel as ARGB.
		return ((PDImageXObject) res.getXObject(res.getXObjectNames().iterator().next())).getImage().getRGB(0, 0);
	}

	@Test
	public void imagesToPdf() throws Exception {
		redPaletteImage("i.png");
		// At 72 dpi one pixel is one point, so the 200 × 100 image gives a page 200 pt wide and,
		// rotated 90°, one 100 pt wide.
		run("imageToPdf", "imageItems:[{file:'$/i.png'},{file:'$/i.png',rotate:90}],outputFile:'$/out.pdf',dpi:72");
		try (PDDocument doc = out("out.pdf")) {
			assertEquals(2, doc.getNumberOfPages());
			assertEquals(200, doc.getPage(0).getMediaBox().getWidth(), 1);
			assertEquals(100, doc.getPage(1).getMediaBox().getWidth(), 1);
			// 0xffff0000 is opaque red, so the palette colour survived embedding.
			assertEquals(0xffff0000, firstImageRgb(doc.getPage(0)));
		}
	}

	@Test
	public void listTrueTypeFontFamilies() throws Exception {
		run("listTrueTypeFontFamilies", "fontFilesDir:'" + TestPdfs.DEJAVU_SANS.getParent() + "',outputFile:'$/f.csv'");
		assertTrue(Files.readString(dir.resolve("f.csv")).contains("DejaVu Sans\tsans\ttrue\ttrue"));
	}

	@Test
	public void listTrueTypeFonts() throws Exception {
		run("listTrueTypeFonts", "fontFilesDirs:['" + TestPdfs.DEJAVU_SANS.getParent() + "'],outputFile:'$/f.json'");
		// The JSON report lists each font by its file path.
		assertTrue(Files.readString(dir.resolve("f.json")).contains("\"file\": \"" + TestPdfs.DEJAVU_SANS + "\""));
	}

	@Test
	public void addWatermarkToPdf() throws Exception {
		pdf("in.pdf", 2);
		// firstPage:2 leaves page 1 without the watermark.
		run("addWatermarkToPdf", IO + "text:'SECRET',textMode:'text',angle:0,firstPage:2");
		try (PDDocument doc = out("out.pdf")) {
			assertFalse(text(doc, 1).contains("SECRET"));
			assertTrue(text(doc, 2).contains("SECRET"));
		}
	}

	@Test
	public void addWatermarkToPdfImageKeepsPaletteColours() throws Exception {
		pdf("in.pdf", 1);
		// PDFBox embeds such a PNG of Java's as it is, a GIF through LosslessFactory
		redPaletteImage("w.gif");
		run("addWatermarkToPdf", IO + "imageFile:'$/w.gif'");
		try (PDDocument doc = out("out.pdf")) {
			assertEquals(0xffff0000, firstImageRgb(doc.getPage(0)));
		}
	}

	@Test
	public void addPageNumbersToPdf() throws Exception {
		pdf("in.pdf", 2);
		// {NUM} and {CNT} become the page number and the page count.
		run("addPageNumbersToPdf", IO + "pattern:'p {NUM} of {CNT}'");
		try (PDDocument doc = out("out.pdf")) {
			assertTrue(text(doc, 2).contains("p 2 of 2"));
		}
	}

	@Test
	public void overlayPdf() throws Exception {
		pdf("in.pdf", 2);
		pdf("o.pdf", 1);
		// The overlay's only page, which reads "Page 1", is laid on every page, so page 2 holds
		// both texts.
		run("overlayPdf", IO + "allPagesOverlayFile:'$/o.pdf'");
		try (PDDocument doc = out("out.pdf")) {
			assertEquals(2, doc.getNumberOfPages());
			assertTrue(text(doc, 2).contains("Page 1"));
		}
	}

	@Test
	public void splitPdf() throws Exception {
		pdf("in.pdf", 3);
		// A split point of 1 cuts after page 1: 001-in.pdf gets page 1 and 002-in.pdf gets pages 2
		// and 3.
		run("splitPdf", "inputFile:'$/in.pdf',outputDir:'$',mode:'splitPoints',splitPoints:'1'");
		try (PDDocument doc = out("002-in.pdf")) {
			assertEquals(2, doc.getNumberOfPages());
		}
		assertTrue(new File(d(), "001-in.pdf").exists());
	}

	@Test
	public void nupPdf() throws Exception {
		pdf("in.pdf", 3);
		// Three pages fit on one sheet of four.
		run("nupPdf", IO + "pagesPerSheet:4");
		try (PDDocument doc = out("out.pdf")) {
			assertEquals(1, doc.getNumberOfPages());
			assertTrue(text(doc, 1).contains("Page 3"));
		}
	}

	@Test
	public void applyBlackenSecurity() throws Exception {
		pdf("in.pdf", 2);
		// pageIndexes is 0-based. Only page 1 is turned into an image at 36 dpi, so it yields no
		// text while page 2 keeps its own.
		run("applyBlackenSecurity", IO + "pageIndexes:[0],dpi:36");
		try (PDDocument doc = out("out.pdf")) {
			assertEquals("", text(doc, 1).trim());
			assertTrue(text(doc, 2).contains("Page 2"));
		}
	}

	@Test
	public void changePdfPageSize() throws Exception {
		pdf("in.pdf", 1);
		run("changePdfPageSize", IO + "pageSize:'A5'");
		try (PDDocument doc = out("out.pdf")) {
			// A5 is 148 mm wide, which is about 420 pt.
			assertEquals(420, doc.getPage(0).getMediaBox().getWidth(), 1);
		}
	}

	@Test
	public void mergePdfs() throws Exception {
		pdf("a.pdf", 2);
		pdf("b.pdf", 3);
		// One page from a.pdf and a range of two from b.pdf make three pages: page 1 is a's page 2
		// and page 3 is b's page 3.
		run("mergePdfs", "inputPages:[{file:'$/a.pdf',page:2},{file:'$/b.pdf',range:'2-3'}],outputFile:'$/out.pdf'");
		try (PDDocument doc = out("out.pdf")) {
			assertEquals(3, doc.getNumberOfPages());
			assertTrue(text(doc, 1).contains("Page 2"));
			assertTrue(text(doc, 3).contains("Page 3"));
		}
	}

	@Test
	public void compressPdf() throws Exception {
		BufferedImage img = new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB);
		// Seeded random noise barely compresses losslessly, so the output can only fall below a
		// tenth of the input's size through downsampling and greyscale.
		Random random = new Random(1);
		for (int i = 0; i < 600 * 600; i++) {
			img.setRGB(i % 600, i / 600, random.nextInt(0x1000000));
		}
		try (PDDocument doc = TestPdfs.textDoc(1)) {
			try (PDPageContentStream cs = new PDPageContentStream(doc, doc.getPage(0), AppendMode.APPEND, false)) {
				// The 600 px image drawn 144 pt wide is 300 dpi, so a target of 72 dpi is a
				// quarter of that.
				cs.drawImage(LosslessFactory.createFromImage(doc, img), 72, 72, 144, 144);
			}
			doc.save(new File(d(), "in.pdf"));
		}
		run("compressPdf", IO + "targetDpi:72,grayscale:true");
		assertTrue(new File(d(), "out.pdf").length() < new File(d(), "in.pdf").length() / 10);
		try (PDDocument doc = out("out.pdf")) {
			assertTrue(text(doc, 1).contains("Page 1"));
		}
	}

	@Test
	public void distillPdf() throws Exception {
		pdf("in.pdf", 1);
		run("distillPdf", IO + "options:{standard:'pdfa',pdfaPart:2}");
		try (PDDocument doc = out("out.pdf")) {
			String xmp = new String(doc.getDocumentCatalog().getMetadata().toByteArray());
			// XMP may state the part as an element or as an attribute with either quote, so the
			// pattern accepts pdfaid:part followed by '>', '="', "='" or '=' and one more
			// character, then the 2.
			assertTrue(xmp.matches("(?s).*pdfaid:part(>|=\"|='|\\s*=\\s*.)2.*"), xmp);
			assertTrue(text(doc, 1).contains("Page 1"));
		}
	}

	@Test
	public void createInvoice() throws Exception {
		String data = "invoiceData:{number:'R-1',issueDate:'2024-05-01',dueDate:'2024-05-31',currency:'EUR',"
				+ "seller:{name:'Muster GmbH',street:'Hauptstr. 1',postcode:'10115',city:'Berlin',country:'DE',vatId:'DE123456789'},"
				+ "buyer:{name:'Kunde AG',street:'Weg 2',postcode:'80331',city:'Munich',country:'DE'},"
				+ "lines:[{name:'Consulting',quantity:3,unit:'HUR',unitPrice:100,vatRate:19}],iban:'DE02120300000000202051'}";
		run("createInvoice", "outputFormat:'xml',outputFile:'$/i.xml'," + data);
		String xml = Files.readString(dir.resolve("i.xml"));
		// 357 is the gross total: 3 × 100 plus 19 % VAT, which is 57.
		assertTrue(xml.contains("CrossIndustryInvoice") && xml.contains("Muster GmbH") && xml.contains("357"), xml);
		// The same data as ZUGFeRD must give a PDF that carries the XML as the embedded file
		// factur-x.xml and shows the line item.
		run("createInvoice", "outputFormat:'zugferd',toolbox:'stubs/toolbox',outputFile:'$/i.pdf'," + data);
		try (PDDocument doc = out("i.pdf")) {
			assertNotNull(doc.getDocumentCatalog().getNames().getEmbeddedFiles().getNames().get("factur-x.xml"));
			assertTrue(text(doc, 1).contains("Consulting"));
		}
	}
}
