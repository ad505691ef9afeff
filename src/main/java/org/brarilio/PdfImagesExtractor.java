/*
 * Checks that the input PDF and the output folder both exist, then runs PdfImageExtract through an
 * anonymous subclass. Its two hooks choose where each image is written and print the running count
 * of files.
 */
package org.brarilio;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.brarilio.misc.AppArgs;
import org.brarilio.tools.commons.PdfImageExtract;

/**
 * Extracts images from a PDF
 * 
 *
 */
public class PdfImagesExtractor {

	public static void main(String[] args) throws IOException {
		System.out.println("PDF24 PDF Images Extractor");
		System.out.println();

		Helper.setEmptyAccessibilityProvider();

		Helper.fixCmdLineArgsEnc(args);

		AppArgs appArgs = new AppArgs(args);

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

		File outputFolder = new File(files.get(1).getValue());
		if (!outputFolder.exists()) {
			System.err.println("Output folder does not exist: " + outputFolder);
			System.exit(-1);
		}

		// The prefix option defaults to an empty string, which gives plain numeric names.
		String imgFilePrefix = appArgs.get("prefix").getValue("");

		PdfImageExtract imgExtract = new PdfImageExtract(inputPdf) {
			@Override
			protected File makeImageFile(int imgNum, String extension) {
				// For prefix "img_", image number 3 and extension "png", this yields img_3.png
				// inside the output folder.
				File f = new File(outputFolder, imgFilePrefix + imgNum + "." + extension);
				System.out.println("Writing file: " + f);
				return f;
			}

			@Override
			protected void outputFileAdded(File imageFile) {
				// After each added file, the size of getImgFiles() is reported as the running
				// count.
				int numImages = getImgFiles().size();
				System.out.println("Number images: " + numImages);
			}

		};
		imgExtract.extractImages();

		System.out.println("Done");
	}

}
