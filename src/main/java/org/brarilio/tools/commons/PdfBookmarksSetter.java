/*
 * setBookmarks loads the PDF, builds a new outline, and calls add to fill it from the JSON array.
 * It then sets that outline on the catalog, so any earlier outline is dropped, and saves to out.
 * add recurses into "children", so the JSON nesting becomes the outline nesting, and addLast keeps
 * each level in array order.
 */
package org.brarilio.tools.commons;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;

/** Replaces a PDF's outline with a tree of {"title", "page" (1-based), "children"} objects. */
public class PdfBookmarksSetter {

	public static void setBookmarks(File in, JsonArray bookmarks, File out) throws IOException {
		try (PDDocument doc = Loader.loadPDF(in)) {
			PDDocumentOutline outline = new PDDocumentOutline();
			// The outline is filled before it is attached, so the catalog only ever sees the
			// finished tree.
			add(doc, outline, bookmarks);
			doc.getDocumentCatalog().setDocumentOutline(outline);
			doc.save(out);
		}
	}

	private static void add(PDDocument doc, PDOutlineNode parent, JsonArray items) {
		for (JsonElement e : items) {
			JsonObject o = e.getAsJsonObject();
			PDOutlineItem item = new PDOutlineItem();
			item.setTitle(o.get("title").getAsString());
			// an item without a page only groups its children
			if (o.has("page")) {
				PDPageFitWidthDestination dest = new PDPageFitWidthDestination();
				// A "page" of 1 maps to index 0; each destination fits the page's width.
				dest.setPage(doc.getPage(o.get("page").getAsInt() - 1));
				item.setDestination(dest);
			}
			if (o.has("children")) {
				// Children are added to the item before the item joins its parent.
				add(doc, item, o.getAsJsonArray("children"));
			}
			parent.addLast(item);
		}
	}
}
