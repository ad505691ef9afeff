/*
 * Rebuilds the destination's XMP after each appended source from the document information given at
 * construction, adding a PDF/A identification only while all sources so far agree on it. The claim
 * is tracked across calls: the first source sets it, a later differing source clears it, and once
 * cleared it stays null. Each call replaces dest's metadata stream with a fresh one, so one
 * instance serves one merge, called in append order.
 */
package org.brarilio.tools.commons.misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.function.Consumer;

import javax.xml.transform.TransformerException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.AdobePDFSchema;
import org.apache.xmpbox.schema.DublinCoreSchema;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.schema.XMPBasicSchema;
import org.apache.xmpbox.xml.DomXmpParser;
import org.apache.xmpbox.xml.XmpSerializer;

/**
 * XMP metadata of a joined PDF, written after each appended source: the joined file's document
 * information, and the PDF/A claim only while every source so far makes the same one.
 */
public class MergedXmp {

	private final PDDocumentInformation info;
	/**
	 * Part and conformance joined, such as 3B, or null.
	 */
	private String claim;
	private boolean first = true;

	public MergedXmp(PDDocumentInformation info) {
		this.info = info;
	}

	public void appended(PDDocument dest, PDDocument src) throws IOException {
		String srcClaim = claim(src);
		// Sources claiming 3B, 3B, then 2B give 3B, 3B, then null; a later 3B stays null, as it no
		// longer equals the stored value.
		claim = first || Objects.equals(claim, srcClaim) ? srcClaim : null;
		first = false;

		// Built from nothing each time, so of a source's own XMP only its PDF/A claim can pass
		// through.
		XMPMetadata xmp = XMPMetadata.createXMPMetadata();
		DublinCoreSchema dc = xmp.createAndAddDublinCoreSchema();
		XMPBasicSchema basic = xmp.createAndAddXMPBasicSchema();
		AdobePDFSchema pdf = xmp.createAndAddAdobePDFSchema();
		set(info.getTitle(), dc::setTitle);
		set(info.getAuthor(), dc::addCreator);
		set(info.getSubject(), dc::setDescription);
		set(info.getKeywords(), pdf::setKeywords);
		set(info.getCreator(), basic::setCreatorTool);
		set(info.getProducer(), pdf::setProducer);
		set(info.getCreationDate(), basic::setCreateDate);
		set(info.getModificationDate(), basic::setModifyDate);
		if (claim != null) {
			PDFAIdentificationSchema id = xmp.createAndAddPDFAIdentificationSchema();
			// The first character is the part and the rest the conformance: 3B gives part 3 and
			// conformance B.
			id.setPartValueWithString(claim.substring(0, 1));
			if (claim.length() > 1) {
				id.setTextPropertyValue(PDFAIdentificationSchema.CONFORMANCE, claim.substring(1));
			}
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Serialized with the xpacket wrapper and imported as a new metadata stream on dest's
			// catalog.
			new XmpSerializer().serialize(xmp, out, true);
			PDMetadata meta = new PDMetadata(dest);
			meta.importXMPMetadata(out.toByteArray());
			dest.getDocumentCatalog().setMetadata(meta);
		} catch (TransformerException e) {
			throw new IOException(e);
		}
	}

	// xmpbox takes no null values
	private static <T> void set(T value, Consumer<T> setter) {
		if (value != null) {
			setter.accept(value);
		}
	}

	/** Part and conformance, e.g. "3B", or null for none. */
	private static String claim(PDDocument doc) {
		PDMetadata meta = doc.getDocumentCatalog().getMetadata();
		if (meta == null) {
			return null;
		}
		try {
			DomXmpParser parser = new DomXmpParser();
			// Lenient parsing lets slightly non-conforming metadata still give its claim.
			parser.setStrictParsing(false);
			PDFAIdentificationSchema id = parser.parse(meta.toByteArray()).getPDFAIdentificationSchema();
			// A part without conformance gives the part alone, such as 4.
			return id == null || id.getPart() == null ? null : id.getPart() + Objects.toString(id.getConformance(), "");
		} catch (Exception e) {
			// unreadable metadata makes no claim
			return null;
		}
	}
}
