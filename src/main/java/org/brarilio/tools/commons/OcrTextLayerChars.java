/*
 * fix picks a target script from a "+"-joined language list. It then passes each text run of the
 * given pages to fixRun through OcrTextLayer.fixPages. fixRun walks the run's chars and codes, two
 * lists kept index by index in step, one word at a time. In each word that holds at least one
 * letter of the target script, it swaps the listed Latin letters for their look-alikes. When
 * anything changed, it sets the run's replacement to its operand followed by a show operator.
 */
package org.brarilio.tools.commons;

import java.io.IOException;
import java.lang.Character.UnicodeScript;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * OCR sometimes reads a letter of a Cyrillic or Greek word as its Latin look-alike. In a word that
 * holds letters of the language's own script, such Latin letters are replaced by that script's.
 */
public class OcrTextLayerChars {

	private static final List<String> CYRILLIC_LANGS = List.of("rus", "ukr", "bel", "bul", "srp", "mkd");
	/**
	 * The two strings of a pair are the same length, so the letter at position p of the first maps
	 * to the letter at position p of the second.
	 */
	private static final Map<UnicodeScript, String[]> LOOK_ALIKES = Map.of(
			UnicodeScript.CYRILLIC, new String[] { "aeopcxyABCEHKMOPTX", "аеорсхуАВСЕНКМОРТХ" },
			UnicodeScript.GREEK, new String[] { "oABEZHIKMNOPTYX", "οΑΒΕΖΗΙΚΜΝΟΡΤΥΧ" });

	public static int fix(PDDocument doc, List<Integer> pageIndexes, String languages) throws IOException {
		UnicodeScript script = null;
		// Each matching code overwrites the one before, so the last Cyrillic or Greek code in the
		// list wins: "rus+ell" gives Greek.
		for (String lang : languages.split("\\+")) {
			if (CYRILLIC_LANGS.contains(lang.trim())) {
				script = UnicodeScript.CYRILLIC;
			} else if (lang.trim().equals("ell")) {
				script = UnicodeScript.GREEK;
			}
		}
		if (script == null) {
			return 0;
		}
		// The lambda needs an effectively final variable, and script is assigned in the loop.
		UnicodeScript target = script;
		return OcrTextLayer.fixPages(doc, pageIndexes, run -> fixRun(run, target));
	}

	private static void fixRun(OcrTextLayer.Run run, UnicodeScript script) throws IOException {
		String[] pairs = LOOK_ALIKES.get(script);
		boolean changed = false;
		int start = 0;
		// i runs one past the end so that the last word is closed too; any non-letter ends the
		// word that began at start.
		for (int i = 0; i <= run.chars.size(); i++) {
			if (i < run.chars.size() && Character.isLetter(run.chars.get(i).codePointAt(0))) {
				continue;
			}
			// a word from start to i
			boolean inScript = false;
			for (int k = start; k < i; k++) {
				inScript |= UnicodeScript.of(run.chars.get(k).codePointAt(0)) == script;
			}
			for (int k = start; inScript && k < i; k++) {
				int p = pairs[0].indexOf(run.chars.get(k));
				// Only one-char entries are looked up. When encode gives null, the letter stays as
				// read. Example: a Latin "o" in a Cyrillic word sits at position 2 and takes the
				// Cyrillic "о".
				byte[] code = p < 0 || run.chars.get(k).length() != 1 ? null : run.encode(pairs[1].substring(p, p + 1));
				if (code != null) {
					run.codes.set(k, code);
					run.chars.set(k, pairs[1].substring(p, p + 1));
					changed = true;
				}
			}
			start = i + 1;
		}
		if (changed) {
			COSBase operand = run.operand();
			run.replacement = List.of(operand, OcrTextLayer.showOperator(operand));
		}
	}
}
