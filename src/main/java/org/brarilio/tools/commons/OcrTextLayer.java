/*
 * Parses a page's content stream into tokens and collects, as Run objects, the text shown in
 * render mode 3, each with its font, size, horizontal scale, codes, Unicode characters, widths and
 * TJ adjustments. A fix changes a run only by setting its replacement; save() then splices every
 * replacement into the token list in place of the run's operand and operator and writes the page's
 * content anew. fixPages() and saveInPlace() bundle that cycle of reading, fixing and saving for
 * callers.
 */
package org.brarilio.tools.commons;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.fontbox.cmap.CMap;
import org.apache.fontbox.cmap.CMapParser;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * The invisible text layer (render mode 3) that OCR lays over a page image, read as runs: the
 * strings of its text-showing operators, code by code. The fixes set a run's replacement tokens.
 */
class OcrTextLayer {

	/**
	 * Tag of the marked content around runs already in visual order; the constructor flags runs
	 * inside it.
	 */
	static final COSName REVERSED_CHARS = COSName.getPDFName("ReversedChars");

	static class Run {
		PDFont font;
		float hscale;
		float fontSize;
		/** x of a "x 0 Td" right after the run (the next word's start on the line), else 0. */
		float advance;
		boolean reversed;
		/**
		 * Position in tokens of the run's Tj or TJ; its operand sits just before.
		 */
		int index;
		/**
		 * codes, chars, widths and after run in parallel, one entry per character code.
		 */
		final List<byte[]> codes = new ArrayList<>();
		final List<String> chars = new ArrayList<>();
		/**
		 * Glyph widths from the font, in thousandths of the font size.
		 */
		final List<Float> widths = new ArrayList<>();
		/**
		 * The TJ number following each code, summed when several follow; positive values pull the
		 * next glyph left.
		 */
		final List<Float> after = new ArrayList<>();
		/**
		 * Null leaves the run untouched; any list replaces its operand and operator in save().
		 */
		List<Object> replacement;
		/** The layer's parsed ToUnicode maps, by font; null for a font without one. */
		Map<COSDictionary, CMap> toUnicode;

		/** In thousandths of the font size, TJ adjustments included. */
		float width() {
			float w = 0;
			for (int i = 0; i < widths.size(); i++) {
				// TJ numbers shrink the width: widths 500 and 600 with -100 after the first make
				// 1200.
				w += widths.get(i) - after.get(i);
			}
			return w;
		}

		/** The code the font's ToUnicode map gives the character, or null. */
		byte[] encode(String ch) throws IOException {
			// containsKey rather than a null test, so a font without a map is looked up once and
			// its null cached too.
			if (!toUnicode.containsKey(font.getCOSObject())) {
				COSStream stream = font.getCOSObject().getCOSStream(COSName.TO_UNICODE);
				CMap cmap = null;
				if (stream != null) {
					try (InputStream in = stream.createInputStream()) {
						cmap = new CMapParser().parse(new RandomAccessReadBuffer(in));
					}
				}
				toUnicode.put(font.getCOSObject(), cmap);
			}
			CMap cmap = toUnicode.get(font.getCOSObject());
			return cmap == null ? null : cmap.getCodesFromUnicode(ch);
		}

		/** The operand for the run's codes as they are now, with its adjustments. */
		COSBase operand() {
			COSArray arr = new COSArray();
			List<byte[]> part = new ArrayList<>();
			for (int i = 0; i < codes.size(); i++) {
				part.add(codes.get(i));
				// Each nonzero adjustment closes a string: codes a, b, c with 50 after b give
				// [(ab) 50 (c)].
				if (after.get(i) != 0) {
					arr.add(string(part));
					arr.add(number(after.get(i)));
					part.clear();
				}
			}
			if (arr.size() == 0) {
				// No adjustments: a plain string, for Tj.
				return string(part);
			}
			if (!part.isEmpty()) {
				arr.add(string(part));
			}
			return arr;
		}

		static COSString string(List<byte[]> codes) {
			int n = 0;
			for (byte[] c : codes) {
				n += c.length;
			}
			// Joins the codes' bytes into one string, sized first.
			byte[] bytes = new byte[n];
			n = 0;
			for (byte[] c : codes) {
				System.arraycopy(c, 0, bytes, n, c.length);
				n += c.length;
			}
			return new COSString(bytes);
		}
	}

	private static class State {
		PDFont font;
		/**
		 * Tz is a percentage, 100 meaning unscaled.
		 */
		float hscale = 100;
		float fontSize;
		int renderMode;

		/**
		 * q pushes a copy so later Tf, Tz or Tr changes leave the saved state untouched.
		 */
		State copy() {
			State s = new State();
			s.font = font;
			s.fontSize = fontSize;
			s.hscale = hscale;
			s.renderMode = renderMode;
			return s;
		}
	}

	final PDPage page;
	final List<Object> tokens;
	final List<Run> runs = new ArrayList<>();
	private final Map<COSDictionary, CMap> toUnicode = new HashMap<>();

