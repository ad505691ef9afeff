package org.brarilio.tools.commons;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.brarilio.tools.commons.logger.StreamLogger;
import org.brarilio.tools.commons.misc.SizeHelper;

/** One page size for all pages of a merged PDF; each page keeps its orientation. */
public class MergePageSize {

	private final PDRectangle size;

	private MergePageSize(PDRectangle size) {
		this.size = size;
	}

	/** Null (nothing to change) for no size or a size SizeHelper does not know. */
	public static MergePageSize parse(String spec, StreamLogger logger) {
		if (spec == null || spec.isEmpty()) {
			return null;
		}
		PDRectangle size = SizeHelper.pageSizeToRect(spec, null);
		if (size == null) {
			logger.log("Unknown page size: " + spec);
			return null;
		}
		return new MergePageSize(size);
	}

	public void apply(PDDocument doc, StreamLogger logger) throws IOException {
		for (int i = 0; i < doc.getNumberOfPages(); i++) {
			if (!PdfPageSizeChanger.scale(doc, doc.getPage(i), size, "auto")) {
				logger.log("Page " + (i + 1) + " has no area, its size is kept");
			}
		}
	}
}
