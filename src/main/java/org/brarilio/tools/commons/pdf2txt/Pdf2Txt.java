package org.brarilio.tools.commons.pdf2txt;

import java.io.IOException;
import java.util.function.IntConsumer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/** PDF to plain text: the pages' text with a separator between pages. */
public class Pdf2Txt {

	private String pageSeparator = "\n";
	private int first, last;
	private IntConsumer pageListener = pageNo -> {};

	public void setPageSeparator(String pageSeparator) {
		this.pageSeparator = pageSeparator;
	}

	/** 1-based and inclusive; 0 leaves that end open. */
	public void setPageRange(int first, int last) {
		this.first = first;
		this.last = last;
	}

	/** Called with each page's number before its text is read. */
	public void setPageListener(IntConsumer pageListener) {
		this.pageListener = pageListener;
	}

	public String extractText(PDDocument doc) throws IOException {
		PDFTextStripper stripper = new PDFTextStripper();
		stripper.setPageEnd("");
		StringBuilder sb = new StringBuilder();
		int from = first > 0 ? first : 1, to = last > 0 ? Math.min(last, doc.getNumberOfPages()) : doc.getNumberOfPages();
		// page by page, so that pages without text still get their separator
		for (int p = from; p <= to; p++) {
			pageListener.accept(p);
			stripper.setStartPage(p);
			stripper.setEndPage(p);
			sb.append(p > from ? pageSeparator : "").append(stripper.getText(doc));
		}
		return sb.toString();
	}
}
