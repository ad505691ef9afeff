/*
 * Removes the pages listed in "pages" from the input PDF and writes the result to the output file.
 * PdfPageRemover does all of the work.
 */
package org.brarilio.commandhandlers;

import java.io.File;
import java.io.IOException;

import org.brarilio.CommandHandler;
import org.brarilio.tools.commons.PdfPageRemover;

public class RemovePdfPagesHandler extends CommandHandler
{
	@Override
	public void doRun() throws IOException
	{
		File inputFile = new File(cmdObj.get("inputFile").getAsString());
		File outputFile = new File(cmdObj.get("outputFile").getAsString());
		int[] pages = cmdObjEx.getIntList("pages");
		
		PdfPageRemover pageRemover = new PdfPageRemover(inputFile);
		pageRemover.removePages(pages, outputFile);
	}
}
