package org.brarilio.tools.commons;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;

/** Draws form fields and annotations into the page content. */
public class PdfFlattener {

	public enum Result {
		FLATTENED,
		/** a dynamic XFA form, left unchanged */
		DYNAMIC_XFA
	}

	public Result flatten(PDDocument doc) throws IOException {
		PDAcroForm form = doc.getDocumentCatalog().getAcroForm(null);
		if (form != null && form.xfaIsDynamic())
			return Result.DYNAMIC_XFA;
		BlackenSecurity.flattenAnnotations(doc, null);
		return Result.FLATTENED;
	}
}
