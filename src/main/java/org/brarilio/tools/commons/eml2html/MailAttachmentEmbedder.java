/*
 * Loads a PDF, turns each given file into an embedded-file specification keyed by its file name,
 * puts them all in a new embedded-files name tree in the catalog's name dictionary, and saves the
 * document back over the same PDF file. The whole PDF is read into memory first, so writing to its
 * own path later does not disturb the loaded document.
 */
package org.brarilio.tools.commons.eml2html;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;

public class MailAttachmentEmbedder {

	/** Attaches the files to the PDF as embedded files; gives how many. */
	public static int embed(File pdf, List<File> files) throws IOException {
		// An empty list leaves the PDF unread and unwritten.
		if (files.isEmpty()) {
			return 0;
		}
		try (PDDocument doc = Loader.loadPDF(Files.readAllBytes(pdf.toPath()))) {
			Map<String, PDComplexFileSpecification> specs = new HashMap<>();
			for (File f : files) {
				byte[] data = Files.readAllBytes(f.toPath());
				PDEmbeddedFile ef = new PDEmbeddedFile(doc, new ByteArrayInputStream(data));
				ef.setSize(data.length);
				PDComplexFileSpecification spec = new PDComplexFileSpecification();
				spec.setFile(f.getName());
				spec.setFileUnicode(f.getName());
				spec.setEmbeddedFile(ef);
				// Keyed by file name, so two files with the same name keep only the later one, and
				// the returned count is the number of distinct names.
				specs.put(f.getName(), spec);
			}
			PDEmbeddedFilesNameTreeNode tree = new PDEmbeddedFilesNameTreeNode();
			tree.setNames(specs);
			PDDocumentCatalog catalog = doc.getDocumentCatalog();
			// keeps the PDF's link destinations
			PDDocumentNameDictionary names = catalog.getNames();
			if (names == null) {
				names = new PDDocumentNameDictionary(catalog);
				catalog.setNames(names);
			}
			// Sets the EmbeddedFiles entry to this tree alone, so any attachments the PDF listed
			// there before are replaced.
			names.setEmbeddedFiles(tree);
			// read into memory, so writing over its file is safe
			try (OutputStream out = Files.newOutputStream(pdf.toPath())) {
				doc.save(out);
			}
			return specs.size();
		}
	}
}
