/*
 * Places several input pages on each output sheet by setting up a Nup instance from the command
 * options and then running it. Unset options fall back to two pages per sheet, A4 paper, borders
 * off with a black 0.5 border, margin scale 1, page order mode 0 and left-to-right order.
 */
package org.brarilio.commandhandlers;

import java.awt.Color;
import java.io.File;
import java.io.IOException;

import org.brarilio.CommandHandler;
import org.brarilio.tools.commons.Nup;
import org.brarilio.tools.commons.misc.StrVar;

public class NupPdfHandler extends CommandHandler
{
	@Override
	public void doRun() throws IOException
	{
		File inputFile = new File(cmdObj.get("inputFile").getAsString());
		File outputFile = new File(cmdObj.get("outputFile").getAsString());

		Nup nup = new Nup(inputFile, outputFile);

		String landscapeMode = cmdObjEx.getString("landscapeMode", "auto");
		// "auto" lets Nup choose the landscape mode; "true" or "false" turn auto off and force
		// that value. Any other string makes no call, so Nup's own setting stays in place.
		if ("auto".equalsIgnoreCase(landscapeMode))
			nup.setAutoLandscapeMode(true);
		else if ("true".equalsIgnoreCase(landscapeMode))
		{
			nup.setAutoLandscapeMode(false);
			nup.setLandscapeMode(true);
		}
		else if ("false".equalsIgnoreCase(landscapeMode))
		{
			nup.setAutoLandscapeMode(false);
			nup.setLandscapeMode(false);
		}

		nup.setPagesPerSheet(cmdObjEx.getInt("pagesPerSheet", 2));

		// toColor is given Color.BLACK as its fallback value.
		nup.setBorderColor(new StrVar(cmdObjEx.getString("borderColor", null)).toColor(Color.BLACK));
		nup.setBorderWidth(cmdObjEx.getFloat("borderWidth", 0.5f));
		nup.setDrawBorders(cmdObjEx.getBool("drawBorders", false));
		nup.setMarginScale(cmdObjEx.getFloat("marginScale", 1.0f));
		nup.setPageOrderMode(cmdObjEx.getInt("pageOrderMode", 0));
		nup.setPaperSize(cmdObjEx.getString("paperSize", "A4"));

		String paperOrientation = cmdObjEx.getString("paperOrientation", "auto");
		// Only "portrait" or "landscape" set the sheet orientation; the default "auto" or any
		// other value makes no call.
		if ("portrait".equalsIgnoreCase(paperOrientation))
			nup.setSheetLandscape(false);
		else if ("landscape".equalsIgnoreCase(paperOrientation))
			nup.setSheetLandscape(true);

		String direction = cmdObjEx.getString("direction", "ltr");
		// Only "rtl" changes the direction; every other value keeps Nup's own setting.
		if ("rtl".equalsIgnoreCase(direction))
			nup.setRightToLeft(true);

		if (cmdObjEx.getBool("repeatPages", false))
			nup.setRepeatPages(true);

		nup.run();
	}
}
