package org.brarilio.tools.commons;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.brarilio.tools.commons.misc.OutlineWalker;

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
			if (doc.getDocumentCatalog().getDocumentOutline() != null) {
				unlinkRemoved(doc, doc.getDocumentCatalog().getDocumentOutline(), new OutlineWalker(), 1);
			}
			doc.save(out);
		}
	}

	// A bookmark to a removed page would lead nowhere and keep that page in the file.
	private static void unlinkRemoved(PDDocument doc, PDOutlineNode node, OutlineWalker w, int level) {
		for (PDOutlineItem item : w.children(node, level)) {
			PDPage page;
			try {
				page = item.findDestinationPage(doc);
			} catch (IOException | RuntimeException e) {
				page = null; // a damaged destination is left as it is
			}
			if (page != null && doc.getPages().indexOf(page) < 0) {
				item.setDestination((PDDestination) null);
				item.setAction(null);
			}
			unlinkRemoved(doc, item, w, level + 1);
		}
	}
}
