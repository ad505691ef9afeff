package org.brarilio.tools.commons.pdfdistiller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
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
			fs.setEmbeddedFile(new PDEmbeddedFile(doc, new ByteArrayInputStream("hi".getBytes())));
			PDEmbeddedFilesNameTreeNode tree = new PDEmbeddedFilesNameTreeNode();
			tree.setNames(Map.of("a.txt", fs));
			new PDDocumentNameDictionary(doc.getDocumentCatalog()).setEmbeddedFiles(tree);
			doc.save(in);
		}
		for (boolean auto : new boolean[] { true, false }) {
			PdfDistiller d = new PdfDistiller();
			d.setStandard(PdfDistiller.Standard.PDFA);
			d.setPdfaAttachmentsAuto(auto);
			d.setPdfaRemoveForbiddenAttachments(!auto);
			File out = new File(dir, auto + ".pdf");
			d.distill(in, out);
			assertEquals(auto ? 3 : 2, d.getPdfaPartUsed());
			assertEquals(auto ? 0 : 1, d.getPdfaAttachmentsRemoved());
			try (PDDocument doc = Loader.loadPDF(out)) {
				assertEquals(auto, doc.getDocumentCatalog().getNames() != null);
			}
		}
	}

	@Test
	void pdfxFallbackTitleOnlyWhenTheDocumentHasNone() throws Exception {
		File in = TestPdfs.textPdf(dir, "in.pdf", 1);
		assertEquals("Fallback", pdfxTitle(in, ""));
		assertEquals("Given", pdfxTitle(in, "Given"));
		File own = new File(dir, "own.pdf");
		try (PDDocument doc = Loader.loadPDF(in)) {
			doc.getDocumentInformation().setTitle("Own");
			doc.save(own);
		}
		assertEquals("Own", pdfxTitle(own, ""));
	}

	private String pdfxTitle(File in, String title) throws Exception {
		PdfDistiller d = new PdfDistiller();
		d.setStandard(PdfDistiller.Standard.PDFX);
		d.setPdfxTitle(title, "Fallback");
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
			square.constructAppearances(doc);
			doc.getPage(0).getAnnotations().add(square);
			doc.save(in);
		}
		PdfDistiller d = new PdfDistiller();
		d.setStandard(PdfDistiller.Standard.PDFX);
		File out = new File(dir, "x.pdf");
		d.distill(in, out);
		try (PDDocument doc = Loader.loadPDF(out)) {
			assertNull(doc.getDocumentInformation().getCustomMetadataValue("GTS_PDFXVersion"));
			assertTrue(doc.getDocumentCatalog().getOutputIntents().isEmpty());
		}
		d.setStandard(PdfDistiller.Standard.PDFA);
		d.distill(in, out);
		assertEquals(0, d.getPdfaPartUsed());
	}
}
