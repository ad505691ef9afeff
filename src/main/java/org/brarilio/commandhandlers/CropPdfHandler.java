/*
 * Crops each page of a PDF to the chosen page box minus fixed margins, optionally trimming
 * automatically as well, and writes the result to outputFile.
 */
package org.brarilio.commandhandlers;

import java.io.File;
import java.io.IOException;

import org.brarilio.CommandHandler;
import org.brarilio.tools.commons.PdfCropper;

public class CropPdfHandler extends CommandHandler {

    @Override
    public void doRun() throws IOException {
        File inputFile = new File(cmdObj.get("inputFile").getAsString());
        File outputFile = new File(cmdObj.get("outputFile").getAsString());
        
        // The box used as the starting rectangle defaults to cropBox.
        String pageBox = cmdObjEx.getString("usePageBox", "cropBox");
        
        double leftMargin = cmdObjEx.getDouble("leftMargin", 0.0);
        double topMargin = cmdObjEx.getDouble("topMargin", 0.0);
        double rightMargin = cmdObjEx.getDouble("rightMargin", 0.0);
        double bottomMargin = cmdObjEx.getDouble("bottomMargin", 0.0);
        // Margins are given in millimetres and each defaults to 0, so with no margin keys no fixed
        // margin is applied.
        PdfCropper.Margins margins = PdfCropper.makeMarginsForMillimeter(
                leftMargin, topMargin, rightMargin, bottomMargin);
        
        PdfCropper pdfCropper = new PdfCropper();
        pdfCropper.setPageBox(pageBox);
        pdfCropper.setDefaultMargins(margins);
        // autoMargins has no default and is passed as null when absent; the padding defaults to 2
        // millimetres and goes through mm2pt first.
        pdfCropper.setAutoMargins(
                cmdObjEx.getString("autoMargins", null),
                PdfCropper.mm2pt(cmdObjEx.getDouble("autoPadding", 2.0)));
        pdfCropper.cropPages(inputFile, outputFile);
    }
    
}
