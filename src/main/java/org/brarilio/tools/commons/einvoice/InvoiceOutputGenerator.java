/*
 * Turns an Invoice into one output file chosen by a format name. The XML formats write the CII
 * payload straight to an output file. "pdf" renders the invoice as HTML and passes it to the
 * subclass's htmlToPdf. Hybrid formats go further: they distill that PDF to PDF/A-3 and embed the
 * invoice XML in it. The subclass decides where files live and how HTML becomes PDF; intermediate
 * files come from createTempFile and the returned file from createOutFile.
 */
package org.brarilio.tools.commons.einvoice;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.Function;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.brarilio.tools.commons.pdfdistiller.PdfDistiller;
import org.brarilio.tools.commons.misc.StringHelper;
import org.mustangproject.BankDetails;
import org.mustangproject.TradeParty;
import org.mustangproject.ZUGFeRD.IZUGFeRDExportableItem;
import org.mustangproject.ZUGFeRD.IZUGFeRDExporter;
import org.mustangproject.ZUGFeRD.LineCalculator;
import org.mustangproject.ZUGFeRD.PDFAConformanceLevel;
import org.mustangproject.ZUGFeRD.TransactionCalculator;
import org.mustangproject.ZUGFeRD.ZUGFeRD2PullProvider;
import org.mustangproject.ZUGFeRD.ZUGFeRDExporterFromA3;

/**
 * Makes an invoice's output files: its CII XML, its PDF laid out as HTML, and PDF/A-3 files with
 * the XML embedded (factur-x.xml, or xrechnung.xml for XRechnung).
 */
public abstract class InvoiceOutputGenerator {

	protected abstract File createTempFile(String suffix) throws Exception;

	protected abstract File createOutFile(String suffix) throws Exception;

	protected abstract void htmlToPdf(File input, File output) throws Exception;

	/** "xml", "xrechnung", "pdf", or a ZUGFeRD/Factur-X format (one naming zugferd or factur). */
	public File generateOutput(Invoice invoice, String format) throws Exception {
		// Matching is case-insensitive. "XRechnung" lowers to "xrechnung", which takes the XML
		// branch with the XRECHNUNG profile. "Factur-X" lowers to "factur-x", which is hybrid with
		// the EN16931 profile.
		String f = format.toLowerCase();
		Profile profile = Profile.forOutputFormat(f);
		boolean hybrid = f.contains("zugferd") || f.contains("factur");
		if (f.equals("xml") || f.equals("xrechnung")) {
			File out = createOutFile(".xml");
			Files.write(out.toPath(), payload(invoice, profile));
			return out;
		} else if (!f.equals("pdf") && !hybrid) {
			throw new IllegalArgumentException("Unknown output format: " + format);
		}
		File html = createTempFile(".html");
		Files.writeString(html.toPath(), html(invoice));
		// Only a hybrid's intermediate PDF is a temp file; for "pdf" the rendered file itself is
		// the result.
		File pdf = hybrid ? createTempFile(".pdf") : createOutFile(".pdf");
		htmlToPdf(html, pdf);
		if (!hybrid) {
			return pdf;
		}
		File pdfa = createTempFile(".pdf");
		convertPdfToPdfA(pdf, pdfa);
		// Sets ciiRequired before the payload is built, so a passed-through UBL file is replaced
		// by generated CII. The flag stays set on the invoice for any later call.
		requireCiiPayload(invoice);
		return generateHybridPdfOutput(invoice, pdfa, profile);
	}

	public File generateHybridPdfOutput(Invoice invoice, File pdfa, Profile profile) throws Exception {
		return embed(pdfa, payload(invoice, profile), profile);
	}

	/** The XML file is embedded unchanged. */
	public File generateHybridPdfOutput(File pdfa, File xml, Profile profile) throws Exception {
		// The bytes are embedded as read; embed's substring test alone decides whether they are
		// treated as CII.
		return embed(pdfa, Files.readAllBytes(xml.toPath()), profile);
	}

