/*
 * Saves a document with title T and author A, then updates it with author "" and subject "S" while
 * leaving title unset. An unset field keeps its value, an empty string removes the entry, and text
 * replaces it.
 */
package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.brarilio.TestPdfs;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfMetadataUpdaterTest {

	@Test
	void nullKeepsEmptyRemovesTextSets(@TempDir File dir) throws Exception {
		File in = new File(dir, "in.pdf"), out = new File(dir, "out.pdf");
		try (PDDocument doc = TestPdfs.textDoc(1)) {
			doc.getDocumentInformation().setTitle("T");
			doc.getDocumentInformation().setAuthor("A");
			doc.save(in);
		}
		PdfMetadataUpdater updater = new PdfMetadataUpdater();
		// After reloading, the author reads as null, so an empty string deletes the entry rather
		// than storing an empty one.
		updater.setAuthor("");
		updater.setSubject("S");
		updater.update(in, out);
		try (PDDocument doc = Loader.loadPDF(out)) {
			PDDocumentInformation info = doc.getDocumentInformation();
			assertEquals("T", info.getTitle());
			assertNull(info.getAuthor());
			assertEquals("S", info.getSubject());
		}
	}
}
