/*
 * Passes a PDF and an optional recognized-text file to OcrCjkTextLayer.fix, and prints a message
 * when that call returns true.
 */
package org.brarilio;

import java.io.File;

import org.brarilio.tools.commons.OcrCjkTextLayer;

/**
 * Fix CJK word spacing
 * 
 */
public class OcrCjkFix {

	public static void main(String[] args) {
		Helper.fixCmdLineArgsEnc(args);

		if (args.length < 1) {
			System.err.println("Usage: OcrCjkFix textonly.pdf [recognized.txt]");
			return;
		}

		try {
			File txt = args.length > 1 ? new File(args[1]) : null;
			if (OcrCjkTextLayer.fix(new File(args[0]), txt)) {
				System.out.println("Fixed CJK word spaces: " + args[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
