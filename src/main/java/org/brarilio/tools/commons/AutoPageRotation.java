package org.brarilio.tools.commons;

import java.io.IOException;
import java.io.Writer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/** Turns each page so that its main text reads upright. */
public class AutoPageRotation {

	private final PDDocument doc;

	/** Per page the characters counted for each text direction 0, 90, 180 and 270. */
	private int[][] counts;

	public AutoPageRotation(PDDocument doc) {
		this.doc = doc;
	}

	/** Counts each page's characters by the direction they run in on the unrotated page. */
	public void analyze() throws IOException {
		counts = new int[doc.getNumberOfPages()][4];
		PDFTextStripper stripper = new PDFTextStripper() {
			@Override
			protected void processTextPosition(TextPosition text) {
				if (!text.getUnicode().isBlank()) {
					counts[getCurrentPageNo() - 1][Math.round(text.getDir() / 90) % 4]++;
				}
			}
		};
		stripper.writeText(doc, Writer.nullWriter());
	}

	/** Sets each page's rotation to its main text direction; pages without text stay as they are. */
	public void updateRotations() {
		for (int i = 0; i < counts.length; i++) {
			int main = 0;
			for (int d = 1; d < 4; d++) {
				if (counts[i][d] > counts[i][main]) {
					main = d;
				}
			}
			if (counts[i][main] > 0) {
				doc.getPage(i).setRotation(main * 90);
			}
		}
	}
}
