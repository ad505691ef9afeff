/*
 * Renders a range of PDF pages with PDFBox into JPG or PNG files, either one numbered file per
 * page in a folder or a single named file. main parses the options into fields, doRenderPdf clamps
 * the page range, and renderPage applies the dpi limits from PageRenderLimits before each image is
 * written.
 */
package org.brarilio;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;
import org.brarilio.misc.AppArgs;
import org.brarilio.tools.commons.misc.DoNotCacheXObjsResourceCache;
import org.brarilio.tools.commons.misc.ImageWriteQuality;

/**
 * PDF renderer of PDFBox as a command line tool
 * 
 *
 */
public class PdfRenderer {

	private File inputPdf;
	private File outFolder;
	private int dpi = 150;
	private float imageQuality = 0.85f;
	private String imageFormat = "jpg";
	private String imageColorType = "rgb";
	/**
	 * Both values are 1-based; 0 means from the first page or to the last page.
	 */
	private int firstPage = 0;
	private int lastPage = 0;
	/** If set, only the first page of the range is rendered into this single image instead of outFolder */
	private File outputFile;

	private void renderPage(PDDocument doc, PDFRenderer pdfRenderer, int page, ImageType imgType, File outFile)
			throws IOException {
		// page is 1-based here and is turned into a zero-based index for PDFBox; the crop box is
		// passed along with the requested dpi to get the page's dpi.
		int pageDpi = org.brarilio.tools.commons.misc.PageRenderLimits.pageDpi(
				doc.getPage(page - 1).getCropBox(), dpi);
		if (pageDpi != dpi) {
			System.out.println("Page " + page + ": too large for " + dpi + " dpi, rendered with " + pageDpi + " dpi");
		}
		float quality = ImageWriteQuality.forFormat(outFile.getName(), imageQuality);
		// The callback renders and writes at the dpi it receives and returns that dpi; a value
		// other than pageDpi is reported as an out-of-memory fallback.
		org.brarilio.tools.commons.misc.PageRenderLimits.withDpiFallback(pageDpi, d -> {
			BufferedImage bim = pdfRenderer.renderImageWithDPI(page - 1, d, imgType);
			ImageIOUtil.writeImage(bim, outFile.getPath(), d, quality);
			if (d != pageDpi) {
				System.out.println("Page " + page + ": out of memory at " + pageDpi + " dpi, rendered with " + d + " dpi");
			}
			return d;
		}, null, "Page " + page);
	}

	private String getNamePattern(int numPages) {
		String pattern = "%d";
		// Zero-padding grows with the page count so that file names sort in page order: 9 pages
		// gives %d, and 250 pages gives %03d, so page 7 becomes 007.
		if (numPages >= 10) {
			pattern = "%02d";
		}
		if (numPages >= 100) {
			pattern = "%03d";
		}
		if (numPages >= 1_000) {
			pattern = "%04d";
		}
		if (numPages >= 10_000) {
			pattern = "%05d";
		}
		if (numPages >= 100_000) {
			pattern = "%06d";
		}
		return pattern;
	}

	private File getFileForPage(int pageIndex, int numPages) {
		String pattern = getNamePattern(numPages) + "." + imageFormat;
		// pageIndex is zero-based, so index 0 of a 12-page PDF in png format gives 01.png.
		String filename = String.format(pattern, (pageIndex + 1));
		return new File(outFolder, filename);
	}

