package org.brarilio.tools.commons;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

/** Writes a copy of a PDF without, or with only, the listed pages (1-based; others ignored). */
public class PdfPageRemover {

	private final File in;

	public PdfPageRemover(File in) {
		this.in = in;
	}

	public void removePages(int[] pages, File out) throws IOException {
		write(pages, false, out);
	}

	public void keepPages(int[] pages, File out) throws IOException {
		write(pages, true, out);
	}

	private void write(int[] pages, boolean keepListed, File out) throws IOException {
		try (PDDocument doc = Loader.loadPDF(in)) {
			// from the end, so the indexes still to visit stay valid
			for (int i = doc.getNumberOfPages(); i >= 1; i--) {
				int page = i;
				if (Arrays.stream(pages).anyMatch(p -> p == page) != keepListed) {
					doc.removePage(i - 1);
				}
			}
			doc.save(out);
		}
	}
}
