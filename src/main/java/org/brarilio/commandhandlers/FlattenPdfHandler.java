/*
 * Flattens the interactive content of a PDF with PdfFlattener and saves the result to outputFile
 * with its encryption removed.
 */
package org.brarilio.commandhandlers;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.brarilio.CommandHandler;
import org.brarilio.tools.commons.PdfFlattener;

public class FlattenPdfHandler extends CommandHandler {

    @Override
    public void doRun() throws IOException {
        File inputFile = new File(cmdObj.get("inputFile").getAsString());
        File outputFile = new File(cmdObj.get("outputFile").getAsString());

        try (PDDocument doc = Loader.loadPDF(inputFile)) {
            PdfFlattener.Result result = new PdfFlattener().flatten(doc);

            if (result == PdfFlattener.Result.DYNAMIC_XFA) {
                // Flattening was not possible (dynamic XFA form); report it and save nothing.
                System.out.println("DynamicXfa: true");
                return;
            }

            if (doc.isEncrypted()) {
                // remove the encryption before saving
                doc.setAllSecurityToBeRemoved(true);
            }
            // The try block closes the document both after this save and on the early return for a
            // dynamic XFA form.
            doc.save(outputFile);
        }
    }
}
