/*
 * Reorders right-to-left words in the invisible OCR text of a PDF and saves the file over itself
 * when anything changed. fix() reads each page with OcrTextLayer, gives every run not yet marked
 * /ReversedChars to fixRun(), which calls visualOrder() per word, and lets the layer write the
 * replacements.
 */
package org.brarilio.tools.commons;

import java.io.File;
import java.io.IOException;
import java.text.Bidi;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

/**
 * OCR writes Hebrew and Arabic words in their logical order, but a text-showing string is read
 * left to right, so extraction gives them reversed. Such words are rewritten in visual order and
 * marked /ReversedChars, which also keeps them from being turned again.
 */
public class OcrRtlTextLayer {

	public static boolean fix(File file) throws IOException {
		PDDocument doc = Loader.loadPDF(file);
		boolean changed = false;
		try {
			for (PDPage page : doc.getPages()) {
				OcrTextLayer layer = new OcrTextLayer(page);
				for (OcrTextLayer.Run run : layer.runs) {
					if (!run.reversed) {
						fixRun(run);
					}
				}
				changed |= layer.save(doc);
			}
			if (changed) {
				OcrTextLayer.saveInPlace(doc, file);
			}
		} finally {
			doc.close();
		}
		return changed;
	}

	private static boolean isRtl(String ch) {
		byte d = Character.getDirectionality(ch.codePointAt(0));
		return d == Character.DIRECTIONALITY_RIGHT_TO_LEFT || d == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
	}

	private static void fixRun(OcrTextLayer.Run run) {
		if (run.chars.stream().noneMatch(OcrRtlTextLayer::isRtl)) {
			return;
		}
		// each word between spaces into visual order; the spaces stay where they are
		List<byte[]> codes = new ArrayList<>();
		int start = 0;
		for (int i = 0; i <= run.codes.size(); i++) {
			if (i == run.codes.size() || run.chars.get(i).isBlank()) {
				codes.addAll(visualOrder(run, start, i));
				if (i < run.codes.size()) {
					codes.add(run.codes.get(i));
				}
				start = i + 1;
			}
		}
		// visualOrder returns the same byte[] objects and List.equals compares arrays by identity,
		// so equal lists mean no word was reordered.
		if (codes.equals(run.codes)) {
			return;
		}
		COSBase operand = OcrTextLayer.Run.string(codes);
		// The run's TJ adjustments move, negated, to one number at the end so the run keeps its
		// width: after values 0, 50, 0 give adjust -50 and a trailing 50.
		float adjust = run.width() - run.widths.stream().reduce(0f, Float::sum);
		if (adjust != 0) {
			COSArray arr = new COSArray();
			arr.add(operand);
			arr.add(OcrTextLayer.number(-adjust));
			operand = arr;
		}
		run.replacement = List.of(OcrTextLayer.REVERSED_CHARS, Operator.getOperator("BMC"), operand,
				OcrTextLayer.showOperator(operand), Operator.getOperator("EMC"));
	}

	private static List<byte[]> visualOrder(OcrTextLayer.Run run, int from, int to) {
		int n = to - from;
		if (n == 0) {
			return List.of();
		}
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++) {
			// One UTF-16 unit per code, so the Bidi levels line up with the codes.
			sb.append(run.chars.get(i).charAt(0));
		}
		Bidi bidi = new Bidi(sb.toString(), Bidi.DIRECTION_RIGHT_TO_LEFT);
		byte[] levels = new byte[n];
		Object[] codes = new Object[n];
		for (int i = 0; i < n; i++) {
			levels[i] = (byte) bidi.getLevelAt(i);
			codes[i] = run.codes.get(from + i);
		}
		// Codes are swapped as the levels require: a word of three Hebrew letters at level 1 comes
		// back reversed.
		Bidi.reorderVisually(levels, 0, codes, 0, n);
		List<byte[]> list = new ArrayList<>();
		for (Object c : codes) {
			list.add((byte[]) c);
		}
		return list;
	}
}
