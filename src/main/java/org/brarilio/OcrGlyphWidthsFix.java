/*
 * Loads a PDF and, when a non-blank languages argument is given, runs a character replacement over
 * the chosen pages. It then runs OcrGlyphWidths over the same pages and saves only when either
 * step reports a change.
 */
package org.brarilio;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.brarilio.tools.commons.OcrGlyphWidths;
import org.brarilio.tools.commons.OcrTextLayerChars;

/**
 * Fix glyph widths of OCR text layers
 * 
 */
public class OcrGlyphWidthsFix {

	/**
	 * Add glyph widths and repair broken OCR texts.
	 * 
	 * @param args<br>
	 *            input.pdf output.pdf pages (e.g. 1-3,5) [languages]
	 */
	public static void main(String[] args) {
		Helper.fixCmdLineArgsEnc(args);

		if (args.length < 3) {
			System.err.println("Usage: OcrGlyphWidthsFix input output pages [languages]");
			System.exit(-1);
		}

		// parse pages
		List<Integer> pages = new ArrayList<>();
		// Builds zero-based indexes, so "1-3,5" yields 0, 1, 2, 4. Segments such as "-3" are
		// skipped, reversed ranges add nothing, repeats stay, and non-numeric text throws before
		// the PDF is opened.
		for (String p : args[2].split(",")) {
			String[] range = p.trim().split("-");
			if (range[0].isEmpty()) {
				continue;
			}
			int from = Integer.parseInt(range[0]);
			int to = range.length > 1 ? Integer.parseInt(range[1]) : from;
			for (int page = from; page <= to; page++) {
				pages.add(page - 1);
			}
		}

		File output = new File(args[1]);

		try (PDDocument doc = Loader.loadPDF(new File(args[0]))) {

			int chars = 0;
			if (args.length > 3 && !args[3].isBlank()) {
				try {
					chars = OcrTextLayerChars.fix(doc, pages, args[3]);
					System.out.println("Text layers with characters replaced: " + chars);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			int layers = OcrGlyphWidths.fix(doc, pages);
			System.out.println("Text layers with letter widths: " + layers);

			if (layers > 0 || chars > 0) {
				doc.save(output);
			}
		} catch (Exception e) {
			// On failure, any file at the output path is deleted.
			e.printStackTrace();
			output.delete();
		}
	}

}
