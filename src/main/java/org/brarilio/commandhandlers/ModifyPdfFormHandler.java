/*
 * Applies the "pdfFormSpec" object to the input PDF's form and writes the output file.
 * PdfFormEngine does all of the reading, changing and writing.
 */
package org.brarilio.commandhandlers;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;

import org.brarilio.CommandHandler;
import org.brarilio.tools.commons.PdfFormEngine;

public class ModifyPdfFormHandler extends CommandHandler
{
	@Override
	public void doRun() throws IOException
	{
		File inputFile = new File(cmdObj.get("inputFile").getAsString());
		File outputFile = new File(cmdObj.get("outputFile").getAsString());

		JsonObject formSpec = cmdObj.getAsJsonObject("pdfFormSpec");

		PdfFormEngine engine = new PdfFormEngine();
		engine.execute(inputFile, outputFile, formSpec);
	}
}
