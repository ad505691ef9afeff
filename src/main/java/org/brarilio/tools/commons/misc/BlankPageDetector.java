package org.brarilio.tools.commons.misc;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/** Finds blank pages by the share of dark pixels in a small gray rendering. */
public class BlankPageDetector {

	private static final float SCALE = 0.5f; // 36 dpi
	private static final int DARK = 160;     // gray values below this count as ink

	/** The share of dark pixels a blank page may have: "low", "normal" (also any unknown word), "high". */
	public static double maxInk(String tolerance) {
		switch (String.valueOf(tolerance).toLowerCase()) {
			case "low": return 0.0001;
			case "high": return 0.0006;
			default: return 0.0003;
		}
	}

	/** The 0-based indexes of the blank pages. */
	public static List<Integer> find(PDDocument doc, double maxInk) throws IOException {
		List<Integer> blank = new ArrayList<>();
		PDFRenderer renderer = new PDFRenderer(doc);
		for (int i = 0; i < doc.getNumberOfPages(); i++) {
			if (ink(renderer.renderImage(i, SCALE, ImageType.GRAY)) <= maxInk) {
				blank.add(i);
			}
		}
		return blank;
	}

	private static double ink(BufferedImage img) {
		Raster r = img.getRaster();
		int dark = 0;
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				if (r.getSample(x, y, 0) < DARK) {
					dark++;
				}
			}
		}
		return (double) dark / (img.getWidth() * img.getHeight());
	}
}
