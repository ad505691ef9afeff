package org.brarilio.tools.commons;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageContentStream.AppendMode;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.PDVectorFont;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.filetypedetector.FileType;
import org.apache.pdfbox.util.filetypedetector.FileTypeDetector;
import org.brarilio.tools.commons.text.FontFallback;
import org.brarilio.tools.commons.text.FontFallback.Run;
import org.brarilio.tools.commons.text.StampFont;

/**
 * Stamps a line of text or an image onto pages, placed on the page as it is shown (crop box and
 * rotation): the stamp's bounding box, after its rotation, goes to one of nine positions, spaceX
 * and spaceY (mm) away from the page edges next to it.
 */
public class PdfPageTextStamper {

	private static final String[] ROWS = { "top", "middle", "bottom" };
	private static final String[] COLS = { "left", "center", "right" };

	private String text = "";
	private FontFallback fonts;
	private double fontSize = 12;
	private Color color = Color.BLACK;
	private double alpha = 1;
	private double angle = 0;
	private String row = "middle";
	private String col = "center";
	private double spaceX;
	private double spaceY;
	private boolean background;
	private boolean paths;
	private byte[] image;
	private double imageWidthPercent = 40;
	private PDImageXObject imageObj;
	private PDDocument imageDoc;

	public void setText(String text) {
		this.text = text;
	}

	public void setFontFallback(FontFallback fonts) {
		this.fonts = fonts;
	}

	public void setFontSize(double fontSize) {
		this.fontSize = fontSize;
	}

	/** "#RRGGBB"; anything else is black. */
	public void setColor(String color) {
		try {
			this.color = Color.decode(color);
		} catch (NumberFormatException e) {
			this.color = Color.BLACK;
		}
	}

	public void setAlpha(double alpha) {
		this.alpha = alpha;
	}

	/** Degrees counterclockwise; NaN: along the page's diagonal at middle-center, else 0. */
	public void setAngle(double angle) {
		this.angle = angle;
	}

	/** "top", "middle" or "bottom", a hyphen, "left", "center" or "right". */
	public void setPos(String pos) {
		String[] p = pos.split("-", 2);
		row = p[0];
		col = p.length > 1 ? p[1] : "center";
	}

	/** 2 to the power of 1 + 3 * row + column: 2 top-left, 4 top-center, 8 top-right, 16 middle-left … */
	public void setPos(int pos) {
		int i = Math.max(0, Math.min(8, Integer.numberOfTrailingZeros(pos) - 1));
		row = ROWS[i / 3];
		col = COLS[i % 3];
	}

	public void setSpaceX(double mm) {
		spaceX = mm;
	}

	public void setSpaceY(double mm) {
		spaceY = mm;
	}

	/** "background" puts the stamp under the page's content, else over it. */
	public void setZPos(String zPos) {
		background = "background".equalsIgnoreCase(zPos);
	}

	/** "paths" draws the glyph outlines (not selectable), else real text. */
	public void setTextMode(String mode) {
		paths = "paths".equalsIgnoreCase(mode);
	}

	public void setImage(byte[] image) {
		this.image = image;
	}

	public void setImageWidthPercent(double percent) {
		imageWidthPercent = percent;
	}

	public static double mmToPt(double mm) {
		return mm / 25.4 * 72;
	}

	/** The width of text in pt at the current font size. */
	public double getTextWidth(PDDocument doc, String text) throws IOException {
		return width(doc, fonts.runs(text));
	}

	private double width(PDDocument doc, List<Run> runs) throws IOException {
		double w = 0;
		for (Run r : runs) {
			w += r.font().font(doc).getStringWidth(r.text()) / 1000 * fontSize;
		}
		return w;
	}

