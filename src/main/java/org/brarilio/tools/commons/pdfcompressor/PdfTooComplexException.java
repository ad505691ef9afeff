package org.brarilio.tools.commons.pdfcompressor;

import java.io.IOException;

/** Ghostscript stopped on one of its implementation limits (limitcheck, VMerror). */
public class PdfTooComplexException extends IOException {

	public PdfTooComplexException(String message) {
		super(message);
	}
}
