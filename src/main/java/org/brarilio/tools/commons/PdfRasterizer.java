/*
 * Renders each page of the input into an image and builds a new document whose pages copy the
 * source's media box, crop box and rotation and receive that image through
 * BlackenSecurity.pageToImage. A page whose rendering fails is left blank and its number recorded,
 * so generate still completes and the caller reads getFailedPages and getNumPages afterwards.
 */
package org.brarilio.tools.commons;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/** Writes a new PDF whose every page is one image of the input's page. */
public class PdfRasterizer {

	private final File input;
	private int dpi = 150;
	private float imageQuality = 0.85f;
	private ImageType colorType = ImageType.RGB;
	/**
	 * generate never clears this, so a second call adds to the numbers from the first.
	 */
	private final List<Integer> failedPages = new ArrayList<>();
	private int numPages;

	public PdfRasterizer(File input) {
		this.input = input;
	}

	public void setDpi(int dpi) {
		this.dpi = dpi;
	}

	/** 0..100 */
	public void setImageQuality(int imageQuality) {
		// Stored as a fraction: 85 becomes 0.85f.
		this.imageQuality = imageQuality / 100f;
	}

	/** "rgb" or "gray" */
	public void setImageColorType(String type) {
		// Anything but "gray", in any letter case, gives RGB.
		colorType = "gray".equalsIgnoreCase(type) ? ImageType.GRAY : ImageType.RGB;
	}

	public void generate(File output) throws IOException {
		try (PDDocument src = Loader.loadPDF(input); PDDocument out = new PDDocument()) {
			PDFRenderer renderer = new PDFRenderer(src);
			numPages = src.getNumberOfPages();
			for (int i = 0; i < numPages; i++) {
				PDPage page = src.getPage(i);
				PDPage newPage = new PDPage(page.getMediaBox());
				newPage.setCropBox(page.getCropBox());
				newPage.setRotation(page.getRotation());
				out.addPage(newPage);
				try {
					BlackenSecurity.pageToImage(renderer, page, i, out, newPage, dpi, colorType, imageQuality);
				} catch (IOException | RuntimeException e) {
					failedPages.add(i + 1); // the page stays blank
				}
			}
			out.save(output);
		}
	}

	/** 1-based numbers of the pages that could not be rendered */
	public List<Integer> getFailedPages() {
		return failedPages;
	}

	public int getNumPages() {
		return numPages;
	}
}
