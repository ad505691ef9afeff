/*
 * Runs OcrRtlTextLayer.fix on every argument as a file path; a failure on one file is printed and
 * the remaining files are still processed.
 */
package org.brarilio;

import java.io.File;

import org.brarilio.tools.commons.OcrRtlTextLayer;

/**
 * Fix right-to-left words in OCR text layers
 * 
 */
public class OcrRtlFix {

	public static void main(String[] args) {
		Helper.fixCmdLineArgsEnc(args);

		for (String arg : args) {
			try {
				if (OcrRtlTextLayer.fix(new File(arg))) {
					System.out.println("Fixed right-to-left words: " + arg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
