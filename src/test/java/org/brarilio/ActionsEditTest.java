/*
 * Runs editing actions through CommandHandler on a three-page text PDF and checks the result by
 * its extracted text, its printed report or its catalog. setUp writes in.pdf anew for each test.
 * run builds the JSON command around in.pdf and out.pdf and captures what the action prints, and
 * text reads out.pdf back as one line. Tests that need other input overwrite in.pdf before calling
 * run.
 */
package org.brarilio;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ActionsEditTest {

	@TempDir
	Path dir;
	File in, out;

	@BeforeEach
	void setUp() throws IOException {
		in = TestPdfs.textPdf(dir.toFile(), "in.pdf", 3);
		out = dir.resolve("out.pdf").toFile();
	}

	/** Runs the action on in.pdf to out.pdf with the extra JSON members (",…"); returns what it printed. */
	private String run(String action, String json) throws Exception {
		CommandHandler h = CommandHandler.getHandlerForAction(action);
		// json, either empty or starting with a comma, is spliced in as further members of the
		// command object.
		h.setCommand(JsonParser.parseString("{\"inputFile\":\"" + in + "\",\"outputFile\":\"" + out + "\"" + json + "}").getAsJsonObject());
		PrintStream stdout = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Standard output is swapped for a buffer so the action's printed report can be asserted;
		// the finally block restores it even when doRun throws.
		System.setOut(new PrintStream(buf, true));
		try {
			h.doRun();
		} finally {
			System.setOut(stdout);
		}
		return buf.toString();
	}

	private String text() throws IOException {
		try (PDDocument doc = Loader.loadPDF(out)) {
			PDFTextStripper ts = new PDFTextStripper();
			// Sorting by position and collapsing whitespace gives one line in reading order, such
			// as "Page 1 Page 3".
			ts.setSortByPosition(true);
			return ts.getText(doc).replaceAll("\\s+", " ").trim();
		}
	}

	/** in.pdf becomes one page with a text field "name" holding value. */
	private void formInput(String value) throws IOException {
		try (PDDocument doc = TestPdfs.textDoc(1)) {
			TestPdfs.addTextField(doc, "name", value);
			doc.save(in);
		}
	}

	@Test
	public void collatePdfs() throws Exception {
		File b = TestPdfs.textPdf(dir.toFile(), "b.pdf", 1);
		run("collatePdfs", ",\"inputFiles\":[\"" + in + "\",\"" + b + "\"]");
		// The expected order has the pages interleaved: page 1 of each file, then the remaining
		// pages of the longer file.
		assertEquals("Page 1 Page 1 Page 2 Page 3", text());
	}

	@Test
	public void removePdfPages() throws Exception {
		// Page numbers are 1-based, so [2] drops the middle page.
		run("removePdfPages", ",\"pages\":[2]");
		assertEquals("Page 1 Page 3", text());
	}

	@Test
	public void removeBlankPages() throws Exception {
		try (PDDocument doc = TestPdfs.textDoc(2)) {
			// The blank page goes before the second page, making it page 2 of 3, which matches the
			// printed counts.
			doc.getPages().insertBefore(new PDPage(PDRectangle.A4), doc.getPage(1));
			doc.save(in);
		}
		String printed = run("removeBlankPages", ",\"tolerance\":\"low\"");
		assertTrue(printed.contains("BlankPages: 1/3") && printed.contains("RemovedPages: 2"), printed);
		assertEquals("Page 1 Page 2", text());
	}

	@Test
	public void extractPdfPages() throws Exception {
		// Pages are accepted both as a comma-separated string and as a JSON array; the second run
		// overwrites out.pdf.
		run("extractPdfPages", ",\"pages\":\"1,3\"");
		assertEquals("Page 1 Page 3", text());
		run("extractPdfPages", ",\"pages\":[2]");
		assertEquals("Page 2", text());
	}

	@Test
	public void setPdfBookmarksWithToc() throws Exception {
		run("setPdfBookmarks", ",\"bookmarks\":[{\"title\":\"Intro\",\"page\":2}],\"addTableOfContents\":true,\"tocTitle\":\"TOC\"");
		// The table of contents is a page put in front. Intro's original page 2 therefore becomes
		// page 3, both in the TOC text and as outline index 2 (0-based).
		assertEquals("TOC Intro 3 Page 1 Page 2 Page 3", text());
		try (PDDocument doc = Loader.loadPDF(out)) {
			var item = doc.getDocumentCatalog().getDocumentOutline().getFirstChild();
			assertEquals("Intro", item.getTitle());
			assertEquals(2, doc.getPages().indexOf(item.findDestinationPage(doc)));
		}
	}

	@Test
	public void setPdfViewerPreferences() throws Exception {
		run("setPdfViewerPreferences", ",\"pageLayout\":\"TwoColumnLeft\",\"hideToolbar\":\"true\",\"direction\":\"R2L\"");
		try (PDDocument doc = Loader.loadPDF(out)) {
			var cat = doc.getDocumentCatalog();
			assertEquals("TwoColumnLeft", cat.getPageLayout().stringValue());
			assertTrue(cat.getViewerPreferences().hideToolbar());
			assertEquals("R2L", cat.getViewerPreferences().getReadingDirection());
		}
	}

	@Test
	public void modifyPdfForm() throws Exception {
		formInput("");
		run("modifyPdfForm", ",\"pdfFormSpec\":{\"fields\":{\"name\":\"Bob\"}}");
		try (PDDocument doc = Loader.loadPDF(out)) {
			assertEquals("Bob", doc.getDocumentCatalog().getAcroForm().getField("name").getValueAsString());
		}
	}

	@Test
	public void cropPdf() throws Exception {
		run("cropPdf", ",\"leftMargin\":10,\"topMargin\":20");
		try (PDDocument doc = Loader.loadPDF(out)) {
			PDRectangle box = doc.getPage(2).getCropBox();
			// The margins are millimetres: 10 mm = 28.35 pt, and 20 mm = 56.69 pt below the A4 top
			// at 841.89 pt. The bottom, which is not given, stays at 0.
			assertEquals(28.35, box.getLowerLeftX(), 0.01);
			assertEquals(841.89 - 56.69, box.getUpperRightY(), 0.01);
			assertEquals(0, box.getLowerLeftY(), 0.01);
		}
	}

	@Test
	public void flattenPdf() throws Exception {
		formInput("Alice");
		run("flattenPdf", "");
		// Flattening draws the field value into the page content and removes the widget
		// annotations.
		assertEquals("Page 1 Alice", text());
		try (PDDocument doc = Loader.loadPDF(out)) {
			assertTrue(doc.getPage(0).getAnnotations().isEmpty());
		}
	}

	@Test
	public void pdfCertification() throws Exception {
		try (PDDocument doc = TestPdfs.textDoc(1)) {
			COSDictionary perms = new COSDictionary();
			// An empty DocMDP dictionary is enough for the certification check, which only looks
			// for the entry.
			perms.setItem(COSName.DOCMDP, new COSDictionary());
			doc.getDocumentCatalog().getCOSObject().setItem(COSName.PERMS, perms);
			doc.save(in);
		}
		String printed = run("pdfCertification", ",\"sourceFile\":\"" + in + "\",\"remove\":true");
		assertEquals("Certified: true SourceEncrypted: false Removed: true", printed.replaceAll("\\s+", " ").trim());
		try (PDDocument doc = Loader.loadPDF(out)) {
			// Perms stays in the catalog; only its DocMDP entry must be gone.
			assertNull(doc.getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.PERMS).getItem(COSName.DOCMDP));
		}
	}
}
