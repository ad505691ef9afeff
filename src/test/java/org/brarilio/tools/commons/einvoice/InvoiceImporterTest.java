/*
 * Builds the same one-line invoice two ways: as CII XML written by InvoiceOutputGenerator from
 * JSON, and as hand-written UBL XML. It checks that InvoiceImporter reads both to the same number,
 * date, currency, parties and line item. It also checks when SellerTaxNumberCheck reports a
 * seller's tax number as missing.
 */
package org.brarilio.tools.commons.einvoice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonParser;

class InvoiceImporterTest {

	@TempDir
	File dir;

	/**
	 * The JSON uses unquoted names and values, which Gson's lenient parser accepts. The seller's
	 * country and tax ids are spliced in so each test varies only those; the line is 3 HUR at 100
	 * with 19 % VAT.
	 */
	static Invoice json(String seller) throws Exception {
		JsonInvoiceImporter importer = new JsonInvoiceImporter();
		importer.importInvoice(JsonParser.parseString("{number:R1,issueDate:'2024-05-01',seller:{" + seller
				+ ",name:S,street:A,postcode:1,city:C},buyer:{name:B,street:A,postcode:1,city:C,country:DE},"
				+ "lines:[{name:W,quantity:3,unit:HUR,unitPrice:100,vatRate:19}]}").getAsJsonObject());
		return importer.getInvoice();
	}

	@Test
	void ciiAndUblReadToTheSameInvoice() throws Exception {
		// The anonymous subclass stubs temp-file creation and HTML-to-PDF conversion, so only the
		// XML output is written, to dir/cii.xml.
		File cii = new InvoiceOutputGenerator() {
			protected File createTempFile(String suffix) { return null; }
			protected File createOutFile(String suffix) { return new File(dir, "cii.xml"); }
			protected void htmlToPdf(File input, File output) { }
		}.generateOutput(json("country:DE"), "xml");
		File ubl = new File(dir, "ubl.xml");
		// The party template is used twice in one format string; its two %s are filled in order
		// with S for the supplier and B for the customer.
		String party = "Party><a:Party><a:PartyLegalEntity><b:RegistrationName>%s</b:RegistrationName></a:PartyLegalEntity></a:Party>";
		// PayableAmount 357 is 3 × 100 = 300 plus 19 % VAT of 57.
		Files.writeString(ubl.toPath(), "<Invoice xmlns='urn:oasis:names:specification:ubl:schema:xsd:Invoice-2' xmlns:a="
				+ "'urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2' xmlns:b='urn:oasis:names:"
				+ "specification:ubl:schema:xsd:CommonBasicComponents-2'><b:ID>R1</b:ID><b:IssueDate>2024-05-01</b:IssueDate>"
				+ "<b:DocumentCurrencyCode>EUR</b:DocumentCurrencyCode>" + String.format("<a:AccountingSupplier" + party
				+ "</a:AccountingSupplierParty><a:AccountingCustomer" + party + "</a:AccountingCustomerParty>", "S", "B")
				+ "<a:LegalMonetaryTotal><b:PayableAmount>357</b:PayableAmount></a:LegalMonetaryTotal><a:InvoiceLine>"
				+ "<b:InvoicedQuantity unitCode='HUR'>3</b:InvoicedQuantity><a:Item><b:Name>W</b:Name><a:ClassifiedTaxCategory>"
				+ "<b:Percent>19</b:Percent></a:ClassifiedTaxCategory></a:Item><a:Price><b:PriceAmount>100</b:PriceAmount>"
				+ "</a:Price></a:InvoiceLine></Invoice>");
		for (File f : new File[] { cii, ubl }) {
			var d = InvoiceImporter.readInvoice(f, false).data;
			var item = d.getZFItems()[0];
			// java.sql.Date's toString gives yyyy-MM-dd in the default time zone, and amounts are
			// compared as ints, so 100.00 and 100 match.
			assertEquals("R1 2024-05-01 EUR S B W 3 HUR 100 19", String.join(" ", d.getNumber(),
					new java.sql.Date(d.getIssueDate().getTime()).toString(), d.getCurrency(), d.getSender().getName(),
					d.getRecipient().getName(), item.getProduct().getName(), "" + item.getQuantity().intValue(),
					item.getProduct().getUnit(), "" + item.getPrice().intValue(), "" + item.getProduct().getVATPercent().intValue()));
		}
	}

	@Test
	void taxNumberMissingOnlyForSellersInGermanyWithoutIds() throws Exception {
		// A German seller with neither taxNumber nor vatId counts as missing; either id, or a
		// seller outside Germany, is enough to pass.
		assertEquals(true, SellerTaxNumberCheck.isMissing(json("country:DE")));
		assertEquals(false, SellerTaxNumberCheck.isMissing(json("country:DE,taxNumber:'12/345'")));
		assertEquals(false, SellerTaxNumberCheck.isMissing(json("country:DE,vatId:DE1")));
		assertEquals(false, SellerTaxNumberCheck.isMissing(json("country:FR")));
	}
}