	private void doRenderPdf() throws IOException {
		ImageType imgType = imageColorType.equals("gray") ? ImageType.GRAY : ImageType.RGB;
		try (PDDocument doc = Loader.loadPDF(inputPdf)) {
			// The resource cache is replaced before the renderer is created and before any page is
			// drawn.
			doc.setResourceCache(new DoNotCacheXObjsResourceCache());
			int numPages = doc.getNumberOfPages();

			PDFRenderer pdfRenderer = org.brarilio.tools.commons.misc.PageRenderLimits.createRenderer(doc);

			int from = firstPage > 0 ? firstPage : 1;
			int to = lastPage > 0 ? lastPage : numPages;
			// Clamps both ends into 1..numPages: with 5 pages, firstPage 7 gives 5 and lastPage 9
			// gives 5. A document with no pages still yields 1 for both. If from ends above to,
			// the loop renders nothing and no error is reported.
			from = Math.max(1, Math.min(from, numPages));
			to = Math.max(1, Math.min(to, numPages));

			if (outputFile != null) { // only the first page into a single image
				System.out.println("Render page: " + from + " of " + numPages);
				// Errors here are not caught, so they end the run.
				renderPage(doc, pdfRenderer, from, imgType, outputFile);
			} else {
				int rendered = 0;
				Throwable lastError = null;
				for (int page = from; page <= to; page++) { // 1 based
					try {
						System.out.println("Render page: " + page + " of " + numPages);
						renderPage(doc, pdfRenderer, page, imgType, getFileForPage(page - 1, numPages));
						rendered++;
					} catch (Exception | OutOfMemoryError e) {
						lastError = e;
						System.err.println("Rendering page failed: " + page + " of " + numPages + ": " + e);
					}
				}
				// Exit status is 1 only when no page was rendered; partial failures finish
				// normally.
				if (rendered == 0 && lastError != null) {
					// The heap size is shown in MB through a 20-bit shift, so 2,147,483,648 bytes
					// prints as 2048.
					System.err.println(lastError instanceof OutOfMemoryError
							? "Not enough memory to render the pages (max heap "
									+ (Runtime.getRuntime().maxMemory() >> 20)
									+ " MB)"
							: "No page could be rendered: " + lastError.getMessage());
					System.exit(1);
				}
			}
		}
	}

	/**
	 * Renders each page as an image (JPG or PNG):
	 * PdfRenderer args file.pdf outputDir
	 */
	public static void main(String[] args) throws IOException {
		System.out.println("PDF24 PDF Renderer");
		System.out.println();

		Helper.setEmptyAccessibilityProvider();

		Helper.fixCmdLineArgsEnc(args);

		PdfRenderer renderer = new PdfRenderer();

		AppArgs appArgs = new AppArgs(args);

		String outputFileArg = appArgs.get("outputFile").getValue(null);

		List<AppArgs.Element> files = appArgs.getAll(null);

		// With the outputFile option only the input path is required; otherwise the second
		// positional argument must name an existing output folder.
		int requiredPositionals = (outputFileArg != null) ? 1 : 2;
		if (files.size() < requiredPositionals) {
			System.err.println("Command line error. At least " + requiredPositionals + " argument(s) are required.");
			System.exit(-1);
		}

		File inputPdf = new File(files.get(0).getValue());
		if (!inputPdf.exists()) {
			System.err.println("Input PDF file does not exist: " + inputPdf);
			System.exit(-1);
		}
		renderer.inputPdf = inputPdf;

		if (outputFileArg != null) {
			renderer.outputFile = new File(outputFileArg);
		} else {
			File outFolder = new File(files.get(1).getValue());
			if (!outFolder.exists()) {
				System.err.println("Outut directory does not exist: " + outFolder);
				System.exit(-1);
			}
			renderer.outFolder = outFolder;
		}

		renderer.dpi = appArgs.get("dpi").getValueInt(150);

		int imageQuality = appArgs.get("imageQuality").getValueInt(85);
		// Quality is given as a percentage, so the default 85 becomes 0.85.
		renderer.imageQuality = imageQuality / 100f;

		String imageFormat = appArgs.get("imageFormat").getValue("jpg");
		// Any other format silently falls back to jpg, and the color type below falls back to rgb
		// in the same way.
		if (!imageFormat.equals("jpg") && !imageFormat.equals("png")) {
			imageFormat = "jpg";
		}
		renderer.imageFormat = imageFormat;

		String imageColorType = appArgs.get("imageColorType").getValue("rgb");
		if (!imageColorType.equals("rgb") && !imageColorType.equals("gray")) {
			imageColorType = "rgb";
		}
		renderer.imageColorType = imageColorType;

		renderer.firstPage = appArgs.get("firstPage").getValueInt(0);
		renderer.lastPage = appArgs.get("lastPage").getValueInt(0);

		renderer.doRenderPdf();

		System.out.println();
		System.out.println("Done");
	}
}
