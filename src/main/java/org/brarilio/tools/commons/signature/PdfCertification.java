/*
 * Detects and strips a document's certification, which is found as the DocMDP entry of the
 * catalog's Perms dictionary. isCertified and remove both look it up through certification. remove
 * then drops that entry and deletes every form field whose value is that same dictionary: it
 * unlinks the field from its parent's Kids or the form's Fields and takes the field's widgets off
 * each page's Annots.
 */
package org.brarilio.tools.commons.signature;

import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;

/** The certification (DocMDP signature) of a document. */
public class PdfCertification {

	public static boolean isCertified(PDDocument doc) {
		return certification(doc) != null;
	}

	/** Removes the certification and its signature field; false if there was none. */
	public static boolean remove(PDDocument doc) {
		COSDictionary sig = certification(doc);
		if (sig == null)
			return false;
		// Perms must exist here, since certification found DocMDP inside it; Perms itself stays
		// and only the DocMDP entry goes.
		doc.getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.PERMS).removeItem(COSName.DOCMDP);

		PDAcroForm form = doc.getDocumentCatalog().getAcroForm(null);
		if (form == null)
			return true;
		for (PDField field : form.getFieldTree()) {
			// Matched by identity: only a field whose V is the very dictionary DocMDP points to
			// counts as the certifying signature.
			if (field.getCOSObject().getCOSDictionary(COSName.V) != sig)
				continue;
			boolean root = field.getParent() == null;
			COSDictionary parent = root ? form.getCOSObject() : field.getParent().getCOSObject();
			parent.getCOSArray(root ? COSName.FIELDS : COSName.KIDS).removeObject(field.getCOSObject());
			List<PDAnnotationWidget> widgets = field.getWidgets();
			// Every page's Annots is searched, so a widget is removed wherever it sits.
			for (PDPage page : doc.getPages()) {
				COSArray annots = page.getCOSObject().getCOSArray(COSName.ANNOTS);
				if (annots != null)
					for (PDAnnotationWidget widget : widgets)
						annots.removeObject(widget.getCOSObject());
			}
		}
		return true;
	}

	private static COSDictionary certification(PDDocument doc) {
		COSDictionary perms = doc.getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.PERMS);
		return perms == null ? null : perms.getCOSDictionary(COSName.DOCMDP);
	}
}
