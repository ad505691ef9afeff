/*
 * Cuts the input into consecutive page ranges, writes each range to its own temporary PDF, and
 * returns them named like 001-name with a flag for parts over maxSize. split chooses where each
 * range ends by mode and builds the part with PDFBox's Splitter, optionally marked right-to-left.
 * In maxSize mode a candidate's size is measured by saving it into a byte-counting stream, and
 * fitting searches for the longest range that fits. Blank-page results and dropped pages stay in
 * fields readable after split.
 */
package org.brarilio.tools.commons;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.multipdf.Splitter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.viewerpreferences.PDViewerPreferences;
import org.brarilio.tools.commons.misc.BlankPageDetector;
import org.brarilio.tools.commons.misc.StringHelper;

/**
 * Splits a PDF into parts of consecutive pages. Modes: null (or any other word) every pagesPerPdf
 * pages; "splitPoints" after each listed page; "maxSize" parts as large as fit under maxSize bytes;
 * "blankPages" a new part at each blank page.
 */
public class PdfSplitter {

	public static final String MODE_BLANK_PAGES = "blankPages";

	public static class OutFileInfo {
		public final String name;
		public final File pdfFile;
		/**
		 * True when a limit is set and the saved part is larger, which a single oversized page can
		 * cause.
		 */
		public final boolean overMaxSize;

		OutFileInfo(String name, File pdfFile, boolean overMaxSize) {
			this.name = name;
			this.pdfFile = pdfFile;
			this.overMaxSize = overMaxSize;
		}
	}

	private final File in;
	private String mode;
	private int pagesPerPdf = 1;
	private String splitPoints;
	private boolean rightToLeft;
	private long maxSize;
	private String blankTolerance;
	private boolean removeBlankPages;
	/**
	 * 0-based page indexes, used directly as indexes into blank.
	 */
	private List<Integer> blankPages = new ArrayList<>();
	/**
	 * 0-based indexes of blank pages left out of every part.
	 */
	private List<Integer> removedPages = new ArrayList<>();
	private int blankPagesTested;

	public PdfSplitter(File in) {
		this.in = in;
	}

	/**
	 * Overridable; the default file is deleted when the JVM exits.
	 */
	protected File createTempFile(String suffix) throws IOException {
		File f = File.createTempFile("split", suffix);
		f.deleteOnExit();
		return f;
	}

	/**
	 * Called after each part with "last page/total", such as "4/10".
	 */
	protected void setProgress(String progress) {
	}

	public List<OutFileInfo> split() throws IOException {
		List<OutFileInfo> out = new ArrayList<>();
		try (PDDocument doc = Loader.loadPDF(in)) {
			int n = doc.getNumberOfPages();
			boolean[] blank = new boolean[n];
			if (MODE_BLANK_PAGES.equals(mode)) {
				blankPages = BlankPageDetector.find(doc, BlankPageDetector.maxInk(blankTolerance));
				blankPagesTested = n;
				blankPages.forEach(i -> blank[i] = true);
			}
			// Read only in splitPoints mode; the numbers are 1-based pages.
			int[] points = "splitPoints".equals(mode) && splitPoints != null ? StringHelper.parseIntList(splitPoints) : new int[0];
			String base = in.getName().replaceFirst("(?i)\\.pdf$", "");
			for (int from = 0, to; from < n; from = to + 1) {
				to = from;
				// Pages are only marked blank in blankPages mode; continue with to = from moves on
				// by one page.
				if (blank[from] && removeBlankPages) {
					removedPages.add(from);
					continue;
				}
				if (MODE_BLANK_PAGES.equals(mode)) {
					// a part ends before a blank page that follows a page with content
					while (to + 1 < n && !(blank[to + 1] && !blank[to])) {
						to++;
					}
				} else if ("splitPoints".equals(mode)) {
					// a part ends at the first listed page (1-based) from here on
					to = n - 1;
					for (int p : points) {
						// Ends at the smallest listed page in range: points 3 and 7 on 10 pages
						// give parts 1-3, 4-7 and 8-10.
						if (p - 1 >= from && p - 1 < to) {
							to = p - 1;
						}
					}
				} else if ("maxSize".equals(mode)) {
					to = fitting(doc, from);
				} else {
					// Values below 1 act as 1; 3 per part on 10 pages end at indexes 2, 5, 8 and
					// 9.
					to = Math.min(n, from + Math.max(1, pagesPerPdf)) - 1;
				}
				File file = createTempFile(".pdf");
				try (PDDocument part = part(doc, from, to)) {
					part.save(file);
				}
				// Numbered from 1 in output order, three digits wide, as 001-report.
				out.add(new OutFileInfo(String.format("%03d-%s", out.size() + 1, base), file, maxSize > 0 && file.length() > maxSize));
				setProgress((to + 1) + "/" + n);
			}
		}
		return out;
	}

	/** The last page of the largest part from "from" that fits under maxSize (at least that page). */
	private int fitting(PDDocument doc, int from) throws IOException {
		int n = doc.getNumberOfPages();
		// Without a limit the rest of the file is one part.
		if (maxSize <= 0) {
			return n - 1;
		}
		// gallop forward while parts fit, back to single steps after one does not
		int fits = from, over = n;
		for (int step = 1; fits + 1 < over; ) {
			// With pages up to index 5 fitting from 0 on 10 pages, the tries are 1, 3, 7, 4, 6, 5,
			// ending with fits 5.
			int to = Math.min(fits + step, over - 1);
			if (size(doc, from, to) <= maxSize) {
				fits = to;
				step *= 2;
			} else {
				over = to;
				step = 1;
			}
		}
		return fits;
	}

	private PDDocument part(PDDocument doc, int from, int to) throws IOException {
		Splitter splitter = new Splitter();
		splitter.setStartPage(from + 1);
		splitter.setEndPage(to + 1);
		// Splitting at the range's length makes the first document returned hold the whole range.
		splitter.setSplitAtPage(to - from + 1);
		PDDocument part = splitter.split(doc).get(0);
		if (rightToLeft) {
			// A fresh dictionary, so the part's earlier viewer preferences are replaced.
			PDViewerPreferences prefs = new PDViewerPreferences(new COSDictionary());
			prefs.setReadingDirection(PDViewerPreferences.READING_DIRECTION.R2L);
			part.getDocumentCatalog().setViewerPreferences(prefs);
		}
		return part;
	}

	private long size(PDDocument doc, int from, int to) throws IOException {
		long[] count = {0};
		try (PDDocument part = part(doc, from, to)) {
			// Counts the saved bytes without keeping them, so measuring needs no buffer or file.
			part.save(new OutputStream() {
				@Override
				public void write(int b) {
					count[0]++;
				}

				@Override
				public void write(byte[] b, int off, int len) {
					count[0] += len;
				}
			});
		}
		return count[0];
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public void setPagesPerPdf(int pagesPerPdf) {
		this.pagesPerPdf = pagesPerPdf;
	}

	public void setSplitPoints(String splitPoints) {
		this.splitPoints = splitPoints;
	}

	public void setRightToLeft(boolean rightToLeft) {
		this.rightToLeft = rightToLeft;
	}

	public void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
	}

	public void setBlankTolerance(String blankTolerance) {
		this.blankTolerance = blankTolerance;
	}

	public void setRemoveBlankPages(boolean removeBlankPages) {
		this.removeBlankPages = removeBlankPages;
	}

	public List<Integer> getBlankPages() {
		return blankPages;
	}

	public int getBlankPagesTested() {
		return blankPagesTested;
	}

	public List<Integer> getRemovedPages() {
		return removedPages;
	}
}
