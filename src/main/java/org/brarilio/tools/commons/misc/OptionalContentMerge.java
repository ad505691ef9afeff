/*
 * Runs after each append: it records the on or off state of the source's optional content groups
 * against their entries in dest, then rewrites dest's default configuration with explicit ON and
 * OFF lists of every group recorded so far and no BaseState. It expects the source's groups to be
 * the last entries of dest's OCGs array, in the source's order.
 */
package org.brarilio.tools.commons.misc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentGroup;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentProperties;

/**
 * Keeps the layers of every joined source in its source's state. PDFMergerUtility lists a source's
 * groups last, but merges the default configurations key by key, base state included.
 */
public class OptionalContentMerge {

	/**
	 * Kept in insertion order across calls; keys are the entries of dest's OCGs array.
	 */
	private final Map<COSBase, Boolean> states = new LinkedHashMap<>();

	public void appended(PDDocument dest, PDDocument src) {
		PDOptionalContentProperties srcProps = src.getDocumentCatalog().getOCProperties();
		PDOptionalContentProperties destProps = dest.getDocumentCatalog().getOCProperties();
		if (srcProps == null || destProps == null) {
			return;
		}
		List<PDOptionalContentGroup> groups = new ArrayList<>(srcProps.getOptionalContentGroups());
		COSArray destGroups = destProps.getCOSObject().getCOSArray(COSName.OCGS);
		COSDictionary config = destProps.getCOSObject().getCOSDictionary(COSName.D);
		// With 5 groups in dest and 2 in the source, the source's groups are at indexes 3 and 4.
		int first = destGroups == null ? -1 : destGroups.size() - groups.size();
		// Fewer dest groups than source groups, or no default configuration, leaves dest
		// untouched.
		if (first < 0 || config == null) {
			return;
		}
		for (int i = 0; i < groups.size(); i++) {
			states.put(destGroups.getObject(first + i), srcProps.isGroupEnabled(groups.get(i)));
		}
		// Without BaseState the default of ON applies, and the explicit lists then set every
		// recorded group.
		config.removeItem(COSName.BASE_STATE);
		COSArray on = new COSArray();
		COSArray off = new COSArray();
		states.forEach((group, enabled) -> (enabled ? on : off).add(group));
		config.setItem(COSName.ON, on);
		config.setItem(COSName.OFF, off);
	}
}
