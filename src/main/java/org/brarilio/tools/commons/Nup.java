/*
 * Lays the pages of one PDF out as a grid on new sheets, several per sheet, and saves them as
 * another PDF. Setters fill the options; run() then picks the sheet orientation, calls layout() to
 * compute sheet and cell sizes into fields that fit(), turn(), scale() and place() all read, and
 * draws each page as a form into its cell. layout() must run before any of those four, since they
 * use cellW and cellH.
 */
package org.brarilio.tools.commons;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.multipdf.LayerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.util.Matrix;
import org.brarilio.tools.commons.misc.SizeHelper;

/** Puts several pages on each sheet, in a grid of cells. */
public class Nup {

	private static final float GAP = 10; // points between cells and at the sheet edges, times marginScale

	private final File in, out;
	private int pagesPerSheet = 2;
	private boolean autoLandscape = true, landscape, drawBorders, rightToLeft, repeatPages;
	private Color borderColor = Color.BLACK;
	private float borderWidth = 0.5f, marginScale = 1;
	private int pageOrderMode;
	private String paperSize = "A4";
	private Boolean sheetLandscape; // null: the orientation that fits the pages best

	// the layout: sheet size, grid and cell size
	private float sheetW, sheetH, cellW, cellH, gap;
	private int cols, rows;

	public Nup(File in, File out) {
		this.in = in;
		this.out = out;
	}

	public void run() throws IOException {
		try (PDDocument src = Loader.loadPDF(in); PDDocument dst = new PDDocument()) {
			int n = src.getNumberOfPages();
			// With no orientation set, the one whose cells give the larger summed scale wins,
			// portrait on a tie; the result is stored in the field, so a later run() keeps it.
			if (sheetLandscape == null) {
				layout(false);
				double portraitFit = fit(src);
				layout(true);
				sheetLandscape = fit(src) > portraitFit;
			}
			layout(sheetLandscape);

			LayerUtility layers = new LayerUtility(dst);
			PDFormXObject[] forms = new PDFormXObject[n];
			// With repeatPages each page gets its own sheet filled with copies of it; otherwise
			// pages go in order and the count rounds up, e.g. 5 pages at 2 per sheet make 3
			// sheets, the last cell left empty by the break below.
			int sheets = repeatPages ? n : (n + pagesPerSheet - 1) / pagesPerSheet;
			for (int s = 0; s < sheets; s++) {
				PDPage sheet = new PDPage(new PDRectangle(sheetW, sheetH));
				dst.addPage(sheet);
				try (PDPageContentStream cs = new PDPageContentStream(dst, sheet)) {
					for (int k = 0; k < pagesPerSheet; k++) {
						int i = repeatPages ? s : s * pagesPerSheet + k;
						if (i >= n) {
							break;
						}
						// Row-first fills each row left to right, column-first each column top
						// down: in a 2 x 2 grid the second page goes to row 0, column 1 in mode 0
						// and to row 1, column 0 in mode 1.
						int row = pageOrderMode == 1 ? k % rows : k / cols;
						int col = pageOrderMode == 1 ? k / rows : k % cols;
						if (rightToLeft) {
							col = cols - 1 - col;
						}
						// PDF y grows upward, so row 0 is placed at the top: its cell starts cellH
						// + gap below the sheet's top edge.
						float x = gap + col * (cellW + gap), y = sheetH - (row + 1) * (cellH + gap);
						// Each page is imported once and reused, as repeatPages needs; its matrix
						// is reset to identity so that place() alone maps it, and its box becomes
						// the crop box, which clips what is drawn.
						if (forms[i] == null) {
							forms[i] = layers.importPageAsForm(src, i);
							forms[i].setMatrix(new AffineTransform());
							forms[i].setBBox(src.getPage(i).getCropBox());
						}
						// The page transform stays inside save and restore so the border below is
						// drawn in sheet coordinates.
						cs.saveGraphicsState();
						cs.transform(new Matrix(place(src.getPage(i), x, y)));
						cs.drawForm(forms[i]);
						cs.restoreGraphicsState();
						if (drawBorders) {
							cs.setStrokingColor(borderColor);
							cs.setLineWidth(borderWidth);
							cs.addRect(x, y, cellW, cellH);
							cs.stroke();
						}
					}
				}
			}
			dst.save(out);
		}
	}

