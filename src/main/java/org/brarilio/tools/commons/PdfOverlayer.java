/*
 * The setters choose the blend mode, the position, the files per page kind, the rotation and
 * fitting. overlay then picks a file and a source page for each input page and calls draw, which
 * centres, rotates and scales the imported page and writes it before or after the page's content.
 * source and form cache loaded PDFs and imported pages, so each pair of file and page is imported
 * once and reused on every page that needs it. close closes the loaded overlay files but not the
 * input, which the caller owns and reads back through getOutputPDF.
 */
package org.brarilio.tools.commons;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.multipdf.LayerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageContentStream.AppendMode;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.blend.BlendMode;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.util.Matrix;

/**
 * Draws pages of other PDFs over or under the input's pages. A page gets its specific overlay,
 * else the first- or last-page one, else the even or odd one, else the all-pages one, else the
 * default one.
 */
public class PdfOverlayer implements Closeable {

	public enum Position {
		FOREGROUND, BACKGROUND
	}

	private PDDocument input;
	private PDExtendedGraphicsState blendState;
	/**
	 * APPEND draws after the page's content, so it lies on top; PREPEND draws before it, so it
	 * lies underneath.
	 */
	private AppendMode mode = AppendMode.APPEND;
	private String defaultFile, firstFile, lastFile, evenFile, oddFile, allFile;
	private boolean repeatLastPage;
	private String rotation = "0";
	private boolean fitToPage;
	private final Map<String, PDDocument> sources = new HashMap<>();
	/**
	 * Keyed "page:path", so page 0 and page 2 of one file are cached apart.
	 */
	private final Map<String, PDFormXObject> forms = new HashMap<>();
	/**
	 * A TreeSet, so the indexes come back in ascending order.
	 */
	private final Set<Integer> overlayed = new TreeSet<>();

	public void setInputPDF(PDDocument input) {
		this.input = input;
	}

	/** "default", or a PDF blend mode name such as "Multiply" */
	public void setOverlayMode(String mode) {
		// Cleared first so that "default" also undoes an earlier mode.
		blendState = null;
		if ("default".equals(mode))
			return;
		blendState = new PDExtendedGraphicsState();
		blendState.setBlendMode(BlendMode.getInstance(COSName.getPDFName(mode))); // unknown names: Normal
	}

	public void setOverlayPosition(Position position) {
		mode = position == Position.BACKGROUND ? AppendMode.PREPEND : AppendMode.APPEND;
	}

	public void setDefaultOverlayFile(String path) {
		defaultFile = path;
	}

	public void setFirstPageOverlayFile(String path) {
		firstFile = path;
	}

	public void setLastPageOverlayFile(String path) {
		lastFile = path;
	}

	public void setEvenPageOverlayFile(String path) {
		evenFile = path;
	}

	public void setOddPageOverlayFile(String path) {
		oddFile = path;
	}

	/** page i on page i; past its end its last page repeats, or the pages stay bare */
	public void setAllPagesOverlayFile(String path, boolean repeatLastPage) {
		allFile = path;
		this.repeatLastPage = repeatLastPage;
	}

	/** degrees counterclockwise, or "auto": the page's rotation, so it looks upright when shown */
	public void setOverlayRotation(String rotation) {
		this.rotation = rotation;
	}

	public void setFitToPage(boolean fitToPage) {
		this.fitToPage = fitToPage;
	}

	/** specificPageOverlayFiles: by 1-based page number */
	public void overlay(Map<Integer, String> specificPageOverlayFiles) throws IOException {
		int n = input.getNumberOfPages();
		for (int i = 0; i < n; i++) {
			// sourcePage stays 0 except for the all-pages file, so every other overlay uses its
			// file's first page.
			int num = i + 1, sourcePage = 0;
			String file = specificPageOverlayFiles.get(num);
			if (file == null && num == 1)
				file = firstFile;
			if (file == null && num == n)
				file = lastFile;
			if (file == null)
				file = num % 2 == 0 ? evenFile : oddFile;
			if (file == null && allFile != null) {
				int count = source(allFile).getNumberOfPages();
				if (i < count || repeatLastPage) {
					file = allFile;
					// Example: a 3-page file on input page index 5 with repeat gives page 2, its
					// last.
					sourcePage = Math.min(i, count - 1);
				}
			}
			if (file == null)
				file = defaultFile;
			if (file != null) {
				// The input page is changed in place.
				draw(input.getPage(i), form(file, sourcePage));
				overlayed.add(i);
			}
		}
	}

	public PDDocument getOutputPDF() {
		// The same document that was passed in, now with overlays drawn.
		return input;
	}

	/** 0-based */
	public Set<Integer> getOverlayedPageIndexes() {
		return overlayed;
	}

	@Override
	public void close() throws IOException {
		for (PDDocument doc : sources.values())
			doc.close();
	}

	private PDDocument source(String path) throws IOException {
		if (!sources.containsKey(path))
			sources.put(path, Loader.loadPDF(new File(path)));
		return sources.get(path);
	}

	private PDFormXObject form(String path, int page) throws IOException {
		String key = page + ":" + path;
		if (!forms.containsKey(key))
			forms.put(key, new LayerUtility(input).importPageAsForm(source(path), page));
		return forms.get(key);
	}

	private void draw(PDPage page, PDFormXObject form) throws IOException {
		// Bounds of the form as drawn, its own matrix applied.
		Rectangle2D box = form.getBBox().transform(form.getMatrix()).getBounds2D();
		// Any rotation other than "auto" must be an integer string, or parseInt throws.
		double angle = Math.toRadians("auto".equals(rotation) ? page.getRotation() : Integer.parseInt(rotation));
		Rectangle2D turned = AffineTransform.getRotateInstance(angle).createTransformedShape(box).getBounds2D();
		PDRectangle crop = page.getCropBox();
		// The rotated bounds are fitted inside the crop box. Example: an 842×595 overlay on a
		// 612×792 page at 0° scales by min(0.727, 1.331) = 0.727.
		double scale = fitToPage ? Math.min(crop.getWidth() / turned.getWidth(), crop.getHeight() / turned.getHeight()) : 1;
		// centred on the page
		AffineTransform at = AffineTransform.getTranslateInstance(crop.getLowerLeftX() + crop.getWidth() / 2,
				crop.getLowerLeftY() + crop.getHeight() / 2);
		at.scale(scale, scale);
		at.rotate(angle);
		// Applied to points last-first: the form's centre moves to the origin, then it is rotated,
		// scaled and moved to the crop box's centre.
		at.translate(-box.getCenterX(), -box.getCenterY());

		// Reset context is asked for only when appending, so that state left by the page's content
		// does not shift the overlay.
		try (PDPageContentStream cs = new PDPageContentStream(input, page, mode, true, mode == AppendMode.APPEND)) {
			// Saving and restoring keeps the blend state and matrix from reaching content drawn
			// later.
			cs.saveGraphicsState();
			if (blendState != null)
				cs.setGraphicsStateParameters(blendState);
			cs.transform(new Matrix(at));
			cs.drawForm(form);
			cs.restoreGraphicsState();
		}
	}
}
