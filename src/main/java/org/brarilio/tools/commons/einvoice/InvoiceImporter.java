package org.brarilio.tools.commons.einvoice;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.google.gson.JsonParser;

public class InvoiceImporter {

	/** A CII XML, UBL XML or JSON invoice file's invoice; null when it is none of them. */
	public static Invoice readInvoice(File file, boolean allowExternalResources) throws Exception {
		byte[] bytes = Files.readAllBytes(file.toPath());
		String text = new String(bytes, StandardCharsets.UTF_8).replace("\uFEFF", "").stripLeading();
		if (text.startsWith("{")) {
			JsonInvoiceImporter importer = new JsonInvoiceImporter().setAllowExternalResources(allowExternalResources);
			importer.importInvoice(JsonParser.parseString(text).getAsJsonObject());
			return importer.getInvoice();
		}
		return text.startsWith("<") ? XmlInvoiceImporter.importXml(bytes, allowExternalResources) : null;
	}
}
