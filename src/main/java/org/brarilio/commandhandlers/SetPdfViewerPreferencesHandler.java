/*
 * Applies viewer preferences to a PDF and saves it with all security removed. The updater reads
 * each setting through getParam, which answers from the command options by key.
 */
package org.brarilio.commandhandlers;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.brarilio.CommandHandler;
import org.brarilio.tools.commons.PdfViewerPrefsUpdater;

public class SetPdfViewerPreferencesHandler extends CommandHandler
{
	@Override
	public void doRun() throws IOException
	{
		File inputFile = new File(cmdObj.get("inputFile").getAsString());
		File outputFile = new File(cmdObj.get("outputFile").getAsString());
		
		PdfViewerPrefsUpdater prefsUpdater = new PdfViewerPrefsUpdater()
		{
			@Override
			public String getParam(String key)
			{
				return SetPdfViewerPreferencesHandler.this.cmdObjEx.getString(key);
			}
		};
		
		try (PDDocument doc = Loader.loadPDF(inputFile))
		{
			doc.setAllSecurityToBeRemoved(true);
			
			prefsUpdater.update(doc);
			
			doc.save(outputFile);
		}
	}
}
