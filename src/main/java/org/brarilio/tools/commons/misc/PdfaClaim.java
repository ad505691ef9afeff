package org.brarilio.tools.commons.misc;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDMetadata;

/** Keeps a document from claiming PDF/A after content was added that need not conform. */
public class PdfaClaim {

	private static final Pattern PDFAID_NS = Pattern.compile("xmlns:([\\w.-]+)\\s*=\\s*[\"']http://www\\.aiim\\.org/pdfa/ns/id/[\"']");

	/**
	 * Removes the PDF/A identification (part, conformance …) from the XMP metadata, as attributes
	 * or as elements of whatever prefix the namespace has; other metadata is left as it is.
	 */
	public static void afterStamp(PDDocument doc) throws IOException {
		PDMetadata meta = doc.getDocumentCatalog().getMetadata();
		if (meta == null) {
			return;
		}
		String xmp = new String(meta.toByteArray(), UTF_8);
		String out = xmp;
		Matcher m = PDFAID_NS.matcher(xmp);
		while (m.find()) {
			String p = Pattern.quote(m.group(1));
			out = out.replaceAll("\\s" + p + ":\\w+\\s*=\\s*(\"[^\"]*\"|'[^']*')", "")
					.replaceAll("<" + p + ":(\\w+)\\s*>[^<]*</" + p + ":\\1\\s*>", "");
		}
		if (!out.equals(xmp)) {
			meta.importXMPMetadata(out.getBytes(UTF_8));
		}
	}
}
