/*
 * Loads a PDF, scales each page's content onto the given paper size, and saves the result to a new
 * file. scale prepends a scale-and-translate with a clip to the crop box and appends the matching
 * restore, moves annotation rectangles by the same transform, then sets the media box to the paper
 * and drops the other page boxes.
 */
package org.brarilio.tools.commons;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageContentStream.AppendMode;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.util.Matrix;

/** Scales every page of a PDF onto one paper size. */
public class PdfPageSizeChanger {

	private final PDRectangle size;
	private final String orientation;

	/** orientation: "portrait", "landscape", or "auto" for each page's own. */
	public PdfPageSizeChanger(PDRectangle size, String orientation) {
		this.size = size;
		this.orientation = orientation;
	}

	public void processPdf(File inFile, File outFile) throws IOException {
		try (PDDocument doc = Loader.loadPDF(inFile)) {
			for (PDPage page : doc.getPages()) {
				// The result is not checked; a page without area is saved unchanged.
				scale(doc, page, size, orientation);
			}
			doc.save(outFile);
		}
	}

	/** Fits the page's visible area into size, centred, keeping its rotation; false for no area. */
	static boolean scale(PDDocument doc, PDPage page, PDRectangle size, String orientation) throws IOException {
		PDRectangle box = page.getCropBox();
		if (box.getWidth() <= 0 || box.getHeight() <= 0) {
			return false;
		}
		// True for 90 or 270, where shown width and height are swapped against the unrotated
		// space.
		boolean turned = page.getRotation() % 180 != 0;
		// For auto, a box wider than tall counts as landscape unless the page is turned: 800 x 600
		// at rotation 90 is shown portrait.
		boolean landscape = orientation.equals("landscape")
				|| (!orientation.equals("portrait") && (box.getWidth() > box.getHeight()) != turned);
		// width and height in the page's unrotated space
		float w = size.getWidth();
		float h = size.getHeight();
		// Swaps when the paper's shape differs from the wanted shape in unrotated space: 595 x 842
		// for an unturned landscape page becomes 842 x 595.
		if ((w > h) != (landscape != turned)) {
			w = size.getHeight();
			h = size.getWidth();
		}
		// One factor for both axes keeps the aspect: a 600 x 400 box into 842 x 595 gives
		// min(1.403, 1.4875) = 1.403.
		float s = Math.min(w / box.getWidth(), h / box.getHeight());
		float tx = (w - box.getWidth() * s) / 2 - box.getLowerLeftX() * s;
		float ty = (h - box.getHeight() * s) / 2 - box.getLowerLeftY() * s;

		// Prepended so the transform and clip cover all existing content; the appended restore
		// then closes the saved state after it.
		try (PDPageContentStream cs = new PDPageContentStream(doc, page, AppendMode.PREPEND, true)) {
			cs.saveGraphicsState();
			cs.transform(new Matrix(s, 0, 0, s, tx, ty));
			cs.addRect(box.getLowerLeftX(), box.getLowerLeftY(), box.getWidth(), box.getHeight());
			cs.clip();
		}
		try (PDPageContentStream cs = new PDPageContentStream(doc, page, AppendMode.APPEND, true)) {
			cs.restoreGraphicsState();
		}
		for (PDAnnotation annot : page.getAnnotations()) {
			PDRectangle r = annot.getRectangle();
			if (r != null) {
				annot.setRectangle(new PDRectangle(r.getLowerLeftX() * s + tx, r.getLowerLeftY() * s + ty,
						r.getWidth() * s, r.getHeight() * s));
			}
		}
		// The new box starts at 0,0, matching the translation, and removing the crop box lets it
		// default to this box.
		page.setMediaBox(new PDRectangle(w, h));
		for (COSName name : new COSName[] { COSName.CROP_BOX, COSName.BLEED_BOX, COSName.TRIM_BOX, COSName.ART_BOX }) {
			page.getCOSObject().removeItem(name);
		}
		return true;
	}
}
