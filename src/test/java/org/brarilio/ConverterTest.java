/*
 * Drives Converter.main with option strings and an input and output path, then opens each result
 * with PDFBox, POI or ZipFile to check its content. The fixture builders pdf, epub and locked
 * write small inputs into the temp directory. ConverterExitTest reuses epub, locked and TB. The
 * output format follows the output file's extension, and the "-name=value" flags pick modes. Some
 * tests reuse one output path, so each check reads the file right after its own convert call.
 */
package org.brarilio;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.Charset;
import java.nio.file.*;
import java.util.zip.*;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.*;
import org.apache.pdfbox.pdmodel.encryption.*;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ConverterTest {

	/**
	 * Toolbox option passed to the EPUB and EML conversions; ConverterExitTest expects an EPUB
	 * given without it to fail.
	 */
	static final String TB = "-toolbox=stubs/toolbox";

	@TempDir
	File dir;

	String path(String name) {
		return new File(dir, name).getPath();
	}

	/**
	 * The last argument is always the output path; its content is returned only if a regular file
	 * appeared there. A directory output, as with SVG, or a failed run gives null.
	 */
	String convert(String... args) throws IOException {
		Converter.main(args);
		return new File(args[args.length - 1]).isFile() ? read(args[args.length - 1]) : null;
	}

	/**
	 * ISO-8859-1 maps each byte to one char, so raw PDFs compare byte for byte, and a UTF-8 BOM
	 * reads as the three chars checked in pdfToMdTxtHtmlSvg.
	 */
	static String read(String file) throws IOException {
		return Files.readString(Path.of(file), Charset.forName("ISO-8859-1"));
	}

	static String text(String pdf) throws IOException {
		try (PDDocument d = Loader.loadPDF(new File(pdf))) {
			return new PDFTextStripper().getText(d);
		}
	}

	/** Two pages "Page n"; page 1 holds an image and a text field filled with "Filled". */
	String pdf() throws IOException {
		try (PDDocument d = TestPdfs.textDoc(2)) {
			PDPage p = d.getPage(0);
			// Appends to the page's existing text with compression off, so page 1 keeps "Page 1"
			// and also gains the 8x8 image.
			try (PDPageContentStream cs = new PDPageContentStream(d, p, PDPageContentStream.AppendMode.APPEND, false)) {
				cs.drawImage(LosslessFactory.createFromImage(d, new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)), 72, 600);
			}
			TestPdfs.addTextField(d, "n", "Filled");
			d.save(path("in.pdf"));
		}
		return path("in.pdf");
	}

	/** One chapter "Chapter text"; drm adds encryption.xml encrypting it. */
	static String epub(File dir, boolean drm) throws IOException {
		File f = new File(dir, "b.epub");
		// Without drm the encryption XML is stored under the harmless entry name "x", so both
		// variants have the same entry count.
		TestPdfs.zip(f, "mimetype", "application/epub+zip", "META-INF/container.xml",
				"<container xmlns='urn:oasis:names:tc:opendocument:xmlns:container'><rootfiles><rootfile full-path='c.opf'/></rootfiles></container>",
				"c.opf", "<package xmlns='http://www.idpf.org/2007/opf'><manifest><item id='c' href='c.xhtml'/></manifest><spine><itemref idref='c'/></spine></package>",
				"c.xhtml", "<html><body><p>Chapter text</p></body></html>",
				drm ? "META-INF/encryption.xml" : "x", "<encryption><EncryptedData><EncryptionMethod Algorithm='http://www.w3.org/2001/04/xmlenc#aes128-cbc'/></EncryptedData></encryption>");
		return f.getPath();
	}

	/** Opened with "user". */
	static String locked(File dir) throws IOException {
		try (PDDocument d = TestPdfs.textDoc(1)) {
			// The empty AccessPermission plus distinct owner and user passwords make the file need
			// "user" to open.
			d.protect(new StandardProtectionPolicy("owner", "user", new AccessPermission()));
			d.save(new File(dir, "locked.pdf"));
		}
		return new File(dir, "locked.pdf").getPath();
	}

	@Test
	public void pdfToOffice() throws Exception {
		String in = pdf();
		// Only fixed mode should embed pictures; flow and auto must yield none, since this page
		// has real text.
		for (String mode : new String[] {"-mode=flow", "-mode=fixed", "-mode=auto"}) {
			convert(mode, in, path("o.docx"));
			try (XWPFDocument w = new XWPFDocument(new FileInputStream(path("o.docx")))) {
				assertEquals(mode.endsWith("fixed"), !w.getAllPictures().isEmpty(), mode);
			}
		}
		convert(in, path("o.xlsx"));
		try (XSSFWorkbook b = new XSSFWorkbook(path("o.xlsx"))) {
			assertEquals(1, b.getNumberOfSheets());
			// All pages go to one sheet by default, with page 2's text in the second row.
			assertEquals("Page 2", b.getSheetAt(0).getRow(1).getCell(0).getStringCellValue());
		}
		// "-sheets=page" gives one sheet per page, so two for the two-page input.
		convert("-sheets=page", in, path("p.xlsx"));
		try (XSSFWorkbook b = new XSSFWorkbook(path("p.xlsx"))) {
			assertEquals(2, b.getNumberOfSheets());
		}
		convert(in, path("o.pptx"));
		try (XMLSlideShow s = new XMLSlideShow(new FileInputStream(path("o.pptx")))) {
			assertEquals(2, s.getSlides().size());
		}
	}

	@Test
	public void imageOnlyPageGetsItsPictureInAutoMode() throws Exception {
		// as WeasyPrint writes an image alone: its text layer holds one space
		try (PDDocument d = new PDDocument()) {
			PDPage p = new PDPage();
			d.addPage(p);
			try (PDPageContentStream cs = new PDPageContentStream(d, p)) {
				cs.drawImage(LosslessFactory.createFromImage(d, new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)), 72, 600);
				cs.beginText();
				cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
				cs.showText(" ");
				cs.endText();
			}
			d.save(path("img.pdf"));
		}
		// No -mode is given here, so the picture must come from the default handling of a page
		// whose only text is a blank.
		convert(path("img.pdf"), path("i.docx"));
		try (XWPFDocument w = new XWPFDocument(new FileInputStream(path("i.docx")))) {
			assertFalse(w.getAllPictures().isEmpty());
		}
		convert(path("img.pdf"), path("i.epub"));
		try (ZipFile z = new ZipFile(path("i.epub"))) {
			// The EPUB output stores the page as an image entry named after its page number.
			assertNotNull(z.getEntry("OEBPS/page1.png"));
		}
	}

	@Test
	public void pdfToEpub() throws Exception {
		String in = pdf();
		// Flow mode writes one XHTML per page; fixed mode below writes a PNG per page instead.
		convert("-mode=flow", in, path("o.epub"));
		try (ZipFile z = new ZipFile(path("o.epub"))) {
			assertTrue(new String(z.getInputStream(z.getEntry("OEBPS/page2.xhtml")).readAllBytes()).contains("Page 2"));
		}
		convert("-mode=fixed", in, path("o.epub"));
		try (ZipFile z = new ZipFile(path("o.epub"))) {
			assertNotNull(z.getEntry("OEBPS/page2.png"));
		}
	}

	@Test
	public void pdfToMdTxtHtmlSvg() throws Exception {
		String in = pdf();
		// Images extracted for Markdown are named "<output base>-<page>-<index>.png" beside the
		// output, so page 1's only image is o-1-1.png.
		assertTrue(convert(in, path("o.md")).contains("![](<o-1-1.png>)"));
		assertTrue(new File(path("o-1-1.png")).isFile());
		String md = convert("-embedImages=false", in, path("n.md"));
		assertTrue(md.contains("Page 2") && !md.contains("!["));
		// The Java literal holds a backslash and an n; the check for "#\nPage 2" shows the
		// converter turns it into a real newline.
		String txt = convert("-pageSeparator=#\\n", in, path("o.txt"));
		// The text output starts with a UTF-8 BOM by default, and the form field value "Filled" is
		// part of the text.
		assertTrue(txt.startsWith("\u00ef\u00bb\u00bfPage 1") && txt.contains("Filled") && txt.contains("#\nPage 2"), txt);
		// With the BOM switched off and the range limited to page 2, the trimmed text is only
		// "Page 2".
		assertEquals("Page 2", convert("-byteOrderMark=false", "-startPage=2", "-endPage=2", in, path("p.txt")).trim());
		assertTrue(convert("-mode=textOnly", in, path("t.html")).contains("<p>Page 2</p>"));
		// The default HTML wraps text in spans, while textOnly above writes plain paragraphs.
		assertTrue(convert(in, path("l.html")).contains(">Page 2</span>"));
		convert(in, path("o.svg"));
		// For SVG the output path becomes a directory holding one "<base>-<page>.svg" per page.
		assertTrue(read(path("o.svg/o-2.svg")).contains("<svg"));
	}

	@Test
	public void pdfToPdfAndUnlock() throws Exception {
		String in = pdf();
		// Copy mode must reproduce the input byte for byte.
		assertEquals(read(in), convert("-mode=copy", in, path("c.pdf")));
		convert("-mode=securePdf", "-dpi=50", in, path("s.pdf"));
		assertEquals(2, Loader.loadPDF(new File(path("s.pdf"))).getNumberOfPages());
		// Secure PDF keeps the page count but leaves no extractable text, at the low 50 dpi asked
		// for to keep it quick.
		assertTrue(text(path("s.pdf")).isBlank());
		// The unlock password is read from stdin, so it is replaced before the call.
		System.setIn(new ByteArrayInputStream("user".getBytes()));
		convert("-unlock", locked(dir), path("u.pdf"));
		assertFalse(Loader.loadPDF(new File(path("u.pdf"))).isEncrypted());
	}

	@Test
	public void toPdf() throws Exception {
		convert(TB, epub(dir, false), path("e.pdf"));
		assertTrue(text(path("e.pdf")).contains("Chapter text"));
		Files.writeString(Path.of(path("m.eml")), "From: a@b.c\nSubject: Hi\nMIME-Version: 1.0\nContent-Type: multipart/mixed; boundary=X\n\n"
				+ "--X\nContent-Type: text/plain\n\nBody text\n--X\nContent-Type: text/plain\nContent-Disposition: attachment; filename=n.txt\n\nnote\n--X--\n");
		// "-emlFrom" replaces the label of the sender line; the attachment must end up as an
		// embedded file named n.txt.
		convert(TB, "-emlFrom=Absender", path("m.eml"), path("m.pdf"));
		assertTrue(text(path("m.pdf")).contains("Absender:"));
		try (PDDocument d = Loader.loadPDF(new File(path("m.pdf")))) {
			assertNotNull(d.getDocumentCatalog().getNames().getEmbeddedFiles().getNames().get("n.txt"));
		}
		// The paragraph takes startOffset 0 and length 5 of "Hello UDF", so only "Hello" reaches
		// the PDF.
		TestPdfs.zip(new File(path("d.udf")), "content.xml", "<template><content>Hello UDF</content><elements><paragraph><content startOffset='0' length='5'/></paragraph></elements></template>");
		convert(path("d.udf"), path("d.pdf"));
		assertEquals("Hello", text(path("d.pdf")).trim());
		// Turkish letters written as UTF-8 must survive into the PDF text.
		Files.writeString(Path.of(path("u.txt")), "\u00c7a\u011fr\u0131");
		convert(path("u.txt"), path("u.pdf"));
		assertTrue(text(path("u.pdf")).contains("\u00c7a\u011fr\u0131"));
		// The bytes are windows-1254, and "-ansiCodePage=1254" tells the converter to decode them
		// that way.
		Files.write(Path.of(path("a.log")), "\u015fi\u015f".getBytes("windows-1254"));
		convert("-ansiCodePage=1254", path("a.log"), path("a.pdf"));
		assertTrue(text(path("a.pdf")).contains("\u015fi\u015f"));
		Files.writeString(Path.of(path("p.ps")), "%!PS\n/Helvetica findfont 20 scalefont setfont 72 700 moveto (Hello PS) show showpage\n");
		convert(path("p.ps"), path("p.pdf"));
		assertTrue(text(path("p.pdf")).contains("Hello PS"));
		// A leading BOM must not stop "# Title" from becoming a heading.
		Files.writeString(Path.of(path("r.md")), "\uFEFF# Title\n");
		assertTrue(convert(path("r.md"), path("r.html")).contains("<h1>Title</h1>"));
	}
}
