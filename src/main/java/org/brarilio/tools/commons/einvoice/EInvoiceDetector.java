package org.brarilio.tools.commons.einvoice;

import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;

/** Tells whether a PDF carries an e-invoice: an embedded file under one of the invoice names. */
public class EInvoiceDetector {

	private static final List<String> NAMES = List.of("factur-x.xml", "zugferd-invoice.xml", "ZUGFeRD-invoice.xml",
			"xrechnung.xml");

	public static boolean isEInvoice(PDDocument doc) {
		PDDocumentNameDictionary names = doc.getDocumentCatalog().getNames();
		PDEmbeddedFilesNameTreeNode files = names == null ? null : names.getEmbeddedFiles();
		try {
			for (String name : NAMES) {
				if (files != null && files.getValue(name) != null) {
					return true;
				}
			}
		} catch (IOException e) {
			// an unreadable tree shows no invoice
		}
		return false;
	}
}
