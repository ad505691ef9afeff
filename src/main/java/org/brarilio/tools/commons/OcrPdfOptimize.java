/*
 * Rewrites the scanned pages of a PDF with smaller images and saves the result to another file.
 * For each page a PageScan replays the content to find the image drawn and its placement;
 * optimizePage then checks it covers the crop box, converts it to gray when it holds little
 * colour, optionally removes the background and deskews, encodes it as CCITT or JPEG and puts it
 * under the same resource name. Pages left alone, and colour pages whose background was kept, are
 * recorded in the shared OcrOptimizeSkips by 1-based number.
 */
package org.brarilio.tools.commons;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.state.Concatenate;
import org.apache.pdfbox.contentstream.operator.state.Restore;
import org.apache.pdfbox.contentstream.operator.state.Save;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.CCITTFactory;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;
import org.brarilio.tools.commons.OcrOptimizeSkips.Reason;

/**
 * Makes the scanned pages of an OCR PDF smaller: a page that is one full-page image gets that image
 * stored again, as black and white or gray when it holds no colour, else as JPEG; on request its
 * background is removed and, while the page has no text layer yet, its skew straightened.
 */
public class OcrPdfOptimize {

	/**
	 * Used for both JPEG paths, colour and gray.
	 */
	private static final float JPEG_QUALITY = 0.75f;

	private final File in;
	private final File out;
	private boolean removeBackground;
	private boolean deskew;
	private double maxSkewAngle = 15;
	/**
	 * Filled during optimize() and handed out as is by getPagesNotOptimized().
	 */
	private final OcrOptimizeSkips skips = new OcrOptimizeSkips();

	public OcrPdfOptimize(File in, File out) {
		this.in = in;
		this.out = out;
	}

	public void setRemoveBackground(boolean removeBackground) {
		this.removeBackground = removeBackground;
	}

	public void setDeskew(boolean deskew) {
		this.deskew = deskew;
	}

	public void setMaxSkewAngle(double maxSkewAngle) {
		this.maxSkewAngle = maxSkewAngle;
	}

	public OcrOptimizeSkips getPagesNotOptimized() {
		return skips;
	}

	public void optimize() throws IOException {
		try (PDDocument doc = Loader.loadPDF(in)) {
			int number = 0;
			for (PDPage page : doc.getPages()) {
				optimizePage(doc, page, ++number);
			}
			// The whole document is saved even when no page changed.
			doc.save(out);
		}
	}

	private void optimizePage(PDDocument doc, PDPage page, int number) throws IOException {
		PageScan scan = new PageScan();
		scan.processPage(page);
		// Only a page that draws exactly one image, covering most of its crop box, counts as a
		// scan; the same image drawn twice counts as two.
		if (scan.images.size() != 1 || !coversPage(scan.imageMatrix, page.getCropBox())) {
			skips.getPages().put(number, Reason.NO_SCAN);
			return;
		}
		COSName name = scan.images.get(0);
		PDImageXObject original = (PDImageXObject) page.getResources().getXObject(name);
		BufferedImage image = original.getImage();
		boolean color = hasColor(image);
		boolean changed = false;
		if (!color) {
			image = gray(image);
		}
		if (removeBackground) {
			if (color) {
				// A colour page keeps its background but is still stored again as JPEG below.
				skips.getBackgroundPages().put(number, Reason.COLOR);
			} else {
				image = ImageUtils.removeBackground(image);
				changed = true;
			}
		}
		// decided before rotating, whose smoothed edges add gray
		boolean blackAndWhite = !color && isBlackAndWhite(image);
		// Deskewing is skipped on pages that already show text, since turning the image would move
		// it away from the text drawn over it.
		if (deskew && !scan.hasText) {
			double angle = new ImageDeskew(image).getSkewAngle();
			// An angle of 0 or one beyond maxSkewAngle leaves the image as is.
			if (angle != 0 && Math.abs(angle) <= maxSkewAngle) {
				image = ImageUtils.rotateImage(image, -angle);
				changed = true;
			}
		}
		PDImageXObject smaller;
		if (color) {
			smaller = JPEGFactory.createFromImage(doc, image, JPEG_QUALITY);
		} else if (blackAndWhite) {
			smaller = CCITTFactory.createFromImage(doc, blackAndWhite(image));
		} else {
			smaller = JPEGFactory.createFromImage(doc, image, JPEG_QUALITY);
		}
		// A page is left only when nothing was changed and the new stream is not shorter; a
		// changed image replaces the old one even if larger.
		if (!changed && smaller.getCOSObject().getLength() >= original.getCOSObject().getLength()) {
			skips.getPages().put(number, Reason.NOT_SMALLER);
			return;
		}
		// Stored under the same name, so the page's Do still draws it with the same matrix; every
		// image produced here keeps the original pixel size.
		page.getResources().put(name, smaller);
	}

