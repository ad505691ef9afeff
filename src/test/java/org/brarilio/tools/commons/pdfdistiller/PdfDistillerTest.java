/*
 * Runs PdfDistiller on small generated PDFs and reads each result back with PDFBox. It checks how
 * embedded files choose or force a PDF/A part, that every font ends up embedded, how the PDF/X
 * title falls back, and that a page with an annotation yields output with no PDF/X or PDF/A claim.
 */
package org.brarilio.tools.commons.pdfdistiller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquare;
import org.brarilio.TestPdfs;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfDistillerTest {

	@TempDir
	File dir;

	@Test
	void forbiddenAttachmentsChoosePartThreeOrAreRemoved() throws Exception {
		File in = new File(dir, "att.pdf");
		try (PDDocument doc = TestPdfs.textDoc(1)) {
			PDComplexFileSpecification fs = new PDComplexFileSpecification();
			fs.setFile("a.txt");
			// The attachment holds "hi" and is named a.txt both in the file spec and in the name
			// tree.
			fs.setEmbeddedFile(new PDEmbeddedFile(doc, new ByteArrayInputStream("hi".getBytes())));
			PDEmbeddedFilesNameTreeNode tree = new PDEmbeddedFilesNameTreeNode();
			tree.setNames(Map.of("a.txt", fs));
			new PDDocumentNameDictionary(doc.getDocumentCatalog()).setEmbeddedFiles(tree);
			// Ghostscript 10.0 keeps embedded files where the document has an info dictionary
			doc.getDocumentInformation().setTitle("T");
			doc.save(in);
		}
		// part 3 by auto from part 2; parts 2 and 1 with the file removed
		for (int part : new int[] { 3, 2, 1 }) {
			// Only the part-3 run uses automatic choice: it asks for part 2 with auto on and
			// removal off, and expects part 3 to be used. The runs for parts 2 and 1 ask for their
			// part directly, with auto off and removal on.
			boolean auto = part == 3;
			PdfDistiller d = new PdfDistiller();
			d.setStandard(PdfDistiller.Standard.PDFA);
			d.setPdfaPart(auto ? 2 : part);
			d.setPdfaAttachmentsAuto(auto);
			d.setPdfaRemoveForbiddenAttachments(!auto);
			File out = new File(dir, part + ".pdf");
			d.distill(in, out);
			assertEquals(part, d.getPdfaPartUsed());
			// With removal on, exactly the one attachment is removed; the auto run removes none.
			assertEquals(auto ? 0 : 1, d.getPdfaAttachmentsRemoved());
			try (PDDocument doc = Loader.loadPDF(out)) {
				// A Names dictionary remains only in the auto run's output, the one that kept the
				// attachment.
				assertEquals(auto, doc.getDocumentCatalog().getNames() != null);
			}
		}
	}

	@Test
	void distillerParamsHoldOnEveryPage() throws Exception {
		File in = new File(dir, "fonts.pdf");
		try (PDDocument doc = TestPdfs.textDoc(2)) {
			// page 2 gets a Helvetica object of its own
			PDResources res = doc.getPage(1).getResources();
			// Page 2's font is replaced under its existing resource name by a separate Helvetica
			// object, so the two pages use distinct font objects, neither embedded.
			res.put(res.getFontNames().iterator().next(), new PDType1Font(Standard14Fonts.FontName.HELVETICA));
			doc.save(in);
		}
		File out = new File(dir, "out.pdf");
		// Runs with default settings; no standard is set.
		new PdfDistiller().distill(in, out);
		try (PDDocument doc = Loader.loadPDF(out)) {
			for (PDPage page : doc.getPages()) {
				// Every font on every page must be embedded, not only those the first page uses.
				for (COSName name : page.getResources().getFontNames()) {
					assertTrue(page.getResources().getFont(name).isEmbedded());
				}
			}
		}
	}

	@Test
	void pdfxFallbackTitleOnlyWhenTheDocumentHasNone() throws Exception {
		File in = TestPdfs.textPdf(dir, "in.pdf", 1);
		// An empty title with no title in the document gives the fallback, and a given title is
		// used as is.
		assertEquals("Fallback", pdfxTitle(in, ""));
		assertEquals("Given", pdfxTitle(in, "Given"));
		File own = new File(dir, "own.pdf");
		try (PDDocument doc = Loader.loadPDF(in)) {
			doc.getDocumentInformation().setTitle("Own");
			doc.save(own);
		}
		// An empty title keeps the document's own title instead of the fallback.
		assertEquals("Own", pdfxTitle(own, ""));
	}

	private String pdfxTitle(File in, String title) throws Exception {
		PdfDistiller d = new PdfDistiller();
		d.setStandard(PdfDistiller.Standard.PDFX);
		d.setPdfxTitle(title, "Fallback");
		// Every call writes to the same x.pdf, replacing the previous output.
		File out = new File(dir, "x.pdf");
		d.distill(in, out);
		try (PDDocument doc = Loader.loadPDF(out)) {
			return doc.getDocumentInformation().getTitle();
		}
	}

	@Test
	void forbiddenContentGivesPlainPdfWithoutClaims() throws Exception {
		File in = new File(dir, "annot.pdf");
		try (PDDocument doc = TestPdfs.textDoc(1)) {
			PDAnnotationSquare square = new PDAnnotationSquare();
			square.setRectangle(new PDRectangle(300, 300, 100, 100));
			// constructAppearances gives the square an appearance stream, so the page carries a
			// drawn annotation.
			square.constructAppearances(doc);
			doc.getPage(0).getAnnotations().add(square);
			doc.save(in);
		}
		PdfDistiller d = new PdfDistiller();
		d.setStandard(PdfDistiller.Standard.PDFX);
		File out = new File(dir, "x.pdf");
		d.distill(in, out);
		try (PDDocument doc = Loader.loadPDF(out)) {
			// No GTS_PDFXVersion info entry and no output intents mean the output makes no PDF/X
			// claim.
			assertNull(doc.getDocumentInformation().getCustomMetadataValue("GTS_PDFXVersion"));
			assertTrue(doc.getDocumentCatalog().getOutputIntents().isEmpty());
		}
		d.setStandard(PdfDistiller.Standard.PDFA);
		d.distill(in, out);
		// The same instance is reused with PDF/A; part 0 means no PDF/A part was claimed for this
		// input.
		assertEquals(0, d.getPdfaPartUsed());
	}
}
