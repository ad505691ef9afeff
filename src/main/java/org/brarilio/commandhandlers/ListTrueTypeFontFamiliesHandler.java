/*
 * Collects font families from the fontsDir/fontFilesDir directories given in the command through
 * FontManager, sorts them by family name, and writes one record per family with its type and its
 * regular, bold, italic and bold-italic flags. The output is pretty-printed JSON or tab-separated
 * lines, chosen by the output file's extension.
 */
package org.brarilio.commandhandlers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.brarilio.CommandHandler;
import org.brarilio.tools.commons.FontManager;

public class ListTrueTypeFontFamiliesHandler extends CommandHandler {

    @Override
    protected void doRun() throws Exception {
        var outputFile = new File(cmdObjEx.getString("outputFile"));
        ArrayList<String> fontsDirs = new ArrayList<>();
        // Both the singular and the plural key are read through getMultiple, and each value is
        // taken as a string.
        fontsDirs.addAll(cmdObjEx.getMultiple("fontsDir", "fontsDirs", e -> e.getAsString()));
        ArrayList<String> fontFilesDirs = new ArrayList<>();
        fontFilesDirs.addAll(cmdObjEx.getMultiple("fontFilesDir", "fontFilesDirs", e -> e.getAsString()));

        FontManager fontHelper = new FontManager();
        for (String fontsDir : fontsDirs)
            fontHelper.addFontsDir(new File(fontsDir));

        for (String fontFilesDir : fontFilesDirs)
            fontHelper.addFontFilesDir(new File(fontFilesDir));

        List<FontManager.FontFamilyInfo> fontInfos = fontHelper.getAllFontFamilyInfos();
        // compareTo is case-sensitive, so for example "arial" sorts after "Zapf".
        fontInfos.sort((a, b) -> a.getFamilyName().compareTo(b.getFamilyName()));

        // The extension test is case-insensitive, so ".JSON" also selects JSON.
        if (outputFile.getPath().toLowerCase().endsWith(".json")) {
            JsonArray array = new JsonArray();

            for (FontManager.FontFamilyInfo fi: fontInfos) {
                JsonObject o = new JsonObject();
                o.addProperty("family", fi.getFamilyName());
                o.addProperty("type", fi.getType().toString());
                o.addProperty("regular", fi.hasRegular());
                o.addProperty("bold", fi.hasBold());
                o.addProperty("italic", fi.hasItalic());
                o.addProperty("boldItalic", fi.hasBoldItalic());
                array.add(o);
            }

            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            String json = gson.toJson(array);
            FileUtils.writeStringToFile(outputFile, json, "UTF-8", false);
        }
        else if (outputFile.getPath().toLowerCase().endsWith(".csv")) {
            StringBuilder sb = new StringBuilder();
            for (FontManager.FontFamilyInfo fi: fontInfos) {
                // Rows are separated by newlines with no trailing newline, and fields are
                // separated by tabs.
                if (sb.length() > 0)
                    sb.append("\n");
                sb.append(fi.getFamilyName()).append("\t");
                sb.append(fi.getType()).append("\t");
                sb.append(fi.hasRegular()).append("\t");
                sb.append(fi.hasBold()).append("\t");
                sb.append(fi.hasItalic()).append("\t");
                sb.append(fi.hasBoldItalic());
            }
            FileUtils.writeStringToFile(outputFile, sb.toString(), "UTF-8", false);
        }
        else
            System.err.println("Output file type not supported");
    }
}
