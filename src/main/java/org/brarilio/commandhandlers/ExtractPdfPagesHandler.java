/*
 * Writes a PDF that keeps only the pages in the pages integer list, leaving page selection and
 * saving to PdfPageRemover.
 */
package org.brarilio.commandhandlers;

import java.io.File;
import java.io.IOException;

import org.brarilio.CommandHandler;
import org.brarilio.tools.commons.PdfPageRemover;

public class ExtractPdfPagesHandler extends CommandHandler {

    @Override
    public void doRun() throws IOException {
        File inputFile = new File(cmdObj.get("inputFile").getAsString());
        File outputFile = new File(cmdObj.get("outputFile").getAsString());
        
        int[] pages = cmdObjEx.getIntList("pages");
        
        PdfPageRemover pageRemover = new PdfPageRemover(inputFile);
        
        // The input file was given to the constructor; this call writes the kept pages to
        // outputFile.
        pageRemover.keepPages(pages, outputFile);
    }
    
}
