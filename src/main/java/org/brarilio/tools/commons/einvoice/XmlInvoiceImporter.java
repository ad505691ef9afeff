package org.brarilio.tools.commons.einvoice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.mustangproject.ZUGFeRD.IReferencedDocument;
import org.mustangproject.ZUGFeRD.IZUGFeRDPaymentTerms;
import org.mustangproject.ZUGFeRD.ZUGFeRDInvoiceImporter;
import org.w3c.dom.Document;
import org.xml.sax.helpers.DefaultHandler;

/** Reads CII and UBL invoices through the e-invoice library. */
public class XmlInvoiceImporter {

	/** Throws when the file is not well-formed XML. */
	public static Document readXmlFile(File file) throws Exception {
		return parse(Files.readAllBytes(file.toPath()), false);
	}

	/** Without external resources no DOCTYPE is allowed, so no entity reaches outside. */
	static Document parse(byte[] xml, boolean allowExternalResources) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", !allowExternalResources);
		DocumentBuilder builder = f.newDocumentBuilder();
		builder.setErrorHandler(new DefaultHandler()); // throws, printing nothing
		return builder.parse(new ByteArrayInputStream(xml));
	}

	/** The invoice of a CII or UBL file, null for other XML. */
	static Invoice importXml(byte[] xml, boolean allowExternalResources) throws Exception {
		Document doc = parse(xml, allowExternalResources);
		boolean cii = "CrossIndustryInvoice".equals(doc.getDocumentElement().getLocalName());
		if (!cii && !UblInvoiceImporter.isUblInvoice(doc)) {
			return null;
		}
		// the library gets the XML with its entities resolved
		ByteArrayOutputStream resolved = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(resolved));
		ZUGFeRDInvoiceImporter importer = new ZUGFeRDInvoiceImporter();
		importer.setRawXML(resolved.toByteArray());
		org.mustangproject.Invoice data = importer.extractInto(new org.mustangproject.Invoice() {
			// the library reads attached files into this reference too, and writes it with a broken tag
			@Override
			public IReferencedDocument getRelatedReferencedDocument() {
				return null;
			}

			// the library writes the first terms (getPaymentTerms) and then all of these again
			@Override
			public IZUGFeRDPaymentTerms[] getExtendedPaymentTerms() {
				IZUGFeRDPaymentTerms[] all = super.getExtendedPaymentTerms();
				return all == null || all.length == 0 ? all : Arrays.copyOfRange(all, 1, all.length);
			}
		});
		if (!cii) {
			UblInvoiceImporter.readNames(doc, data);
		}
		return new Invoice(data, xml, cii);
	}
}
