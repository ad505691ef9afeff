/*
 * Copies a PDF to a new file with its document-level metadata cleared: the catalog's metadata
 * stream is set to null, and an existing document information dictionary is swapped for a new,
 * empty one before saving.
 */
package org.brarilio;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.brarilio.misc.AppArgs;

/**
 * Removes all metadata from a PDF
 * 
 *
 */
public class MetadataRemover {

	public static void main(String[] args) throws IOException {
		System.out.println("PDF24 Metadata Remover");
		System.out.println();

		Helper.setEmptyAccessibilityProvider();

		Helper.fixCmdLineArgsEnc(args);

		AppArgs appArgs = new AppArgs(args);

		// The first two returned elements are used as the input PDF and the output path; any
		// further ones are ignored.
		List<AppArgs.Element> files = appArgs.getAll(null);

		if (files.size() < 2) {
			System.err.println("Command line error. At least two arguments are required.");
			System.exit(-1);
		}

		File inputPdf = new File(files.get(0).getValue());
		if (!inputPdf.exists()) {
			System.err.println("Input PDF file does not exist: " + inputPdf);
			System.exit(-1);
		}

		File outputPdf = new File(files.get(1).getValue());

		// Try-with-resources closes the loaded document after saving, or when loading or saving
		// throws.
		try (PDDocument document = Loader.loadPDF(inputPdf)) {
			document.getDocumentCatalog().setMetadata(null);
			PDDocumentInformation information = document.getDocumentInformation();
			if (information != null) {
				document.setDocumentInformation(new PDDocumentInformation());
			}
			document.save(outputPdf);
		}

		System.out.println("Done");
	}

}