	private static boolean coversPage(Matrix m, PDRectangle box) {
		Rectangle2D image = new Rectangle2D.Double(0, 0, 1, 1);
		// The image fills the unit square of image space; the current matrix maps it onto the
		// page, taken here as its bounding box.
		Rectangle2D drawn = m.createAffineTransform().createTransformedShape(image).getBounds2D();
		Rectangle2D page = new Rectangle2D.Double(box.getLowerLeftX(), box.getLowerLeftY(), box.getWidth(), box.getHeight());
		Rectangle2D common = drawn.createIntersection(page);
		// With no overlap the intersection has negative width and height, whose product is
		// positive, so the width test comes first. On a 595 x 842 crop box a full-width image 760
		// high covers 90.3% and counts.
		return common.getWidth() > 0 && common.getWidth() * common.getHeight() >= 0.9 * page.getWidth() * page.getHeight();
	}

	/** Whether more than one pixel in 200 is clearly coloured. */
	private static boolean hasColor(BufferedImage image) {
		// A single-component model is gray and cannot hold colour.
		if (image.getColorModel().getNumColorComponents() == 1) {
			return false;
		}
		long colored = 0;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int rgb = image.getRGB(x, y);
				int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
				// A pixel is coloured when two of its channels differ by more than 40.
				if (Math.max(Math.abs(r - g), Math.max(Math.abs(g - b), Math.abs(r - b))) > 40) {
					colored++;
				}
			}
		}
		// A 2000 x 3000 scan needs more than 30,000 coloured pixels.
		return colored * 200 > (long) image.getWidth() * image.getHeight();
	}

	private static BufferedImage gray(BufferedImage image) {
		if (image.getType() == BufferedImage.TYPE_BYTE_GRAY) {
			return image;
		}
		BufferedImage gray = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		// Drawing into a TYPE_BYTE_GRAY image lets Java2D convert the colours.
		gray.createGraphics().drawImage(image, 0, 0, null);
		return gray;
	}

	/** Whether fewer than one pixel in 100 lies between dark and light. */
	private static boolean isBlackAndWhite(BufferedImage gray) {
		int[] row = new int[gray.getWidth()];
		long between = 0;
		for (int y = 0; y < gray.getHeight(); y++) {
			for (int v : gray.getRaster().getSamples(0, y, row.length, 1, 0, row)) {
				// Values 49 to 207 count as between.
				if (v > 48 && v < 208) {
					between++;
				}
			}
		}
		return between * 100 < (long) row.length * gray.getHeight();
	}

	private static BufferedImage blackAndWhite(BufferedImage gray) {
		BufferedImage bw = new BufferedImage(gray.getWidth(), gray.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
		// Drawing into the 1-bit image maps each gray to black or white, the form CCITT encoding
		// takes.
		bw.createGraphics().drawImage(gray, 0, 0, null);
		return bw;
	}

	/** The images a page draws, the matrix of the last, and whether it shows text. */
	private static class PageScan extends PDFStreamEngine {
		final List<COSName> images = new ArrayList<>();
		Matrix imageMatrix;
		boolean hasText;

		PageScan() {
			// Only q, Q and cm are registered, enough to track the current matrix; Do is not, so
			// form XObjects are not entered and only images the page draws directly are found.
			addOperator(new Save(this));
			addOperator(new Restore(this));
			addOperator(new Concatenate(this));
		}

		@Override
		protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
			switch (operator.getName()) {
				case "Do":
					if (getResources().isImageXObject((COSName) operands.get(0))) {
						images.add((COSName) operands.get(0));
						// Cloned because the graphics state's matrix keeps changing as the stream
						// goes on.
						imageMatrix = getGraphicsState().getCurrentTransformationMatrix().clone();
					}
					break;
				case "Tj":
				case "TJ":
				case "'":
				case "\"":
					// Any text-showing operator counts, invisible OCR text included.
					hasText = true;
					break;
				default:
			}
			// Runs the registered operators; the rest go to PDFStreamEngine's handling of
			// unsupported ones.
			super.processOperator(operator, operands);
		}
	}
}
