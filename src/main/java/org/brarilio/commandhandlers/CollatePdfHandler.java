/*
 * Interleaves pages from several PDFs: page 1 of each file in the given order, then page 2 of
 * each, and so on. Shorter files drop out once they run out of pages. Every file is first opened
 * once to count its pages. The pages are then queued on a PdfPageMerger with fixed document info
 * and merged into the output file.
 */
package org.brarilio.commandhandlers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.brarilio.CommandHandler;
import org.brarilio.tools.commons.PdfPageMerger;

public class CollatePdfHandler extends CommandHandler {

    @Override
    public void doRun() throws IOException {
        JsonArray inputFilesArr = cmdObj.get("inputFiles").getAsJsonArray();
        List<File> files = new ArrayList<>();

        for (JsonElement e : inputFilesArr) {
            File file = new File(e.getAsString());

            // Missing files are reported through doInputError before any document is loaded.
            if (!file.exists()) {
                doInputError("File does not exist: " + file.getPath());
            }

            files.add(file);
        }

        int[] pageCounts = new int[files.size()];
        int maxCount = 0;

        // Each document is opened only to count its pages and is closed straight away.
        for (int i = 0; i < files.size(); i++) {
            int count;

            try (PDDocument doc = Loader.loadPDF(files.get(i))) {
                count = doc.getNumberOfPages();
            }

            pageCounts[i] = count;

            if (count > maxCount) {
                maxCount = count;
            }
        }

        PdfPageMerger merger = new PdfPageMerger();

        merger.setDocInfo(getDocInfo());

        // Example: file A with 3 pages and file B with 1 page give A1, B1, A2, A3. Page numbers
        // are passed to addPage 1-based.
        for (int page = 1; page <= maxCount; page++) {
            for (int i = 0; i < files.size(); i++) {
                if (page <= pageCounts[i]) {
                    merger.addPage(files.get(i), page);
                }
            }
        }

        String outputFile = cmdObj.get("outputFile").getAsString();
        // try-with-resources closes the merger after merging, and also when merge throws.
        try (merger) {
            merger.merge(new File(outputFile));
        }
    }

    /**
     * Creator and producer are fixed strings, and the creation date is the current time.
     */
    private PDDocumentInformation getDocInfo() {
        PDDocumentInformation info = new PDDocumentInformation();
        info.setCreator("PDF24");
        info.setProducer("PDF24");
        info.setCreationDate(Calendar.getInstance());

        return info;
    }

}