	public void processPage(PDDocument doc, PDPage page) throws IOException {
		List<Run> runs = image == null ? fonts.runs(text) : List.of();
		if (image == null && runs.isEmpty()) {
			return;
		}

		// From the page as shown (origin bottom-left, pw x ph) to user space.
		PDRectangle box = page.getCropBox();
		float bw = box.getWidth();
		float bh = box.getHeight();
		int rot = ((page.getRotation() % 360) + 360) % 360;
		double pw = rot % 180 == 0 ? bw : bh;
		double ph = rot % 180 == 0 ? bh : bw;
		AffineTransform at = AffineTransform.getTranslateInstance(box.getLowerLeftX(), box.getLowerLeftY());
		switch (rot) {
			case 90 -> at.concatenate(new AffineTransform(0, 1, -1, 0, bw, 0));
			case 180 -> at.concatenate(new AffineTransform(-1, 0, 0, -1, bw, bh));
			case 270 -> at.concatenate(new AffineTransform(0, -1, 1, 0, 0, bh));
			default -> { }
		}

		// The stamp's box with the text's baseline (or the image's corner) at the origin.
		Rectangle2D local;
		if (image != null) {
			if (imageDoc != doc) {
				// ImageIO can't read every JPEG that PDFBox embeds as it is
				BufferedImage read = FileTypeDetector.detectFileType(image) == FileType.JPEG ? null
						: ImageIO.read(new ByteArrayInputStream(image));
				imageObj = read != null && ImageUtils.isColorBinary(read) ? ImageUtils.createLossless(doc, read)
						: PDImageXObject.createFromByteArray(doc, image, "stamp");
				imageDoc = doc;
			}
			double w = pw * imageWidthPercent / 100;
			local = new Rectangle2D.Double(0, 0, w, w * imageObj.getHeight() / imageObj.getWidth());
		} else {
			// The primary font's ascent and descent, so that lines stamped alike align.
			StampFont main = fonts.getPrimary() != null ? fonts.getPrimary() : runs.get(0).font();
			PDFontDescriptor fd = main.font(doc).getFontDescriptor();
			double asc = fd != null && fd.getAscent() > 0 ? fd.getAscent() / 1000 : 0.8;
			double desc = fd != null ? Math.abs(fd.getDescent()) / 1000 : 0.2;
			local = new Rectangle2D.Double(0, -desc * fontSize, width(doc, runs), (asc + desc) * fontSize);
		}

		boolean midCenter = !row.equals("top") && !row.equals("bottom") && !col.equals("left") && !col.equals("right");
		double radians = !Double.isNaN(angle) ? Math.toRadians(angle) : midCenter ? Math.atan2(ph, pw) : 0;
		Rectangle2D bounds = AffineTransform.getRotateInstance(radians).createTransformedShape(local).getBounds2D();
		double x = col.equals("left") ? mmToPt(spaceX) : col.equals("right") ? pw - mmToPt(spaceX) - bounds.getWidth() : (pw - bounds.getWidth()) / 2;
		double y = row.equals("bottom") ? mmToPt(spaceY) : row.equals("top") ? ph - mmToPt(spaceY) - bounds.getHeight() : (ph - bounds.getHeight()) / 2;
		at.translate(x - bounds.getMinX(), y - bounds.getMinY());
		at.rotate(radians);

		try (PDPageContentStream cs = new PDPageContentStream(doc, page, background ? AppendMode.PREPEND : AppendMode.APPEND, true, true)) {
			cs.saveGraphicsState();
			if (alpha < 1) {
				PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
				gs.setNonStrokingAlphaConstant((float) alpha);
				gs.setStrokingAlphaConstant((float) alpha);
				cs.setGraphicsStateParameters(gs);
			}
			if (image != null) {
				at.scale(local.getWidth(), local.getHeight());
				cs.drawImage(imageObj, new Matrix(at));
			} else if (paths) {
				cs.transform(new Matrix(at));
				cs.setNonStrokingColor(color);
				drawOutlines(cs, doc, runs);
			} else {
				cs.beginText();
				cs.setNonStrokingColor(color);
				cs.setTextMatrix(new Matrix(at));
				for (Run r : runs) {
					cs.setFont(r.font().font(doc), (float) fontSize);
					cs.showText(r.text());
				}
				cs.endText();
			}
			cs.restoreGraphicsState();
		}
	}

	private void drawOutlines(PDPageContentStream cs, PDDocument doc, List<Run> runs) throws IOException {
		GeneralPath all = new GeneralPath();
		double x = 0;
		for (Run r : runs) {
			PDFont font = r.font().font(doc);
			// Paths come in 1/1000 em, except those of a standard 14 font's stand-in.
			double s = fontSize / 1000;
			if (font instanceof PDType1Font t1) {
				s *= t1.getFontBoxFont().getFontMatrix().get(0).doubleValue() * 1000;
			}
			InputStream in = new ByteArrayInputStream(font.encode(r.text()));
			while (in.available() > 0) {
				int code = font.readCode(in);
				AffineTransform t = AffineTransform.getTranslateInstance(x, 0);
				t.scale(s, s);
				all.append(((PDVectorFont) font).getNormalizedPath(code).getPathIterator(t), false);
				x += font.getWidth(code) / 1000 * fontSize;
			}
		}
		double[] c = new double[6];
		double lx = 0;
		double ly = 0;
		for (PathIterator it = all.getPathIterator(null); !it.isDone(); it.next()) {
			switch (it.currentSegment(c)) {
				case PathIterator.SEG_MOVETO -> cs.moveTo((float) c[0], (float) c[1]);
				case PathIterator.SEG_LINETO -> cs.lineTo((float) c[0], (float) c[1]);
				case PathIterator.SEG_QUADTO -> {
					// a quadratic segment as a cubic one: control points 2/3 of the way to its control point
					cs.curveTo((float) (lx + 2 * (c[0] - lx) / 3), (float) (ly + 2 * (c[1] - ly) / 3),
							(float) (c[2] + 2 * (c[0] - c[2]) / 3), (float) (c[3] + 2 * (c[1] - c[3]) / 3), (float) c[2], (float) c[3]);
					c[0] = c[2];
					c[1] = c[3];
				}
				case PathIterator.SEG_CUBICTO -> {
					cs.curveTo((float) c[0], (float) c[1], (float) c[2], (float) c[3], (float) c[4], (float) c[5]);
					c[0] = c[4];
					c[1] = c[5];
				}
				default -> cs.closePath(); // each glyph contour then starts with a move
			}
			lx = c[0];
			ly = c[1];
		}
		if (all.getCurrentPoint() != null) {
			cs.fill();
		}
	}
}
