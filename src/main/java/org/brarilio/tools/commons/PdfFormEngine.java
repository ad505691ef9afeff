package org.brarilio.tools.commons;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;

/**
 * Fills a form from a spec {"fields": {"name": value, …}, "flatten": false}: text and choices as
 * strings, check boxes as true or false. With "flatten": true the form is flattened afterwards.
 */
public class PdfFormEngine {

	public void execute(File inputFile, File outputFile, JsonObject formSpec) throws IOException {
		try (PDDocument doc = Loader.loadPDF(inputFile)) {
			doc.setAllSecurityToBeRemoved(true);
			PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
			JsonObject fields = formSpec.has("fields") ? formSpec.getAsJsonObject("fields") : new JsonObject();
			for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
				PDField field = form == null ? null : form.getField(e.getKey());
				if (field == null)
					throw new IOException("Unknown form field: " + e.getKey());
				if (field instanceof PDCheckBox box) {
					if (e.getValue().getAsBoolean())
						box.check();
					else
						box.unCheck();
				} else {
					field.setValue(e.getValue().getAsString());
				}
			}
			if (form != null && formSpec.has("flatten") && formSpec.get("flatten").getAsBoolean())
				form.flatten();
			doc.save(outputFile);
		}
	}
}
