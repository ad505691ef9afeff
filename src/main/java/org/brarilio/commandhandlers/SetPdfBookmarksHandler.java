/*
 * Writes bookmarks into a PDF and can then add a table of contents built from them. Bookmarks are
 * written to the output file first. That file is then reloaded, and BookmarksTableOfContents runs
 * with a FileNameStamper for text. The output is replaced by a temporary copy only when entries
 * were added.
 */
package org.brarilio.commandhandlers;

import com.google.gson.JsonArray;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.brarilio.CommandHandler;
import org.brarilio.misc.FileNameStamper;
import org.brarilio.misc.BookmarksTableOfContents;
import org.brarilio.tools.commons.PdfBookmarksSetter;

public class SetPdfBookmarksHandler extends CommandHandler
{
	@Override
	public void doRun() throws IOException
	{
		File inputFile = new File(cmdObj.get("inputFile").getAsString());
		File outputFile = new File(cmdObj.get("outputFile").getAsString());
		JsonArray bookmarks = cmdObj.getAsJsonArray("bookmarks");

		PdfBookmarksSetter.setBookmarks(inputFile, bookmarks, outputFile);

		if (cmdObjEx.getBool("addTableOfContents", false))
		{
			File withToc = createTempFile(".pdf");

			try (PDDocument doc = Loader.loadPDF(outputFile); FileNameStamper texts = new FileNameStamper(doc, cmdObjEx, Collections.emptyList()))
			{
				int added = BookmarksTableOfContents.add(doc, texts, cmdObjEx.getString("tocTitle", ""), cmdObjEx.getString("lang", ""));

				if (added > 0)
					doc.save(withToc);
			}
			// The temporary file is saved only when entries were added, so a non-zero length means
			// there is new content to copy over the output. The temporary file is deleted in
			// either case.
			if (withToc.length() > 0)
				FileUtils.copyFile(withToc, outputFile);

			withToc.delete();
		}
	}
}