	OcrTextLayer(PDPage page) throws IOException {
		this.page = page;
		tokens = new PDFStreamParser(page).parse();
		Deque<State> stack = new ArrayDeque<>();
		Deque<Boolean> marked = new ArrayDeque<>();
		State st = new State();
		for (int i = 0; i < tokens.size(); i++) {
			// Operands are read by position before their operator, so only operators are looked
			// at.
			if (!(tokens.get(i) instanceof Operator)) {
				continue;
			}
			switch (((Operator) tokens.get(i)).getName()) {
				case "q": stack.push(st.copy()); break;
				// An unmatched Q keeps the current state.
				case "Q": st = stack.isEmpty() ? st : stack.pop(); break;
				case "Tf":
					st.font = page.getResources().getFont((COSName) tokens.get(i - 2));
					st.fontSize = ((COSNumber) tokens.get(i - 1)).floatValue();
					break;
				case "Tz": st.hscale = ((COSNumber) tokens.get(i - 1)).floatValue(); break;
				case "Tr": st.renderMode = ((COSNumber) tokens.get(i - 1)).intValue(); break;
				case "BMC": marked.push(REVERSED_CHARS.equals(tokens.get(i - 1))); break;
				// BDC has a property list after its tag, so the tag is two tokens back.
				case "BDC": marked.push(REVERSED_CHARS.equals(tokens.get(i - 2))); break;
				// poll rather than pop, so an extra EMC does nothing.
				case "EMC": marked.poll(); break;
				case "Tj":
				case "TJ":
					if (st.renderMode == 3 && st.font != null) {
						// A run counts as reversed if any enclosing marked content is
						// /ReversedChars.
						runs.add(read(st, i, marked.contains(true)));
					}
					break;
				default:
			}
		}
	}

	private Run read(State st, int index, boolean reversed) throws IOException {
		Run run = new Run();
		run.font = st.font;
		run.hscale = st.hscale;
		run.fontSize = st.fontSize;
		run.toUnicode = toUnicode;
		run.index = index;
		// Looks for x 0 Td right after the show operator, as in (word) Tj 312.5 0 Td, and keeps
		// the x.
		if (index + 3 < tokens.size() && tokens.get(index + 3) instanceof Operator
				&& ((Operator) tokens.get(index + 3)).getName().equals("Td")
				&& tokens.get(index + 2) instanceof COSNumber && ((COSNumber) tokens.get(index + 2)).floatValue() == 0) {
			run.advance = ((COSNumber) tokens.get(index + 1)).floatValue();
		}
		run.reversed = reversed;
		Object operand = tokens.get(index - 1);
		List<COSBase> parts = new ArrayList<>();
		if (operand instanceof COSArray) {
			((COSArray) operand).forEach(parts::add);
		} else {
			parts.add((COSBase) operand);
		}
		for (COSBase part : parts) {
			if (part instanceof COSNumber) {
				// A number before the first code has no code to follow and is dropped.
				if (!run.after.isEmpty()) {
					int last = run.after.size() - 1;
					run.after.set(last, run.after.get(last) + ((COSNumber) part).floatValue());
				}
			} else if (part instanceof COSString) {
				byte[] bytes = ((COSString) part).getBytes();
				ByteArrayInputStream in = new ByteArrayInputStream(bytes);
				while (in.available() > 0) {
					int start = bytes.length - in.available();
					// The font decides how many bytes a code takes; the bytes it consumed are
					// copied out as that code.
					int code = st.font.readCode(in);
					byte[] c = new byte[bytes.length - in.available() - start];
					System.arraycopy(bytes, start, c, 0, c.length);
					String ch = st.font.toUnicode(code);
					run.codes.add(c);
					// Codes without a Unicode mapping get U+FFFD so chars stays parallel to codes.
					run.chars.add(ch != null ? ch : "\uFFFD");
					run.widths.add(st.font.getWidth(code));
					run.after.add(0f);
				}
			}
		}
		return run;
	}

	static Operator showOperator(COSBase operand) {
		return Operator.getOperator(operand instanceof COSArray ? "TJ" : "Tj");
	}

	static COSFloat number(float f) {
		return new COSFloat(f);
	}

	/** Writes the page's content anew when a run has a replacement; tells whether it did. */
	boolean save(PDDocument doc) throws IOException {
		boolean changed = false;
		// Backwards, so splicing a replacement of another length never shifts the indexes of runs
		// still to do.
		for (int r = runs.size() - 1; r >= 0; r--) {
			Run run = runs.get(r);
			if (run.replacement != null) {
				// Removes the operand and the show operator.
				tokens.subList(run.index - 1, run.index + 1).clear();
				tokens.addAll(run.index - 1, run.replacement);
				changed = true;
			}
		}
		if (changed) {
			PDStream stream = new PDStream(doc);
			// The tokens hold the page's whole content, so this one stream replaces all its former
			// ones.
			try (OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE)) {
				new ContentStreamWriter(out).writeTokens(tokens);
			}
			page.setContents(stream);
		}
		return changed;
	}

	interface RunFix {
		void fix(Run run) throws IOException;
	}

	/** Fixes the runs of the listed pages (0-based); gives how many pages changed. */
	static int fixPages(PDDocument doc, List<Integer> pageIndexes, RunFix fix) throws IOException {
		int changed = 0;
		for (int index : pageIndexes) {
			// Indexes outside the document are skipped; a repeated one is read, fixed and counted
			// again.
			if (index >= 0 && index < doc.getNumberOfPages()) {
				OcrTextLayer layer = new OcrTextLayer(doc.getPage(index));
				for (Run run : layer.runs) {
					fix.fix(run);
				}
				if (layer.save(doc)) {
					changed++;
				}
			}
		}
		return changed;
	}

	/** Saves the document over its file, through a temporary file beside it. */
	static void saveInPlace(PDDocument doc, File file) throws IOException {
		// Created in the target's directory so the move stays on one file system.
		File tmp = File.createTempFile("ocr", ".pdf", file.getAbsoluteFile().getParentFile());
		doc.save(tmp);
		// The document is closed here, so callers must not use it after this call.
		doc.close();
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
