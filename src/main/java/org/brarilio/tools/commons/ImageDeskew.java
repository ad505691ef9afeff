package org.brarilio.tools.commons;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.util.Arrays;

/**
 * Measures the skew of a scan by projection profiles: the dark pixels are projected onto the
 * vertical at each candidate angle, and the angle at which the text lines give the sharpest
 * profile is the skew.
 */
public class ImageDeskew {

	private static final int MAX_SIDE = 1200, MIN_DARK = 200, DARK = 160;

	private static final double RANGE = 45, COARSE = 1, FINE = 0.05;

	private final BufferedImage image;

	private int[] xs, ys;

	public ImageDeskew(BufferedImage image) {
		this.image = image;
	}

	/**
	 * Degrees the content is turned clockwise (lines falling to the right), so that
	 * rotateImage(image, -angle) straightens it; 0 when there is nothing to measure.
	 */
	public double getSkewAngle() {
		collectDarkPixels();
		if (xs.length < MIN_DARK) {
			return 0;
		}
		double best = bestAngle(-RANGE, RANGE, COARSE);
		best = bestAngle(best - COARSE, best + COARSE, FINE);
		return Math.abs(best) < FINE / 2 ? 0 : Math.round(best * 100) / 100.0;
	}

	private double bestAngle(double from, double to, double step) {
		double best = 0, bestScore = score(0);
		for (double a = from; a <= to + 1e-9; a += step) {
			double s = score(a);
			if (s > bestScore) {
				best = a;
				bestScore = s;
			}
		}
		return best;
	}

	/** The sum of squared counts of the profile: highest when the lines lie along the rows. */
	private double score(double degrees) {
		double sin = Math.sin(Math.toRadians(degrees)), cos = Math.cos(Math.toRadians(degrees));
		int offset = MAX_SIDE * 2;
		int[] bins = new int[offset * 2];
		for (int i = 0; i < xs.length; i++) {
			bins[(int) Math.round(ys[i] * cos - xs[i] * sin) + offset]++;
		}
		double sum = 0;
		for (int n : bins) {
			sum += (double) n * n;
		}
		return sum;
	}

	/** The dark pixels of a gray copy no larger than MAX_SIDE. */
	private void collectDarkPixels() {
		double f = Math.min(1, (double) MAX_SIDE / Math.max(image.getWidth(), image.getHeight()));
		int w = Math.max(1, (int) (image.getWidth() * f)), h = Math.max(1, (int) (image.getHeight() * f));
		BufferedImage gray = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = gray.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, w, h, java.awt.Color.WHITE, null);
		g.dispose();
		Raster r = gray.getRaster();
		int n = 0;
		xs = new int[w * h];
		ys = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (r.getSample(x, y, 0) < DARK) {
					xs[n] = x;
					ys[n++] = y;
				}
			}
		}
		xs = Arrays.copyOf(xs, n);
		ys = Arrays.copyOf(ys, n);
	}
}
