package org.brarilio.tools.commons.pdfcompressor;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.brarilio.tools.commons.pdfdistiller.PdfDistiller;

/** Makes a PDF smaller through Ghostscript: images downsampled and JPEG-encoded. */
public class PdfCompressor {

	private final PdfDistiller d = new PdfDistiller();
	private boolean imagesToGray, toGray, maximumFlate = true;

	public PdfCompressor() {
		d.setUseResolution(true);
		d.setMonoDpi(Integer.MAX_VALUE); // bilevel images keep theirs: less spoils scanned text
		d.setColorImageFilter("DCTEncode");
		d.setGrayImageFilter("DCTEncode");
	}

	public void setTargetDpi(int v) { d.setColorDpi(v); d.setGrayDpi(v); }
	public void setJpegQuality(float v) { d.setJpegQuality(v); }
	public void setConvertImagesToGrayscale(boolean v) { imagesToGray = v; }
	public void setConvertToGrayscale(boolean v) { toGray = v; }
	public void setMaximumFlateCompression(boolean v) { maximumFlate = v; }
	public void setSubsetEmbeddedFonts(boolean v) { d.setSubsetFonts(v); }

	public void compress(File input, File output) throws IOException {
		// pdfwrite can't turn images alone gray
		d.setColorConversion(toGray || imagesToGray ? "gray" : "none");
		File temp = File.createTempFile("compress", ".pdf");
		try {
			d.distill(input, maximumFlate ? temp : output);
			if (maximumFlate) {
				// the objects go into Flate-compressed object streams too
				try (PDDocument doc = Loader.loadPDF(temp)) {
					doc.save(output, CompressParameters.DEFAULT_COMPRESSION);
				}
			}
		} catch (IOException e) {
			if (String.valueOf(e.getMessage()).matches("(?s).*(limitcheck|VMerror).*")) {
				throw new PdfTooComplexException(e.getMessage());
			}
			throw e;
		} finally {
			temp.delete();
		}
	}
}
