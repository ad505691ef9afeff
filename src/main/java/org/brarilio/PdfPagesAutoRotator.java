/*
 * Loads the input PDF, lets AutoPageRotation analyze it and then update the page rotations on the
 * same document, and saves the result to the output path.
 */
package org.brarilio;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.brarilio.misc.AppArgs;
import org.brarilio.tools.commons.AutoPageRotation;

/**
 * Automatically rotates pages in the direction of the text contents
 * 
 *
 */
public class PdfPagesAutoRotator {

	public static void main(String[] args) throws IOException {
		System.out.println("PDF24 PDF Pages Auto Rotator");
		System.out.println();

		Helper.setEmptyAccessibilityProvider();

		Helper.fixCmdLineArgsEnc(args);

		AppArgs appArgs = new AppArgs(args);

		List<AppArgs.Element> files = appArgs.getAll(null);

		if (files.size() < 2) {
			System.err.println("Command line error");
			System.exit(-1);
		}

		File input = new File(files.get(0).getValue());
		// Only the input is checked; the output path is used as given.
		if (!input.exists()) {
			System.err.println("Input file does not exist");
			System.exit(-1);
		}
		File output = new File(files.get(1).getValue());

		try (PDDocument pdfDoc = Loader.loadPDF(input)) {
			AutoPageRotation autoRot = new AutoPageRotation(pdfDoc);
			// analyze() runs before updateRotations(), and saving happens inside the try block
			// while the document is still open.
			autoRot.analyze();
			autoRot.updateRotations();
			pdfDoc.save(output);
		}
	}

}
