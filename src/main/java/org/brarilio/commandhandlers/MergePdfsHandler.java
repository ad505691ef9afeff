/*
 * Merges pages from several PDF files into one output file, with optional page resizing, file-name
 * stamping and e-invoice reporting. Each "inputPages" entry adds either one page, optionally
 * rotated, or a page range to a PdfPageMerger, and parallel lists record which source file each
 * entry came from. When neither resizing nor stamping is requested, the merger writes straight to
 * the output. Otherwise the merger writes a temporary file, which is reloaded with PDFBox,
 * post-processed, renumbered and saved. E-invoice reporting runs last and reads the original input
 * files again.
 */
package org.brarilio.commandhandlers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.brarilio.CommandHandler;
import org.brarilio.misc.FileNameStamper;
import org.brarilio.tools.commons.MergePageSize;
import org.brarilio.tools.commons.PdfPageMerger;
import org.brarilio.tools.commons.einvoice.EInvoiceDetector;
import org.brarilio.tools.commons.logger.StreamLogger;
import org.brarilio.tools.commons.misc.ObjectRenumberer;

public class MergePdfsHandler extends CommandHandler
{
	@Override
	public void doRun() throws IOException
	{
		PdfPageMerger merger = new PdfPageMerger();
		merger.setDocInfo(getDocInfo());

		List<String> names = new ArrayList<>();
		// Paths are numbered in order of first appearance, and the same number indexes the display
		// names in names.
		Map<String, Integer> fileNums = new HashMap<>(); // file => file num
		List<Integer> pageFiles = new ArrayList<>();  // index = page, value = fileNum or -1

		JsonArray inputPages = cmdObj.get("inputPages").getAsJsonArray();
		for (JsonElement e: inputPages)
		{
			if (!e.isJsonObject())
				doInputError("Invalid input pages element: " + e);

			JsonObject eo = e.getAsJsonObject();
			
			String filePath = eo.get("file").getAsString();
			File file = new File(filePath);
			if (!file.exists())
				doInputError("File does not exist: " + filePath);

			// A number is assigned only the first time a path appears, so a repeated file keeps
			// its number and its first entry's name. For example, a.pdf, b.pdf, a.pdf get 0, 1, 0,
			// and names holds two entries.
			int fileNum = fileNums.computeIfAbsent(filePath, k ->
			{
				// The extension is dropped from the display name, so "Report.pdf" is stored as
				// "Report".
				String name = eo.has("name") ? eo.get("name").getAsString() : file.getName();
				names.add(FilenameUtils.removeExtension(name));
				return names.size() - 1;
			});

			// An entry with neither "page" nor "range" adds nothing to the merger or to pageFiles.
			if (eo.has("page"))
			{
				int page = eo.get("page").getAsInt();
				int rotate = eo.has("rotate") ? eo.get("rotate").getAsInt() : 0;

				if (rotate != 0)
					merger.add(new PdfPageMerger.PageItem(file, page, rotate));
				else
					merger.addPage(file, page);

				pageFiles.add(fileNum);
			}
			else if (eo.has("range"))
			{
				String range = eo.get("range").getAsString();
				merger.addPageRange(file, range);
				// A range adds an unknown number of pages, so -1 marks an entry that cannot be
				// matched to single output pages.
				pageFiles.add(-1);
			}
		}

		String outputFile = cmdObj.get("outputFile").getAsString();

		MergePageSize pageSize = MergePageSize.parse(cmdObjEx.getString("pageSize", null), new StreamLogger());
		
		if ((pageSize == null) && (!FileNameStamper.isEnabled(cmdObjEx)))
		{
			try (merger)
			{
				merger.merge(new File(outputFile));
			}
		}
		else
		{
			// Post-processing needs a loaded document, so the merge result is written to a
			// temporary file first.
			File merged = createTempFile(".pdf");
			try (merger)
			{
				merger.merge(merged);
			}

			/// Post-process the result file with the PDFBox

			try (PDDocument doc = Loader.loadPDF(merged);
				FileNameStamper stamper = new FileNameStamper(doc, cmdObjEx, names))
			{
				if (pageSize != null)
					pageSize.apply(doc, new StreamLogger());

				if (FileNameStamper.isEnabled(cmdObjEx))
					stamper.stamp(pageFilesOf(pageFiles, names.size(), doc.getNumberOfPages()));

				ObjectRenumberer.renumber(doc);
				doc.save(new File(outputFile));
			}
		}

		if (cmdObjEx.getBool("reportEInvoices", false))
			reportEInvoices(inputPages);
	}

	/**
	 * For each distinct input file that is detected as an e-invoice, prints "EInvoice: i", where i
	 * is the index of the first inputPages entry naming that file. Files that fail to load or fail
	 * the check are skipped without output.
	 */
	private static void reportEInvoices(JsonArray inputPages)
	{
		Set<String> seen = new HashSet<>();

		for (int i = 0; i < inputPages.size(); i++)
		{
			JsonElement e = inputPages.get(i);
			if (!e.isJsonObject() || !e.getAsJsonObject().has("file"))
				continue;

			String filePath = e.getAsJsonObject().get("file").getAsString();
			if (!seen.add(filePath))
				continue;

			try (PDDocument doc = Loader.loadPDF(new File(filePath)))
			{
				if (EInvoiceDetector.isEInvoice(doc))
					System.out.println("EInvoice: " + i);
			}
			catch (Exception ex)
			{
				// ignored, file is skipped
			}
		}
	}

	/**
	 * Builds the source-file number for each output page for the stamper. A single input file
	 * gives all zeros. If every entry was a single page and the entry count equals the page count,
	 * the entries are copied: items [0,1,0] with 3 pages give [0,1,0]. Any other case, such as
	 * items [0,-1], fills every slot with -1.
	 */
	private static int[] pageFilesOf(List<Integer> items, int fileCount, int pageCount)
	{
		int[] out = new int[pageCount];

		if (fileCount == 1)
			return out; //NULL stamper

		if ((!items.contains(-1)) && (items.size() == pageCount))
		{
			for (int i = 0; i < pageCount; i++)
				out[i] = items.get(i);

			return out;
		}

		Arrays.fill(out, -1);  //NULL stamper
		return out;
	}

	/**
	 * Builds document info with fixed creator and producer strings and the current time as the
	 * creation date.
	 */
	private PDDocumentInformation getDocInfo()
	{
		PDDocumentInformation info = new PDDocumentInformation();

		info.setCreator("PDF24");
		info.setProducer("PDF24");

		info.setCreationDate(Calendar.getInstance());

		return info;
	}
}
