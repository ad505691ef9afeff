/*
 * Reads three options and two positional paths, configures an OcrPdfOptimize instance with them
 * and runs it. It then prints each page that was not optimized with its reason id, prints pages
 * whose background was not optimized separately, and finally prints the output size.
 */
package org.brarilio;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.brarilio.misc.AppArgs;
import org.brarilio.tools.commons.OcrOptimizeSkips;
import org.brarilio.tools.commons.OcrPdfOptimize;

/**
 * Optimize OCR PDFs of scanned paper documents
 * 
 *
 */
public class OcrPdfOptimizer {

	public static void main(String[] args) throws IOException {
		System.out.println("PDF24 PDF OCR Optimizer");
		System.out.println();

		Helper.setEmptyAccessibilityProvider();

		Helper.fixCmdLineArgsEnc(args);

		AppArgs appArgs = new AppArgs(args);

		// Defaults when an option is absent: a skew limit of 15, with background removal and
		// deskewing off.
		double maxSkewAngle = appArgs.get("maxSkewAngle").setDefaultValue(15).getValueDouble();
		boolean removeBackground = appArgs.get("removeBackground").setDefaultValue(false).getValueBool();
		boolean deskew = appArgs.get("deskew").setDefaultValue(false).getValueBool();

		List<AppArgs.Element> files = appArgs.getAll(null);

		if (files.size() < 2) {
			System.err.println("Command line error");
			System.exit(-1);
		}

		File input = new File(files.get(0).getValue());
		if (!input.exists()) {
			System.err.println("Input file does not exist");
			System.exit(-1);
		}
		File output = new File(files.get(1).getValue());

		OcrPdfOptimize optimize = new OcrPdfOptimize(input, output);

		optimize.setRemoveBackground(removeBackground);
		optimize.setDeskew(deskew);
		optimize.setMaxSkewAngle(maxSkewAngle);

		optimize.optimize();

		// Each map is keyed by page number and maps to a reason whose id is printed.
		for (Map.Entry<Integer, OcrOptimizeSkips.Reason> e : optimize.getPagesNotOptimized().getPages().entrySet()) {
			System.out.println("NOT OPTIMIZED> " + e.getKey() + " " + e.getValue().id);
		}
		
		for (Map.Entry<Integer, OcrOptimizeSkips.Reason> e : optimize.getPagesNotOptimized().getBackgroundPages().entrySet()) {
			System.out.println("NOT OPTIMIZED BACKGROUND> " + e.getKey() + " " + e.getValue().id);
		}

		// Printed only when the output exists; bytes are divided by 1024 twice, so 3,145,728 bytes
		// shows as 3.000 MB.
		if (output.exists()) {
			long outSize = output.length();
			System.out.println(String.format("Output file size: %.3f MB", (outSize / 1024.0 / 1024.0)));
		}
	}

}
