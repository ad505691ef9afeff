/*
 * Finds pages whose ink stays below a limit derived from the "tolerance" option, removes them and
 * saves the result. The blank count and the removed pages are printed to stdout.
 */
package org.brarilio.commandhandlers;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.brarilio.CommandHandler;
import org.brarilio.tools.commons.misc.BlankPageDetector;

public class RemoveBlankPagesHandler extends CommandHandler
{
	@Override
	public void doRun() throws IOException
	{
		File inputFile = new File(cmdObj.get("inputFile").getAsString());
		File outputFile = new File(cmdObj.get("outputFile").getAsString());
		String tolerance = cmdObjEx.getString("tolerance", "normal");
		
		double maxInk = BlankPageDetector.maxInk(tolerance);

		try (PDDocument doc = Loader.loadPDF(inputFile))
		{
			int pages = doc.getNumberOfPages();

			List<Integer> removed = BlankPageDetector.find(doc, maxInk);
			System.out.println("BlankPages: " + removed.size() + "/" + pages);

			// If every page is blank, the first one is kept so the output still has a page. With 3
			// of 3 pages blank, only pages 2 and 3 are removed.
			if ((removed.size() == pages) && (!removed.isEmpty()))
				removed.remove(0);

			// Removing from the end of an ascending list keeps the indexes still to be removed
			// valid. Removing 1 before 3 would shift page 3 to index 2.
			for (int k = removed.size() - 1; k >= 0; k--) //in descending order
				doc.removePage(removed.get(k));

			doc.save(outputFile);

			// Indexes are zero-based and are printed one-based, so index 0 appears as page 1.
			System.out.println("RemovedPages: " + removed.stream().map(p -> String.valueOf(p + 1)).collect(Collectors.joining(", ")));
		}
	}
}
