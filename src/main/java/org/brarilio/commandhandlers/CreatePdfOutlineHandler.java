/*
 * Writes a copy of a PDF whose bookmark outline is replaced by a flat list of top-level entries
 * from the outlineItems array, kept in array order. Each entry links to one page, shown fit to
 * width.
 */
package org.brarilio.commandhandlers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.brarilio.CommandHandler;

public class CreatePdfOutlineHandler extends CommandHandler {

    @Override
    public void doRun() throws IOException {
        File inputFile = new File(cmdObj.get("inputFile").getAsString());
        File outputFile = new File(cmdObj.get("outputFile").getAsString());
        
        JsonArray outlineItems = cmdObj.get("outlineItems").getAsJsonArray();

        try (PDDocument doc = Loader.loadPDF(inputFile)) {
            PDDocumentOutline outline = new PDDocumentOutline();
            // A fresh outline replaces any existing one, so bookmarks already in the input are not
            // kept.
            doc.getDocumentCatalog().setDocumentOutline(outline);
            for (JsonElement e : outlineItems) {
                // Array elements that are not objects are skipped without error.
                if (!e.isJsonObject()) {
                    continue;
                }
                JsonObject o = e.getAsJsonObject();
                int page = o.get("page").getAsInt();
                String title = o.get("title").getAsString();
                
                PDPageDestination dest = new PDPageFitWidthDestination();
                // JSON page numbers start at one while getPage starts at zero, so page 1 maps to
                // index 0.
                dest.setPage(doc.getPage(page -1));
                PDOutlineItem bookmark = new PDOutlineItem();
                bookmark.setDestination(dest);
                bookmark.setTitle(title);
                outline.addLast(bookmark);
            }
            
            // Saved while the document is still open; the try block closes it afterwards.
            doc.save(outputFile);
        }
    }    
}