	/** The invoice is embedded as CII even when it came from UBL or is passed through. */
	public void requireCiiPayload(Invoice invoice) {
		invoice.ciiRequired = true;
	}

	public void convertPdfToPdfA(File pdf, File pdfa) throws Exception {
		PdfDistiller distiller = new PdfDistiller();
		distiller.setStandard(PdfDistiller.Standard.PDFA);
		distiller.setPdfaPart(3);
		distiller.setForcePdfaConformance(true);
		distiller.distill(pdf, pdfa);
	}

	/** The data file's own XML when passed through, else CII for the profile. */
	private static byte[] payload(Invoice invoice, Profile profile) {
		// Passing the file through needs the invoice's own XML, which is null for JSON imports.
		// UBL XML also needs ciiRequired unset. For example, a UBL file with passthrough on,
		// output as "xrechnung", is returned unchanged; output as "zugferd", it gets generated CII
		// instead.
		if (invoice.passthrough && invoice.xml != null && (invoice.cii || !invoice.ciiRequired)) {
			return invoice.xml;
		}
		ZUGFeRD2PullProvider provider = new ZUGFeRD2PullProvider();
		provider.setProfile(profile.mustang());
		provider.generateXML(invoice.data);
		return provider.getXML();
	}

	/**
	 * CII makes the PDF/A a ZUGFeRD/Factur-X file, with the XMP metadata that says so; other XML
	 * (UBL, or not even well-formed) is only attached.
	 */
	private File embed(File pdfa, byte[] xml, Profile profile) throws Exception {
		File out = createOutFile(".pdf");
		// The test is a plain substring search on the UTF-8 text, so any XML containing that word
		// takes the CII branch.
		if (new String(xml, StandardCharsets.UTF_8).contains("CrossIndustryInvoice")) {
			// any PDF/A part: PDF/A-3 allows all PDF/A-1 and -2 allow (ZUGFeRDExporterFromPDFA takes 1 and 3 only)
			IZUGFeRDExporter exporter = new ZUGFeRDExporterFromA3().ignorePDFAErrors().load(pdfa.getPath());
			exporter.setProfile(profile.mustang());
			// a PDF/A-3 of any level is one of level B
			exporter.setConformanceLevel(PDFAConformanceLevel.BASIC);
			exporter.setXML(xml);
			exporter.export(out.getPath());
		} else {
			try (PDDocument doc = Loader.loadPDF(pdfa)) {
				// The attachment's name follows the profile, not the content of the XML.
				String name = profile == Profile.XRECHNUNG ? "xrechnung.xml" : "factur-x.xml";
				new ZUGFeRDExporterFromA3().PDFAttachGenericFile(doc, name, "Alternative", "Invoice", "text/xml", xml);
				doc.save(out);
			}
		}
		return out;
	}

