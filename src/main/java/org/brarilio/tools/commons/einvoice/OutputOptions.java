package org.brarilio.tools.commons.einvoice;

import java.nio.charset.StandardCharsets;

public class OutputOptions {

	private String langCode = "en";
	private BinaryObject pdfFile, pdfaFile;

	/** The language of the labels: de, else en. */
	public void setLangCode(String langCode) {
		this.langCode = langCode;
	}

	String getLangCode() {
		return langCode;
	}

	/** A PDF/A the invoice data carries, or null. */
	public BinaryObject getPdfaFile() {
		return pdfaFile;
	}

	/** A PDF (not PDF/A) the invoice data carries, or null. */
	public BinaryObject getPdfFile() {
		return pdfFile;
	}

	/** Takes a file the invoice data carries if it is a PDF; its XMP metadata tells PDF/A. */
	void addPdf(byte[] data) {
		String s = new String(data, StandardCharsets.ISO_8859_1);
		if (s.startsWith("%PDF") && s.contains("pdfaid:part")) {
			pdfaFile = new BinaryObject(data);
		} else if (s.startsWith("%PDF")) {
			pdfFile = new BinaryObject(data);
		}
	}
}
