/*
 * cropPages loads the PDF and sets one crop box per page. With no auto mode, it uses the chosen
 * page box less the margins, turned by cut to match the page's rotation. With an auto mode,
 * content renders each page, bounds its non-white pixels, and maps them back to points. union
 * merges these bounds for "document" mode, and intersect keeps the padded result inside the page
 * box. The setters must be called before cropPages, which reads their fields.
 */
package org.brarilio.tools.commons;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/** Sets each page's crop box: a page box cut by margins, or the page content plus padding. */
public class PdfCropper {

	/** Margins in points, as seen on the displayed page. */
	public static class Margins {
		final double left, top, right, bottom;

		Margins(double left, double top, double right, double bottom) {
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}
	}

	/**
	 * At 72 dpi one pixel equals one point, so pixel bounds convert by dividing by 1.
	 */
	private static final float SCALE = 1; // content search at 72 dpi

	private String pageBox = "cropBox";
	private Margins margins = new Margins(0, 0, 0, 0);
	private String autoMode;
	private double padding;

	public static double mm2pt(double mm) {
		// 25.4 mm make an inch of 72 points: 10 mm give 28.35 pt.
		return mm * 72 / 25.4;
	}

	public static Margins makeMarginsForMillimeter(double left, double top, double right, double bottom) {
		return new Margins(mm2pt(left), mm2pt(top), mm2pt(right), mm2pt(bottom));
	}

	/** "cropBox", "mediaBox", "trimBox", "bleedBox" or "artBox". */
	public void setPageBox(String pageBox) {
		this.pageBox = pageBox;
	}

	public void setDefaultMargins(Margins margins) {
		this.margins = margins;
	}

	/** mode null: margins; "page": each page to its content; "document": all pages to all content. */
	public void setAutoMargins(String mode, double paddingPt) {
		this.autoMode = mode;
		this.padding = paddingPt;
	}

	public void cropPages(File in, File out) throws IOException {
		try (PDDocument doc = Loader.loadPDF(in)) {
			// Entries stay null for pages without content, or for every page when no auto mode is
			// set.
			PDRectangle[] content = new PDRectangle[doc.getNumberOfPages()];
			PDRectangle all = null;
			if (autoMode != null) {
				PDFRenderer renderer = new PDFRenderer(doc);
				for (int i = 0; i < content.length; i++) {
					content[i] = content(renderer, doc.getPage(i), i);
					all = union(all, content[i]);
				}
			}
			for (int i = 0; i < content.length; i++) {
				PDPage page = doc.getPage(i);
				PDRectangle box = box(page);
				// In "document" mode every page gets the same union box, so facing pages crop
				// alike.
				PDRectangle c = "document".equals(autoMode) ? all : content[i];
				if (autoMode == null) {
					page.setCropBox(cut(box, margins, page.getRotation()));
				} else if (c != null) {
					float p = (float) padding;
					// Example: content at 50,40 sized 512×712 with 10 pt padding gives 40,30 sized
					// 532×732, then clipped to the page box.
					page.setCropBox(intersect(box, new PDRectangle(c.getLowerLeftX() - p, c.getLowerLeftY() - p,
							c.getWidth() + 2 * p, c.getHeight() + 2 * p)));
				}
			}
			doc.save(out);
		}
	}

	private PDRectangle box(PDPage page) {
		switch (pageBox) {
			case "mediaBox": return page.getMediaBox();
			case "trimBox": return page.getTrimBox();
			case "bleedBox": return page.getBleedBox();
			case "artBox": return page.getArtBox();
			// Any other name, "cropBox" included, falls back to the crop box.
			default: return page.getCropBox();
		}
	}

	/** The box less the margins, turned with the page's /Rotate so they apply to the displayed sides. */
	private static PDRectangle cut(PDRectangle box, Margins m, int rotation) {
		double[] shown = {m.left, m.top, m.right, m.bottom};
		double[] b = new double[4];
		for (int i = 0; i < 4; i++) {
			// Shown margins are in order left, top, right, bottom. With rotation 90, the shift of
			// 1 makes user-space left take the shown top, bottom take the shown left, and so on.
			// For 0 the order stays as given.
			b[i] = shown[(i + rotation / 90) % 4];
		}
		return new PDRectangle((float) (box.getLowerLeftX() + b[0]), (float) (box.getLowerLeftY() + b[3]),
				(float) Math.max(1, box.getWidth() - b[0] - b[2]), (float) Math.max(1, box.getHeight() - b[1] - b[3]));
	}

	/** The bounds of the page's non-white pixels in its user space, or null when there are none. */
	private static PDRectangle content(PDFRenderer renderer, PDPage page, int index) throws IOException {
		BufferedImage img = BlackenSecurity.renderUnrotated(renderer, page, index, 72 * SCALE, ImageType.GRAY);
		Raster r = img.getRaster();
		// x1 of -1 marks that no pixel has been found yet.
		int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = -1, y1 = -1;
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				// Gray samples below 250 of 255 count as content, which ignores near-white noise.
				if (r.getSample(x, y, 0) < 250) {
					x0 = Math.min(x0, x);
					x1 = Math.max(x1, x);
					y0 = Math.min(y0, y);
					y1 = Math.max(y1, y);
				}
			}
		}
		if (x1 < 0) {
			return null;
		}
		PDRectangle crop = page.getCropBox();
		// Image rows run downward while PDF y runs upward, so the bottom edge is the crop box's
		// top less the last row plus one. Example: crop 0,0,612,792 with rows 40 to 751 gives y 40
		// and height 712.
		return new PDRectangle(crop.getLowerLeftX() + x0 / SCALE, crop.getUpperRightY() - (y1 + 1) / SCALE,
				(x1 + 1 - x0) / SCALE, (y1 + 1 - y0) / SCALE);
	}

	private static PDRectangle union(PDRectangle a, PDRectangle b) {
		if (a == null || b == null) {
			// A null side means "nothing yet", so the other is returned unchanged.
			return a == null ? b : a;
		}
		float x0 = Math.min(a.getLowerLeftX(), b.getLowerLeftX()), y0 = Math.min(a.getLowerLeftY(), b.getLowerLeftY());
		return new PDRectangle(x0, y0, Math.max(a.getUpperRightX(), b.getUpperRightX()) - x0,
				Math.max(a.getUpperRightY(), b.getUpperRightY()) - y0);
	}

	private static PDRectangle intersect(PDRectangle a, PDRectangle b) {
		float x0 = Math.max(a.getLowerLeftX(), b.getLowerLeftX()), y0 = Math.max(a.getLowerLeftY(), b.getLowerLeftY());
		// Width and height never fall below 1, even when the rectangles do not overlap.
		return new PDRectangle(x0, y0, Math.max(1, Math.min(a.getUpperRightX(), b.getUpperRightX()) - x0),
				Math.max(1, Math.min(a.getUpperRightY(), b.getUpperRightY()) - y0));
	}
}
