/*
 * Works out a target page size and orientation from the options, then lets PdfPageSizeChanger
 * rewrite the input file into the output file. The size defaults to A4 and the orientation to
 * "auto".
 */
package org.brarilio.commandhandlers;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.brarilio.CommandHandler;
import org.brarilio.tools.commons.PdfPageSizeChanger;
import org.brarilio.tools.commons.misc.SizeHelper;

public class ChangePdfPageSizeHandler extends CommandHandler {

    @Override
    public void doRun() throws IOException {
        File inputFile = new File(cmdObj.get("inputFile").getAsString());
        File outputFile = new File(cmdObj.get("outputFile").getAsString());

        String pageOrientation = cmdObjEx.getString("pageOrientation", "auto");
        PDRectangle pageSize = PDRectangle.A4;

        String pageSizeStr = cmdObjEx.getString("pageSize", "A4");

        // An empty size string keeps A4. Otherwise SizeHelper resolves the name, with A4 passed as
        // its default.
        if (pageSizeStr != null && !pageSizeStr.isEmpty()) {
            pageSize = SizeHelper.pageSizeToRect(pageSizeStr, pageSize);
        }

        PdfPageSizeChanger pageSizeChanger = new PdfPageSizeChanger(pageSize, pageOrientation);
        pageSizeChanger.processPdf(inputFile, outputFile);
    }

}
