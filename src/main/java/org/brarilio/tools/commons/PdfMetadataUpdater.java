/*
 * Setters store six values; update then applies them to the document information dictionary
 * through set. If the catalog has an XMP stream, it also applies them to the matching Dublin Core,
 * Adobe PDF and XMP Basic properties through setXmp. The same rule holds in both places: null
 * leaves a field alone, "" removes it, and other text replaces it. XMP errors are caught and
 * passed to handleXmpUpdateError, so the information dictionary changes are still saved.
 */
package org.brarilio.tools.commons;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.AdobePDFSchema;
import org.apache.xmpbox.schema.DublinCoreSchema;
import org.apache.xmpbox.schema.XMPBasicSchema;
import org.apache.xmpbox.schema.XMPSchema;
import org.apache.xmpbox.type.AbstractField;
import org.apache.xmpbox.xml.DomXmpParser;
import org.apache.xmpbox.xml.XmpSerializer;

/**
 * Sets the document information: null leaves a field as it is, "" removes it, other text sets it.
 * XMP metadata, where there is some, is brought in line.
 */
public class PdfMetadataUpdater {

	private String title, author, subject, keywords, creator, producer;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public void setProducer(String producer) {
		this.producer = producer;
	}

	public void update(File inputFile, File outputFile) throws IOException {
		try (PDDocument doc = Loader.loadPDF(inputFile)) {
			// Security is dropped, so the output is saved without encryption.
			doc.setAllSecurityToBeRemoved(true);
			PDDocumentInformation info = doc.getDocumentInformation();
			set(title, info::setTitle);
			set(author, info::setAuthor);
			set(subject, info::setSubject);
			set(keywords, info::setKeywords);
			set(creator, info::setCreator);
			set(producer, info::setProducer);

			PDMetadata meta = doc.getDocumentCatalog().getMetadata();
			if (meta != null) {
				try {
					updateXmp(meta);
				} catch (Exception e) {
					handleXmpUpdateError(e);
				}
			}
			doc.save(outputFile);
		}
	}

	/**
	 * Subclasses may override this; by default it only prints to standard error.
	 */
	protected void handleXmpUpdateError(Exception e) {
		System.err.println("Could not update XMP metadata: " + e);
	}

	private void updateXmp(PDMetadata meta) throws Exception {
		DomXmpParser parser = new DomXmpParser();
		// Lenient parsing accepts XMP that strict schema checks would reject.
		parser.setStrictParsing(false);
		XMPMetadata xmp = parser.parse(meta.toByteArray());
		// Missing schemas are created so that each setter below has a place to write.
		DublinCoreSchema dc = xmp.getDublinCoreSchema() != null ? xmp.getDublinCoreSchema() : xmp.createAndAddDublinCoreSchema();
		AdobePDFSchema pdf = xmp.getAdobePDFSchema() != null ? xmp.getAdobePDFSchema() : xmp.createAndAddAdobePDFSchema();
		XMPBasicSchema basic = xmp.getXMPBasicSchema() != null ? xmp.getXMPBasicSchema() : xmp.createAndAddXMPBasicSchema();

		setXmp(dc, "title", title, dc::setTitle);
		// The old "creator" list is removed first, so addCreator leaves the author as its only
		// entry.
		setXmp(dc, "creator", author, dc::addCreator);
		setXmp(dc, "description", subject, dc::setDescription);
		setXmp(pdf, "Keywords", keywords, pdf::setKeywords);
		setXmp(basic, "CreatorTool", creator, basic::setCreatorTool);
		setXmp(pdf, "Producer", producer, pdf::setProducer);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new XmpSerializer().serialize(xmp, out, true);
		// The rewritten packet replaces the stream's content.
		meta.importXMPMetadata(out.toByteArray());
	}

	private static void set(String value, Consumer<String> setter) {
		// An empty string passes null to the setter, which drops the entry.
		if (value != null)
			setter.accept(value.isEmpty() ? null : value);
	}

	private static void setXmp(XMPSchema schema, String name, String value, Consumer<String> setter) {
		if (value == null)
			return;
		// Removing the old property first means a new value replaces it rather than adding to it.
		AbstractField old = schema.getProperty(name);
		if (old != null)
			schema.removeProperty(old);
		if (!value.isEmpty())
			setter.accept(value);
	}
}
