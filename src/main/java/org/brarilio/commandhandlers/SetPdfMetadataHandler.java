/*
 * Sets title, author, subject, keywords, creator and producer on a PDF and writes the result to
 * the output file. Missing text fields are passed as empty strings, while a missing creator or
 * producer is passed as null. An XMP update error is handled by printing a message on stderr.
 */
package org.brarilio.commandhandlers;

import java.io.File;
import java.io.IOException;

import org.brarilio.CommandHandler;
import org.brarilio.tools.commons.PdfMetadataUpdater;

public class SetPdfMetadataHandler extends CommandHandler
{
	@Override
	public void doRun() throws IOException
	{
		File inputFile = new File(cmdObj.get("inputFile").getAsString());
		File outputFile = new File(cmdObj.get("outputFile").getAsString());
		
		PdfMetadataUpdater metaUpdater = new PdfMetadataUpdater()
		{
			@Override
			protected void handleXmpUpdateError(Exception e)
			{
				System.err.println("Could not update XMP info");
			}
		};
		
		metaUpdater.setTitle(cmdObjEx.getString("title", ""));
		metaUpdater.setAuthor(cmdObjEx.getString("author", ""));
		metaUpdater.setSubject(cmdObjEx.getString("subject", ""));
		metaUpdater.setKeywords(cmdObjEx.getString("keywords", ""));
		
		metaUpdater.setCreator(cmdObjEx.getString("creator", null));
		metaUpdater.setProducer(cmdObjEx.getString("producer", null));

		metaUpdater.update(inputFile, outputFile);
	}
}
