/*
 * Shrinks a PDF by configuring a PdfDistiller for downsampled, JPEG-encoded images and running it.
 * The result is then optionally re-saved with PDFBox's compression. Ghostscript failures on its
 * implementation limits are rethrown as PdfTooComplexException.
 */
package org.brarilio.tools.commons.pdfcompressor;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.brarilio.tools.commons.pdfdistiller.PdfDistiller;

/** Makes a PDF smaller through Ghostscript: images downsampled and JPEG-encoded. */
public class PdfCompressor {

	private final PdfDistiller distiller = new PdfDistiller();
	private boolean imagesToGray, toGray, maximumFlate = true;

	public PdfCompressor() {
		// Turns on downsampling for colour, gray and bilevel images; the colour and gray target
		// comes from setTargetDpi.
		distiller.setUseResolution(true);
		distiller.setMonoDpi(Integer.MAX_VALUE); // bilevel images keep theirs: less spoils scanned text
		distiller.setColorImageFilter("DCTEncode");
		// Naming DCTEncode turns off the automatic filter choice, so colour and gray images are
		// JPEG-encoded.
		distiller.setGrayImageFilter("DCTEncode");
	}

	public void setTargetDpi(int v) { distiller.setColorDpi(v); distiller.setGrayDpi(v); }
	public void setJpegQuality(float v) { distiller.setJpegQuality(v); }
	public void setConvertImagesToGrayscale(boolean v) { imagesToGray = v; }
	public void setConvertToGrayscale(boolean v) { toGray = v; }
	public void setMaximumFlateCompression(boolean v) { maximumFlate = v; }
	public void setSubsetEmbeddedFonts(boolean v) { distiller.setSubsetFonts(v); }

	public void compress(File input, File output) throws IOException {
		// pdfwrite can't turn images alone gray
		distiller.setColorConversion(toGray || imagesToGray ? "gray" : "none");
		// The temp file is created even when maximumFlate is off, and finally deletes it whether
		// distilling succeeds or fails.
		File temp = File.createTempFile("compress", ".pdf");
		try {
			distiller.distill(input, maximumFlate ? temp : output);
			if (maximumFlate) {
				// the objects go into Flate-compressed object streams too
				try (PDDocument doc = Loader.loadPDF(temp)) {
					doc.save(output, CompressParameters.DEFAULT_COMPRESSION);
				}
			}
		} catch (IOException e) {
			// (?s) lets . cross newlines, because the message carries Ghostscript's multi-line
			// log. String.valueOf turns a null message into "null" instead of throwing.
			if (String.valueOf(e.getMessage()).matches("(?s).*(limitcheck|VMerror).*")) {
				throw new PdfTooComplexException(e.getMessage());
			}
			throw e;
		} finally {
			temp.delete();
		}
	}
}
