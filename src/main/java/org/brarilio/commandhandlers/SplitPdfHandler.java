/*
 * Splits one PDF into several files according to options read from the command object, then moves
 * the results into the output directory. A PdfSplitter subclass gets its temporary files from this
 * handler's createTempFile and prints progress to standard output. After split returns, summary
 * lines go to standard output: blank-page statistics in blank-page mode, then the numbers of any
 * files over the size limit. Each result is copied to its final name and its temporary copy is
 * deleted.
 */
package org.brarilio.commandhandlers;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.brarilio.CommandHandler;
import org.brarilio.tools.commons.PdfSplitter;

public class SplitPdfHandler extends CommandHandler {

	@Override
	public void doRun() throws IOException {

		// Input file and output directory have no defaults, unlike the splitter options below.
		File inputFile = new File(cmdObj.get("inputFile").getAsString());
		File outputDir = new File(cmdObj.get("outputDir").getAsString());

		PdfSplitter splitter = new PdfSplitter(inputFile) {

			@Override
			protected File createTempFile(String suffix) throws IOException {
				return SplitPdfHandler.this.createTempFile(suffix);
			}

			@Override
			protected void setProgress(String progress) {
				System.out.println("Progress: " + progress);
			}
		};

		splitter.setMode(cmdObjEx.getString("mode", null));
		splitter.setPagesPerPdf(cmdObjEx.getInt("pagesPerPdf", 1));
		splitter.setSplitPoints(cmdObjEx.getString("splitPoints", null));
		splitter.setRightToLeft(cmdObjEx.getBool("rightToLeft", false));

		// maxSize is given in megabytes and converted to bytes, e.g. 2.5 becomes 2.5 * 1024 * 1024
		// = 2621440.
		splitter.setMaxSize((long)(cmdObjEx.getDouble("maxSize", 0) * 1024 * 1024));
		splitter.setBlankTolerance(cmdObjEx.getString("tolerance", "normal"));
		splitter.setRemoveBlankPages(cmdObjEx.getBool("removeBlankPages", true));

		List<PdfSplitter.OutFileInfo> outFiles = splitter.split();

		if (PdfSplitter.MODE_BLANK_PAGES.equals(splitter.getMode())) {
			// Prints blank pages found over pages tested, e.g. "BlankPages: 3/40".
			System.out.println("BlankPages: " + splitter.getBlankPages().size() + "/" + splitter.getBlankPagesTested());
			System.out.println("RemovedPages: " + pageList(splitter.getRemovedPages()));
		}

		// Report the leading number of each output file that exceeds the max size
		StringBuilder over = new StringBuilder();
		for (PdfSplitter.OutFileInfo outFile: outFiles) {
			if (outFile.overMaxSize) {
				// Keeps the digits before the first hyphen without leading zeros, e.g. "007-part"
				// gives "7" and "000-x" gives "0"; a name that does not match stays whole.
				over.append(over.length() > 0 ? ", " : "").append(outFile.name.replaceFirst("^0*(\\d+)-.*$","$1"));
			}
		}
		if (over.length() > 0) {
			System.out.println("OverMaxSize: " + over);
		}

		for (PdfSplitter.OutFileInfo outFile: outFiles) {
			String outName = outFile.name + ".pdf";
			// Avoids a doubled extension when the name already ends in .pdf, e.g. "a.pdf" gives
			// "a.pdf.pdf" and then "a.pdf".
			outName = outName.replace(".pdf.pdf", ".pdf");
			File out = new File(outputDir, outName);

			// FileUtils.copyFile overwrites an existing file of the same name in the output
			// directory.
			FileUtils.copyFile(outFile.pdfFile, out);

			FileUtils.deleteQuietly(outFile.pdfFile);
		}
	}

	/**
	 * Turns zero-based page indexes into a one-based list, e.g. [0, 4] gives "1, 5"; an empty list
	 * gives "".
	 */
	static private String pageList(List<Integer> pages) {
		StringBuilder list = new StringBuilder();

		for (int page: pages) {
			list.append(list.length() > 0 ? ", " : "").append(page + 1);
		}

		return list.toString();
	}
}
