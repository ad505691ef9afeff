package org.brarilio.tools.commons.misc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;

/**
 * Walks an outline safely: an item this walker has returned before (a loop in a damaged file) is
 * not returned again, and levels deeper than any real outline are not walked.
 */
public class OutlineWalker {

	private static final int MAX_LEVEL = 256;

	private final Set<COSDictionary> seen = new HashSet<>();

	public List<PDOutlineItem> children(PDOutlineNode node, int level) {
		List<PDOutlineItem> items = new ArrayList<>();
		if (level <= MAX_LEVEL) {
			for (PDOutlineItem i = node.getFirstChild(); i != null && seen.add(i.getCOSObject()); i = i.getNextSibling()) {
				items.add(i);
			}
		}
		return items;
	}
}
