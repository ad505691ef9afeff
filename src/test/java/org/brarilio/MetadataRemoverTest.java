/*
 * Writes a one-page PDF with a title, an author and an XMP packet, runs MetadataRemover.main from
 * one file to another, and checks that the info fields and catalog metadata are gone while the
 * page count is kept.
 */
package org.brarilio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MetadataRemoverTest {

	@TempDir
	Path dir;

	@Test
	public void removesInfoAndXmp() throws Exception {
		File in = dir.resolve("in.pdf").toFile();
		try (PDDocument doc = TestPdfs.textDoc(1)) {
			doc.getDocumentInformation().setTitle("Secret title");
			doc.getDocumentInformation().setAuthor("Someone");
			// A minimal XMP packet, enough for getMetadata to be non-null before removal.
			doc.getDocumentCatalog().setMetadata(new PDMetadata(doc, new java.io.ByteArrayInputStream("<x:xmpmeta xmlns:x='adobe:ns:meta/'/>".getBytes())));
			doc.save(in);
		}
		File out = dir.resolve("out.pdf").toFile();
		MetadataRemover.main(new String[] { in.getPath(), out.getPath() });
		try (PDDocument doc = Loader.loadPDF(out)) {
			assertNull(doc.getDocumentInformation().getTitle());
			assertNull(doc.getDocumentInformation().getAuthor());
			assertNull(doc.getDocumentCatalog().getMetadata());
			// Stripping metadata must not drop content, so the single page must remain.
			assertEquals(1, doc.getNumberOfPages());
		}
	}
}
