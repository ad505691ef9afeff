/*
 * Loads a PDF and runs BlackenSecurity on it with a stream logger, an image quality (default 0.85)
 * and a dpi (default 0). It is then applied to the pages named in "pageIndexes", and the document
 * is saved to the output file. The file paths are read straight from cmdObj, while the tuning
 * values come through cmdObjEx with defaults.
 */
package org.brarilio.commandhandlers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.brarilio.CommandHandler;
import org.brarilio.tools.commons.BlackenSecurity;
import org.brarilio.tools.commons.logger.StreamLogger;

public class ApplyBlackenSecurityHandler extends CommandHandler {

    @Override
    public void doRun() throws IOException {
        File inputFile = new File(cmdObj.get("inputFile").getAsString());
        File outputFile = new File(cmdObj.get("outputFile").getAsString());

        try (PDDocument doc = Loader.loadPDF(inputFile)) {
            BlackenSecurity blackenSecurity = new BlackenSecurity(doc);

            blackenSecurity.setLogger(new StreamLogger());
            blackenSecurity.setImageQuality(cmdObjEx.getFloat("imageQuality", 0.85f));
            blackenSecurity.setDpi(cmdObjEx.getInt("dpi", 0));

            // The set is null when "pageIndexes" is absent or is neither an array nor an object;
            // that null is passed on as is.
            blackenSecurity.apply(makePageIndexesSet(cmdObj.get("pageIndexes")));
            doc.save(outputFile);
        }
    }

    /**
     * Accepts an array of integers, such as [0, 2], or an object whose keys are integers, such as
     * {"0": .., "2": ..}; the object's values are ignored. Duplicates collapse in the set. A
     * non-numeric key throws NumberFormatException. Other JSON values, JSON null included, give
     * null.
     */
    private HashSet<Integer> makePageIndexesSet(JsonElement pageIndexElem) {
        HashSet<Integer> pageIndexesSet = null;

        if (pageIndexElem != null) {
            pageIndexesSet = new HashSet<>();

            if (pageIndexElem.isJsonArray()) {
                JsonArray pageIndexArr = pageIndexElem.getAsJsonArray();

                for (int i = 0; i < pageIndexArr.size(); i++) {
                    pageIndexesSet.add(pageIndexArr.get(i).getAsInt());
                }
            } else if (pageIndexElem.isJsonObject()) {
                JsonObject pageIndexObj = pageIndexElem.getAsJsonObject();

                for (String k : pageIndexObj.keySet()) {
                    pageIndexesSet.add(Integer.parseInt(k));
                }
            } else {
                pageIndexesSet = null;
            }
        }

        return pageIndexesSet;
    }

}