	/** Sheet and cells for the orientation; the grid has more cells along the sheet's longer side. */
	private void layout(boolean sheetIsLandscape) {
		PDRectangle paper = SizeHelper.pageSizeToRect(paperSize, PDRectangle.A4);
		float shortSide = Math.min(paper.getWidth(), paper.getHeight()), longSide = Math.max(paper.getWidth(), paper.getHeight());
		sheetW = sheetIsLandscape ? longSide : shortSide;
		sheetH = sheetIsLandscape ? shortSide : longSide;
		// few is the largest divisor of pagesPerSheet not above its square root: 6 gives 2, so a
		// landscape sheet gets 3 columns by 2 rows and a portrait one 2 by 3; a prime such as 7
		// gives 1, a single row or column.
		int few = (int) Math.sqrt(pagesPerSheet);
		while (pagesPerSheet % few != 0) {
			few--;
		}
		cols = sheetIsLandscape ? pagesPerSheet / few : few;
		rows = pagesPerSheet / cols;
		gap = GAP * marginScale;
		// Gaps surround every cell: on A4 portrait with 2 pages per sheet and gap 10, cellW =
		// 595.28 - 2 * 10 = 575.28 and cellH = (841.89 - 3 * 10) / 2, about 405.9.
		cellW = (sheetW - (cols + 1) * gap) / cols;
		cellH = (sheetH - (rows + 1) * gap) / rows;
	}

	/** How well the pages fit the cells: the sum of their scales, turned ones a little less. */
	private double fit(PDDocument src) {
		double sum = 0;
		for (PDPage page : src.getPages()) {
			float[] wh = PdfConverterBase.pageSize(page);
			boolean turn = turn(wh[0], wh[1]);
			// The 0.99 lets an unturned layout win where turning gains almost nothing.
			sum += scale(wh[0], wh[1], turn) * (turn ? 0.99 : 1);
		}
		return sum;
	}

	private boolean turn(float w, float h) {
		// In auto mode a page turns only when that makes it more than about 1% larger: a 595 x 842
		// page in a 575.28 x 405.9 cell scales 0.482 upright and 0.682 turned, so it turns.
		// Otherwise the landscape flag turns every page or none.
		return autoLandscape ? 0.99 * scale(w, h, true) > scale(w, h, false) : landscape;
	}

	private double scale(float w, float h, boolean turn) {
		// The largest uniform factor that fits the page, or its turned extent, into the cell.
		return turn ? Math.min(cellW / h, cellH / w) : Math.min(cellW / w, cellH / h);
	}

	/** Maps the page's crop box, turned by its /Rotate (and 90° more if turned), centred into the cell at x, y. */
	private AffineTransform place(PDPage page, float x, float y) {
		PDRectangle box = page.getCropBox();
		float w = box.getWidth(), h = box.getHeight();
		float[] wh = PdfConverterBase.pageSize(page);
		boolean turn = turn(wh[0], wh[1]);
		double s = scale(wh[0], wh[1], turn);
		// A turned page adds a quarter turn to its own /Rotate; at 90 or 270 the drawn width and
		// height swap, which the centring below uses.
		int rotation = (page.getRotation() + (turn ? 90 : 0)) % 360;
		boolean sideways = rotation % 180 != 0;
		AffineTransform at = AffineTransform.getTranslateInstance(x + (cellW - (sideways ? h : w) * s) / 2,
				y + (cellH - (sideways ? w : h) * s) / 2);
		at.scale(s, s);
		switch (rotation) { // clockwise turns of the box [0, w] x [0, h]
			// For 90, (x, y) goes to (y, w - x), so the box becomes [0, h] x [0, w] with its
			// top-left corner at the top right.
			case 90: at.concatenate(new AffineTransform(0, -1, 1, 0, 0, w)); break;
			case 180: at.concatenate(new AffineTransform(-1, 0, 0, -1, w, h)); break;
			case 270: at.concatenate(new AffineTransform(0, 1, -1, 0, h, 0)); break;
		}
		// Applied first to each point: moves the crop box's lower-left corner to the origin, so
		// the turns above work on [0, w] x [0, h].
		at.translate(-box.getLowerLeftX(), -box.getLowerLeftY());
		return at;
	}

	public void setAutoLandscapeMode(boolean autoLandscape) {
		this.autoLandscape = autoLandscape;
	}

	/**
	 * Read only when auto landscape is off.
	 */
	public void setLandscapeMode(boolean landscape) {
		this.landscape = landscape;
	}

	public void setPagesPerSheet(int pagesPerSheet) {
		this.pagesPerSheet = pagesPerSheet;
	}

	public void setBorderColor(Color borderColor) {
		this.borderColor = borderColor;
	}

	public void setBorderWidth(float borderWidth) {
		this.borderWidth = borderWidth;
	}

	public void setDrawBorders(boolean drawBorders) {
		this.drawBorders = drawBorders;
	}

	public void setMarginScale(float marginScale) {
		this.marginScale = marginScale;
	}

	/** 0: rows first, 1: columns first. */
	public void setPageOrderMode(int pageOrderMode) {
		this.pageOrderMode = pageOrderMode;
	}

	public void setPaperSize(String paperSize) {
		this.paperSize = paperSize;
	}

	/**
	 * Fixes the sheet orientation, so run() skips comparing fits.
	 */
	public void setSheetLandscape(boolean sheetLandscape) {
		this.sheetLandscape = sheetLandscape;
	}

	public void setRightToLeft(boolean rightToLeft) {
		this.rightToLeft = rightToLeft;
	}

	public void setRepeatPages(boolean repeatPages) {
		this.repeatPages = repeatPages;
	}
}
