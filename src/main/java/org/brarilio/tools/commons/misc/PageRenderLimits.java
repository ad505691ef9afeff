package org.brarilio.tools.commons.misc;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PageRenderLimits {

	/** Pixels of one page image (about 200 MB as RGB ints) and of its longer side (JPEG's limit). */
	private static final double MAX_PIXELS = 50_000_000, MAX_SIDE = 65_000;

	private static final int MIN_DPI = 18;

	public interface DpiRender {
		int render(int dpi) throws IOException;
	}

	/** The dpi, lowered so that the page image stays within the pixel limits. */
	public static int pageDpi(PDRectangle box, int dpi) {
		double w = box.getWidth() / 72 * dpi, h = box.getHeight() / 72 * dpi;
		double f = Math.min(Math.sqrt(MAX_PIXELS / (w * h)), MAX_SIDE / Math.max(w, h));
		return f < 1 ? Math.max(1, (int) (dpi * f)) : dpi;
	}

	/**
	 * Runs render at dpi; on OutOfMemoryError runs onOutOfMemory (when given) and tries again at
	 * two thirds of the dpi, down to MIN_DPI. Gives what render returns.
	 */
	public static int withDpiFallback(int dpi, DpiRender render, Runnable onOutOfMemory, String label) throws IOException {
		for (int d = dpi;; d = d * 2 / 3) {
			try {
				return render.render(d);
			} catch (OutOfMemoryError e) {
				if (d * 2 / 3 < MIN_DPI) {
					throw e;
				}
				System.err.println(label + ": out of memory at " + d + " dpi, trying " + d * 2 / 3 + " dpi");
				if (onOutOfMemory != null) {
					onOutOfMemory.run();
				}
			}
		}
	}

	/** A renderer that may subsample images larger than the output needs, which saves memory. */
	public static PDFRenderer createRenderer(PDDocument doc) {
		PDFRenderer renderer = new PDFRenderer(doc);
		renderer.setSubsamplingAllowed(true);
		return renderer;
	}
}
