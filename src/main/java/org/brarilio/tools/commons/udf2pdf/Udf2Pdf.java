/*
 * Converts a UDF zip to PDF. content.xml is parsed, the text of its first content element is
 * sliced by each paragraph child's startOffset and length, each paragraph becomes one line, and
 * TextToPdf.convertText lays the lines out.
 */
package org.brarilio.tools.commons.udf2pdf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.brarilio.tools.commons.text.TextToPdf;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** A UYAP document: a zip with content.xml, whose text its paragraphs cut by startOffset and length. */
public class Udf2Pdf {

	public void convert(File udf, File pdf) throws Exception {
		Document xml;
		try (ZipFile zip = new ZipFile(udf)) {
			ZipEntry entry = zip.getEntry("content.xml");
			if (entry == null) {
				throw new IOException("No content.xml in " + udf.getName());
			}
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// The parser does not fetch an external DTD that content.xml may name.
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			try (InputStream in = zip.getInputStream(entry)) {
				xml = dbf.newDocumentBuilder().parse(in);
			}
		}
		// the first content element holds the text
		String text = xml.getElementsByTagName("content").item(0).getTextContent();
		StringBuilder out = new StringBuilder();
		// also those in table cells, in document order
		NodeList paras = xml.getElementsByTagName("paragraph");
		for (int i = 0; i < paras.getLength(); i++) {
			StringBuilder para = new StringBuilder();
			for (Node n = paras.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element e && e.hasAttribute("startOffset")) {
					int start = Integer.parseInt(e.getAttribute("startOffset"));
					int end = start + Integer.parseInt(e.getAttribute("length"));
					// Offsets are clamped to the text length, so a range past the end yields less
					// text or none instead of an exception.
					para.append(text, Math.min(start, text.length()), Math.min(end, text.length()));
				}
			}
			// Trailing line breaks are trimmed so that each paragraph adds exactly one newline.
			out.append(para.toString().replaceAll("[\r\n]+$", "")).append('\n');
		}
		new TextToPdf().convertText(out.toString(), pdf);
	}
}
