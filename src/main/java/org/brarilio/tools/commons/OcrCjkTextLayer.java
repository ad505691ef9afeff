package org.brarilio.tools.commons;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

/**
 * Removes the spaces OCR puts between Chinese, Japanese or Korean characters. In the text layer a
 * word whose spaces go is stretched to keep the box it had, so no gap is left for extraction to
 * read as a space.
 */
public class OcrCjkTextLayer {

	private static final String CJK = "[\\p{IsHan}\\p{IsHiragana}\\p{IsKatakana}\\p{IsHangul}\\p{IsBopomofo}\u3000-\u303F\uFF00-\uFFEF]";
	private static final Pattern CJK_CHAR = Pattern.compile(CJK);
	private static final Pattern CJK_SPACES = Pattern.compile("(?<=" + CJK + ") +(?=" + CJK + ")");

	public static boolean fix(File textOnlyPdf, File recognizedTxt) throws IOException {
		boolean changed = false;
		PDDocument doc = Loader.loadPDF(textOnlyPdf);
		try {
			for (PDPage page : doc.getPages()) {
				OcrTextLayer layer = new OcrTextLayer(page);
				fixRuns(layer.runs);
				changed |= layer.save(doc);
			}
			if (changed) {
				OcrTextLayer.saveInPlace(doc, textOnlyPdf);
			}
		} finally {
			doc.close();
		}
		if (recognizedTxt != null) {
			String text = Files.readString(recognizedTxt.toPath(), StandardCharsets.UTF_8);
			String fixed = CJK_SPACES.matcher(text).replaceAll("");
			if (!fixed.equals(text)) {
				Files.writeString(recognizedTxt.toPath(), fixed, StandardCharsets.UTF_8);
				changed = true;
			}
		}
		return changed;
	}

	private static boolean isCjk(String ch) {
		return ch != null && CJK_CHAR.matcher(ch).matches();
	}

	private static void fixRuns(List<OcrTextLayer.Run> runs) {
		// all the characters of the layer in order, to see what stands around each space
		List<String> all = new ArrayList<>();
		for (OcrTextLayer.Run run : runs) {
			all.addAll(run.chars);
		}
		int n = runs.size();
		List<List<byte[]>> kept = new ArrayList<>();
		float[] keptWidth = new float[n];
		float[] target = new float[n];
		int pos = 0;
		for (int r = 0; r < n; r++) {
			OcrTextLayer.Run run = runs.get(r);
			List<byte[]> codes = new ArrayList<>();
			boolean lastGone = false;
			for (int i = 0; i < run.codes.size(); i++, pos++) {
				lastGone = run.chars.get(i).equals(" ") && isCjk(neighbour(all, pos, -1)) && isCjk(neighbour(all, pos, 1));
				if (!lastGone) {
					codes.add(run.codes.get(i));
					keptWidth[r] += run.widths.get(i);
				}
			}
			kept.add(codes);
			target[r] = run.width();
			if (lastGone && run.advance > 0 && run.fontSize > 0) {
				// OCR places each word with Td: the word then reaches up to the next one's start
				target[r] = Math.max(target[r], run.advance * 100000 / (run.fontSize * run.hscale));
			}
		}
		int prev = -1;
		for (int r = 0; r < n; r++) {
			OcrTextLayer.Run run = runs.get(r);
			if (kept.get(r).isEmpty()) {
				// a run of spaces alone goes, and the word before it spans its width too
				run.replacement = List.of();
				if (prev >= 0) {
					target[prev] += target[r] * run.hscale / runs.get(prev).hscale;
				}
			} else {
				prev = r;
			}
		}
		for (int r = 0; r < n; r++) {
			OcrTextLayer.Run run = runs.get(r);
			if (!kept.get(r).isEmpty() && (kept.get(r).size() < run.codes.size() || target[r] > run.width())) {
				run.replacement = List.of(OcrTextLayer.number(run.hscale * target[r] / keptWidth[r]), Operator.getOperator("Tz"),
						OcrTextLayer.Run.string(kept.get(r)), Operator.getOperator("Tj"),
						OcrTextLayer.number(run.hscale), Operator.getOperator("Tz"));
			}
		}
	}

	private static String neighbour(List<String> all, int pos, int step) {
		for (int i = pos + step; i >= 0 && i < all.size(); i += step) {
			if (!all.get(i).equals(" ")) {
				return all.get(i);
			}
		}
		return null;
	}
}
