package org.brarilio.tools.commons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class ImageUtils {

	/**
	 * Makes the paper tone of a scan white: each colour channel is stretched linearly, its paper
	 * level to 255 and 0 kept, so the content keeps its contrast. Gray stays gray, the rest is RGB.
	 */
	public static BufferedImage removeBackground(BufferedImage image) {
		BufferedImage out = rotateImage(image, 0); // a copy on white
		WritableRaster r = out.getRaster();
		int w = r.getWidth(), h = r.getHeight();
		int[] row = new int[w];
		for (int b = 0; b < r.getNumBands(); b++) {
			int[] hist = new int[256];
			for (int y = 0; y < h; y++) {
				for (int v : r.getSamples(0, y, w, 1, b, row)) {
					hist[v]++;
				}
			}
			int paper = paperLevel(hist);
			for (int y = 0; y < h; y++) {
				r.getSamples(0, y, w, 1, b, row);
				for (int x = 0; x < w; x++) {
					row[x] = Math.min(255, row[x] * 255 / paper);
				}
				r.setSamples(0, y, w, 1, b, row);
			}
		}
		return out;
	}

	/**
	 * The paper: the highest peak in the brighter half of the pixels. Its level is the peak's lower
	 * edge (a quarter of its height), so the paper's noise turns white too; at least 128.
	 */
	private static int paperLevel(int[] hist) {
		long total = 0, count = 0;
		for (int n : hist) {
			total += n;
		}
		int median = 0;
		while ((count += hist[median]) < total / 2) {
			median++;
		}
		int peak = median;
		for (int v = median; v < 256; v++) {
			if (hist[v] > hist[peak]) {
				peak = v;
			}
		}
		int level = peak;
		while (level > 128 && hist[level - 1] * 4 >= hist[peak]) {
			level--;
		}
		return Math.max(level, 128);
	}

	/** Turns the image clockwise about its centre within its frame, white where it leaves it. */
	public static BufferedImage rotateImage(BufferedImage image, double degrees) {
		int w = image.getWidth(), h = image.getHeight();
		BufferedImage out = new BufferedImage(w, h, image.getType() == BufferedImage.TYPE_BYTE_GRAY
				? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.rotate(Math.toRadians(degrees), w / 2.0, h / 2.0);
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return out;
	}

	/**
	 * Whether the image is 1-bit with a palette other than black and white, which LosslessFactory
	 * would write as black-and-white gray from the palette indexes.
	 */
	public static boolean isColorBinary(BufferedImage image) {
		return image.getColorModel() instanceof IndexColorModel cm && cm.getPixelSize() == 1
				&& (cm.getRGB(0) != 0xff000000 || cm.getRGB(1) != 0xffffffff);
	}

	/** LosslessFactory's image; a 1-bit one with colours is redrawn as a full-colour image first. */
	public static PDImageXObject createLossless(PDDocument doc, BufferedImage image) throws IOException {
		if (isColorBinary(image)) {
			BufferedImage full = new BufferedImage(image.getWidth(), image.getHeight(),
					image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
			full.createGraphics().drawImage(image, 0, 0, null);
			image = full;
		}
		return LosslessFactory.createFromImage(doc, image);
	}
}
