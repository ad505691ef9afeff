/*
 * Lists the fonts found in one or more font directories and writes them to an output file whose
 * format depends on its extension. Each directory is registered with a FontManager, and one
 * getAllFontInfos call then gives the list that both writers use. A ".json" name produces a
 * pretty-printed array of objects with name, family, style and file. A ".csv" name produces one
 * tab-separated line per font. Any other name writes nothing and prints an error on stderr.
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

public class ListTrueTypeFontsHandler extends CommandHandler
{
	@Override
	protected void doRun() throws Exception
	{
		File outputFile = new File(cmdObjEx.getString("outputFile"));
		
		ArrayList<String> fontFilesDirs = new ArrayList<String>();
		// Directories are read from both the "fontFilesDir" and "fontFilesDirs" keys through
		// getMultiple, and each JSON element is converted to a string.
		fontFilesDirs.addAll(cmdObjEx.getMultiple("fontFilesDir", "fontFilesDirs", e -> e.getAsString()));
		
		FontManager fontHelper = new FontManager();
		for (String fontFilesDir: fontFilesDirs)
			fontHelper.addFontFilesDir(new File(fontFilesDir));

		List<FontManager.FontInfo> fontInfos = fontHelper.getAllFontInfos(true);
		
		// The extension check ignores case, so "Fonts.JSON" also selects the JSON writer.
		if (outputFile.getPath().toLowerCase().endsWith(".json"))
		{
			JsonArray array = new JsonArray();
			for (FontManager.FontInfo fi: fontInfos)
			{
				JsonObject o = new JsonObject();
				
				o.addProperty("name", fi.getName());
				o.addProperty("family", fi.getFamily());
				o.addProperty("style", fi.getStyle());
				// Backslashes become forward slashes, so C:\Fonts\a.ttf is written as
				// C:/Fonts/a.ttf.
				o.addProperty("file", fi.getFile().getAbsolutePath().replace('\\', '/'));
				
				array.add(o);
			}
			
			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			String json = gson.toJson(array);
			
			FileUtils.writeStringToFile(outputFile, json, "UTF-8", false);
		}
		else if (outputFile.getPath().toLowerCase().endsWith(".csv"))
		{
			StringBuilder sb = new StringBuilder();
			for (FontManager.FontInfo fi: fontInfos)
			{
				// A newline goes only between entries, so the file has no trailing newline and an
				// empty font list gives an empty file.
				if (sb.length() > 0)
					sb.append("\n");
				
				sb.append(fi.getName()).append("\t");
				sb.append(fi.getFamily()).append("\t");
				sb.append(fi.getStyle()).append("\t");
				sb.append(fi.getFile().getAbsolutePath().replace('\\', '/'));
			}
			
			FileUtils.writeStringToFile(outputFile, sb.toString(), "UTF-8", false);
		}
		else
			System.err.println("Output file type not supported");
	}
}
