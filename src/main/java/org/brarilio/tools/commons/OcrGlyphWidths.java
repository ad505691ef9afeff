package org.brarilio.tools.commons;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * OCR text layers give every letter one width and stretch the word over its box. Here each letter
 * is stretched on its own to the share of the word's width that its width in a real font
 * (Liberation Sans) has, so the word still spans its box.
 */
public class OcrGlyphWidths {

	private static TrueTypeFont metrics;

	public static int fix(PDDocument doc, List<Integer> pageIndexes) throws IOException {
		return OcrTextLayer.fixPages(doc, pageIndexes, OcrGlyphWidths::fixRun);
	}

	private static void fixRun(OcrTextLayer.Run run) throws IOException {
		int n = run.codes.size();
		if (n < 2) {
			return;
		}
		float[] real = new float[n];
		float sum = 0;
		for (int i = 0; i < n; i++) {
			real[i] = realWidth(run.chars.get(i));
			sum += real[i];
		}
		float total = run.width();
		List<Object> tokens = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			tokens.add(OcrTextLayer.number(run.hscale * real[i] * total / sum / run.widths.get(i)));
			tokens.add(Operator.getOperator("Tz"));
			tokens.add(OcrTextLayer.Run.string(List.of(run.codes.get(i))));
			tokens.add(Operator.getOperator("Tj"));
		}
		tokens.add(OcrTextLayer.number(run.hscale));
		tokens.add(Operator.getOperator("Tz"));
		run.replacement = tokens;
	}

	private static synchronized float realWidth(String ch) throws IOException {
		if (metrics == null) {
			try (InputStream in = PDFont.class.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf")) {
				metrics = new TTFParser().parse(new RandomAccessReadBuffer(in));
			}
		}
		int gid = metrics.getUnicodeCmapLookup().getGlyphId(ch.codePointAt(0));
		return metrics.getAdvanceWidth(gid) * 1000f / metrics.getUnitsPerEm();
	}
}
