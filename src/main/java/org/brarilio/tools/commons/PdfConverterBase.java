package org.brarilio.tools.commons;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/** What the PDF-to-format converters share: progress reports, the pages' text lines, page pictures. */
public abstract class PdfConverterBase {

	/** Resolution of page pictures. */
	private static final int DPI = 150;

	/** A line of text: left and baseline in points from the page's top left, font size in points. */
	protected static class Line {
		public float x, y, size;
		public String text;
		/** The line's parts, split where words stand far apart. */
		public final List<Line> parts = new ArrayList<>();
	}

	/** Each page's lines, top to bottom; filled by readText. */
	protected List<List<Line>> pages;
	/** The font size most of the text has. */
	protected float bodySize;

	/** Called as pages are done. */
	protected void onProgress(String msg) {
	}

	protected void pageDone(int pageNo, int pageCount) {
		onProgress("page " + pageNo + " of " + pageCount);
	}

	protected void readText(PDDocument doc) throws IOException {
		pages = new ArrayList<>();
		PDFTextStripper stripper = new PDFTextStripper() {
			Line line;
			float end;

			@Override
			protected void startPage(PDPage page) {
				// pages without content get no call, so lists are added up to this page's number
				while (pages.size() < getCurrentPageNo()) {
					pages.add(new ArrayList<>());
				}
				line = null;
			}

			@Override
			protected void writeString(String text, List<TextPosition> glyphs) {
				TextPosition first = glyphs.get(0), last = glyphs.get(glyphs.size() - 1);
				if (line == null) {
					line = part(first, text);
					line.parts.add(part(first, text));
					pages.get(pages.size() - 1).add(line);
				} else {
					line.text += " " + text;
					Line part = line.parts.get(line.parts.size() - 1);
					if (first.getXDirAdj() - end > 2 * line.size) {
						line.parts.add(part(first, text));
					} else {
						part.text += " " + text;
					}
				}
				end = last.getXDirAdj() + last.getWidthDirAdj();
			}

			@Override
			protected void writeLineSeparator() {
				line = null;
			}

			@Override
			protected void writeParagraphEnd() {
				line = null;
			}
		};
		stripper.setSortByPosition(true);
		stripper.writeText(doc, new StringWriter());
		while (pages.size() < doc.getNumberOfPages()) {
			pages.add(new ArrayList<>());
		}

		Map<Float, Integer> chars = new HashMap<>();
		for (List<Line> page : pages) {
			for (Line l : page) {
				chars.merge(l.size, l.text.length(), Integer::sum);
			}
		}
		bodySize = chars.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(12f);
	}

	/** Whether the page shows text; a lone space (as under an image-only page) is none. */
	protected boolean hasText(int page) {
		return pages.get(page).stream().anyMatch(l -> !l.text.isBlank());
	}

	private static Line part(TextPosition first, String text) {
		Line l = new Line();
		l.x = first.getXDirAdj();
		l.y = first.getYDirAdj();
		// as shown: the text rendering matrix holds the page's scaling too, which getFontSizeInPt leaves out
		l.size = Math.round(first.getTextMatrix().getScalingFactorY() * 10) / 10f;
		l.text = text;
		return l;
	}

	/** 1 or 2 for a heading's level by its font size against the body's, 0 for body text. */
	protected int headingLevel(Line l) {
		return l.size >= bodySize * 1.6f ? 1 : l.size >= bodySize * 1.2f ? 2 : 0;
	}

	/**
	 * Lines joined into paragraphs: a new one where the font size changes or the gap grows. Lines in
	 * several parts (table rows) stand alone.
	 */
	protected static List<Line> paragraphs(List<Line> lines) {
		List<Line> paras = new ArrayList<>();
		Line prev = null, para = null;
		for (Line l : lines) {
			if (para == null || l.size != prev.size || l.y - prev.y > 1.6f * l.size || l.y < prev.y
					|| l.parts.size() > 1 || prev.parts.size() > 1) {
				para = new Line();
				para.size = l.size;
				para.text = l.text;
				paras.add(para);
			} else {
				para.text += " " + l.text;
			}
			prev = l;
		}
		return paras;
	}

	/** The page's width and height in points as it is shown, rotation applied. */
	protected static float[] pageSize(PDPage page) {
		PDRectangle box = page.getCropBox();
		return page.getRotation() % 180 == 0 ? new float[] { box.getWidth(), box.getHeight() }
				: new float[] { box.getHeight(), box.getWidth() };
	}

	/** The page's picture as PNG. */
	protected static byte[] pagePng(PDFRenderer renderer, int pageIndex) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(renderer.renderImageWithDPI(pageIndex, DPI), "png", out);
		return out.toByteArray();
	}
}
