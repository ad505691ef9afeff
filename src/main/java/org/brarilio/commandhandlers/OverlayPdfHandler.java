/*
 * Overlays pages from other PDF files onto an input PDF and saves the result, with an optional
 * "blacken" security mode. The loaded input is handed to a PdfOverlayer, which is set up with
 * mode, position, and the optional overlay files for default, first, last, even, odd, all and
 * specific pages before overlay runs. The overlayer's output document then has its security
 * removed. It then goes through the blacken step if requested, is compressed and is saved. The
 * finally block closes the overlayer and both documents with closeQuietly, so errors while closing
 * do not replace an earlier exception.
 */
package org.brarilio.commandhandlers;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.brarilio.CommandHandler;
import org.brarilio.misc.JsonObjectEx;
import org.brarilio.tools.commons.BlackenSecurity;
import org.brarilio.tools.commons.PdfOverlayer;
import org.brarilio.tools.commons.PdfStreamsCompressor;

public class OverlayPdfHandler extends CommandHandler
{
	@Override
	public void doRun() throws IOException
	{
		File inputFile = new File(cmdObjEx.getString("inputFile"));
		File outputFile = new File(cmdObjEx.getString("outputFile"));
		
		//todo: handle wrong JSON keys

		PDDocument inputPdf = null;
		PDDocument outputPdf = null;
		PdfOverlayer overlayer = null;

		try 
		{
			overlayer = new PdfOverlayer();
			
			inputPdf = Loader.loadPDF(inputFile);
			int inFilePages = inputPdf.getNumberOfPages(); // for the validation of specificPageOverlayFiles
			
			overlayer.setInputPDF(inputPdf);
			
			// In blacken mode, annotations are flattened on the input before it is handed to
			// overlay.
			if ("blacken".equals(cmdObjEx.getString("securityMode", null)))
				BlackenSecurity.flattenAnnotations(inputPdf, null);
			
			String overlayMode = cmdObjEx.getString("overlayMode", "default");
			overlayer.setOverlayMode(overlayMode);
			
			String positionStr = cmdObjEx.getString("overlayPosition", "foreground");
			PdfOverlayer.Position position = PdfOverlayer.Position.FOREGROUND;
			// The string is uppercased before lookup, so "foreground" matches FOREGROUND. A name
			// with no matching constant leaves FOREGROUND in place.
			try{ position = PdfOverlayer.Position.valueOf(positionStr.toUpperCase()); } 
			catch(Exception e){ /*suppress*/ }
			overlayer.setOverlayPosition(position);
			
			String defaultPageOverlayFile = cmdObjEx.getString("defaultPageOverlayFile",null);
			if(defaultPageOverlayFile != null)
			{
				overlayer.setDefaultOverlayFile(defaultPageOverlayFile);
			}
			
			String firstPageOverlayFile = cmdObjEx.getString("firstPageOverlayFile",null);
			if(firstPageOverlayFile != null)
			{
				overlayer.setFirstPageOverlayFile(firstPageOverlayFile);
			}
			
			String lastPageOverlayFile = cmdObjEx.getString("lastPageOverlayFile",null);
			if(lastPageOverlayFile != null)
			{
				overlayer.setLastPageOverlayFile(lastPageOverlayFile);
			}
			
			String evenPageOverlayFile = cmdObjEx.getString("evenPageOverlayFile",null);
			if(evenPageOverlayFile != null)
			{
				overlayer.setEvenPageOverlayFile(evenPageOverlayFile);
			}
			
			String oddPageOverlayFile = cmdObjEx.getString("oddPageOverlayFile",null);
			if(oddPageOverlayFile != null)
			{
				overlayer.setOddPageOverlayFile(oddPageOverlayFile);
			}
			
			String allPagesOverlayFile = cmdObjEx.getString("allPagesOverlayFile",null);		
			if(allPagesOverlayFile != null)
			{
				// Repeating the last overlay page defaults to true. Rotation and fit-to-page are
				// set only when an all-pages overlay file is given.
				boolean repeatLastPage = cmdObjEx.getBool("repeatLastOverlayPage", true);
				overlayer.setAllPagesOverlayFile(allPagesOverlayFile, repeatLastPage);
				
				overlayer.setOverlayRotation(cmdObjEx.getString("overlayRotation", "auto"));
				overlayer.setFitToPage(cmdObjEx.getBool("fitToPage", true));
			}
					
			HashMap<Integer, String> specificPageOverlays = new HashMap<Integer, String>();
			
			if(cmdObj.has("specificPageOverlayFiles"))
			{
				JsonObject specificPagesObj = cmdObj.get("specificPageOverlayFiles").getAsJsonObject();
				JsonObjectEx specificPagesObjEx = new JsonObjectEx(specificPagesObj);
				
				// Only the keys "1" up to the input page count are read, so keys for page 0, pages
				// past the end or non-numbers are ignored. For a 3-page input with keys "2" and
				// "5", only page 2 gets an overlay.
				for(int i = 0; i < inFilePages; i++)
				{
					int pageNum = i + 1;
					String key = "" + pageNum;
					String pageOverlayFile = specificPagesObjEx.getString(key, null);
					
					if(pageOverlayFile != null)
					{
						specificPageOverlays.put(pageNum, pageOverlayFile);
					}
				}
			}
			
			overlayer.overlay(specificPageOverlays);
			
			outputPdf = overlayer.getOutputPDF();
			outputPdf.setAllSecurityToBeRemoved(true);
	
			String securityMode = cmdObjEx.getString("securityMode", null);
			if("blacken".equals(securityMode))
			{
				// dpi defaults to 150 and image quality to 95. apply receives the indexes of the
				// pages the overlayer changed.
				int dpi = cmdObjEx.getInt("dpi", 150);
				int imageQuality = cmdObjEx.getInt("imageQuality", 95);
	
				BlackenSecurity blackenSecurity = new BlackenSecurity(outputPdf);
				blackenSecurity.setDpi(dpi);
				blackenSecurity.setImageQuality(imageQuality);
				blackenSecurity.apply(overlayer.getOverlayedPageIndexes());
			}
	
			PdfStreamsCompressor.compress(outputPdf);		
			outputPdf.save(outputFile);
		} 
		finally
		{
			IOUtils.closeQuietly(overlayer);
			IOUtils.closeQuietly(inputPdf);
			IOUtils.closeQuietly(outputPdf);
		}
	}
}