	/**
	 * Builds the invoice page as one HTML string, with labels, dates and numbers in the output
	 * language; every text taken from the invoice data passes through esc.
	 */
	private static String html(Invoice invoice) {
		org.mustangproject.Invoice d = invoice.data;
		String lang = invoice.getOutputOptions().getLangCode();
		// Labels gives null for an unknown key, and esc turns that into an empty heading.
		Function<String, String> label = key -> esc(invoice.getLabels().get(key, lang));
		SimpleDateFormat dates = new SimpleDateFormat(invoice.getLabels().get("dateFormat", lang));
		NumberFormat money = NumberFormat.getNumberInstance(Locale.forLanguageTag(lang));
		money.setMinimumFractionDigits(2);
		money.setMaximumFractionDigits(2);
		NumberFormat number = NumberFormat.getNumberInstance(Locale.forLanguageTag(lang));
		// The leading space makes amounts read like "12.50 EUR".
		String currency = " " + esc(d.getCurrency());
		StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><style>"
				+ "body{font:10pt 'DejaVu Sans',sans-serif} table{border-collapse:collapse;margin:1em 0} .items,.sum{width:100%}"
				+ "th,td{padding:3pt;text-align:left;vertical-align:top} .r{text-align:right} .items th{border-bottom:1px solid}"
				+ "</style></head><body><p>" + party(d.getSender()) + "</p><p>" + party(d.getRecipient()) + "</p><h1>"
				+ label.apply("invoice") + "</h1><table>");
		Date due = d.getDueDate();
		// Rows whose value is null or empty are dropped in the loop below; a missing due date
		// gives null here and therefore no row.
		String[][] head = { { "number", esc(d.getNumber()) }, { "date", dates.format(d.getIssueDate()) },
				{ "dueDate", due == null ? null : dates.format(due) }, { "vatId", esc(d.getSender().getVATID()) },
				{ "taxNumber", esc(d.getSender().getTaxID()) }, { "terms", esc(d.getPaymentTermDescription()) } };
		for (String[] row : head) {
			h.append(row[1] == null || row[1].isEmpty() ? "" : "<tr><th>" + label.apply(row[0]) + "</th><td>" + row[1] + "</td></tr>");
		}
		h.append("</table><table class=\"items\"><tr>");
		for (String key : new String[] { "pos", "description", "quantity", "unit", "price", "vatRate", "amount" }) {
			// Position, description and unit are left-aligned; the numeric columns are
			// right-aligned.
			h.append(key.equals("pos") || key.equals("description") || key.equals("unit") ? "<th>" : "<th class=\"r\">")
					.append(label.apply(key)).append("</th>");
		}
		int pos = 1;
		for (IZUGFeRDExportableItem item : d.getZFItems()) {
			String unit = item.getProduct().getUnit();
			// A unit without a "unit." label shows its code as it is; "H87" shows "pcs" in English
			// and "Stk." in German.
			String unitText = invoice.getLabels().get("unit." + unit, lang);
			h.append("<tr><td>").append(pos++).append("</td><td>").append(esc(item.getProduct().getName()))
					.append("</td><td class=\"r\">").append(number.format(item.getQuantity()))
					.append("</td><td>").append(esc(unitText == null ? unit : unitText))
					.append("</td><td class=\"r\">").append(money.format(item.getPrice())).append(currency)
					.append("</td><td class=\"r\">").append(number.format(item.getProduct().getVATPercent())).append(" %")
					.append("</td><td class=\"r\">").append(money.format(new LineCalculator(item).getItemTotalNetAmount()))
					.append(currency).append("</td></tr>");
		}
		TransactionCalculator calc = new TransactionCalculator(d);
		// VAT is derived as grand total minus tax basis: a net of 100.00 and a total of 119.00
		// give 19.00.
		BigDecimal net = calc.getTaxBasis(), total = calc.getGrandTotal();
		h.append("</table><table class=\"sum\">");
		for (Object[] row : new Object[][] { { "net", net }, { "vat", total.subtract(net) }, { "total", total } }) {
			h.append("<tr><th class=\"r\">").append(label.apply((String) row[0])).append("</th><td class=\"r\" style=\"width:25%\">")
					.append(money.format(row[1])).append(currency).append("</td></tr>");
		}
		h.append("</table>");
		// One IBAN line is written for each bank account of the seller.
		for (BankDetails bank : d.getSender().getBankDetails()) {
			h.append("<p>").append(label.apply("iban")).append(": ").append(esc(bank.getIBAN())).append("</p>");
		}
		return h.append("</body></html>").toString();
	}

	private static String party(TradeParty p) {
		return "<b>" + esc(p.getName()) + "</b><br>" + esc(p.getStreet()) + "<br>" + esc(p.getZIP()) + " "
				+ esc(p.getLocation()) + "<br>" + esc(p.getCountry());
	}

	/**
	 * Null becomes an empty string, so an absent value leaves no text behind.
	 */
	private static String esc(String s) {
		return s == null ? "" : StringHelper.escapeXml(s);
	}
}
