/*
 * Builds the e-invoice library's model from a parsed JSON object and wraps it in an Invoice that
 * has no XML, so it is never passed through. importInvoice must run before getInvoice, which gives
 * null until then; each call replaces the previous result. allowExternalResources only controls
 * whether "pdfFile" may be read from disk.
 */
package org.brarilio.tools.commons.einvoice;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Base64;
import java.util.Date;

import org.brarilio.misc.JsonObjectEx;
import org.mustangproject.BankDetails;
import org.mustangproject.Contact;
import org.mustangproject.Item;
import org.mustangproject.Product;
import org.mustangproject.TradeParty;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Reads an invoice from JSON: "number", "issueDate", "dueDate", "deliveryDate" (yyyy-MM-dd),
 * "currency", "buyerReference" (XRechnung's Leitweg-ID), "seller" and "buyer" ("name", "street",
 * "postcode", "city", "country", "vatId", "taxNumber", "email", "phone"), "lines" ("name",
 * "quantity", "unit" (UN/ECE code), "unitPrice", "vatRate"), "paymentTerms", "iban", and a PDF as
 * "pdf" (Base64) or "pdfFile" (a path, with external resources allowed only).
 */
public class JsonInvoiceImporter {

	private boolean allowExternalResources;
	private Invoice invoice;

	public JsonInvoiceImporter setAllowExternalResources(boolean allowExternalResources) {
		this.allowExternalResources = allowExternalResources;
		return this;
	}

	public void importInvoice(JsonObject json) throws IOException {
		JsonObjectEx j = new JsonObjectEx(json);
		String issued = j.getString("issueDate");
		// The delivery date defaults to the issue date and the currency to EUR; the buyer
		// reference and the payment terms become null when absent.
		org.mustangproject.Invoice data = new org.mustangproject.Invoice().setNumber(j.getString("number"))
				.setIssueDate(date(issued)).setDeliveryDate(date(j.getString("deliveryDate", issued)))
				.setCurrency(j.getString("currency", "EUR")).setReferenceNumber(j.getString("buyerReference", null))
				.setPaymentTermDescription(j.getString("paymentTerms", null))
				.setSender(party(json.getAsJsonObject("seller"))).setRecipient(party(json.getAsJsonObject("buyer")));
		// The due date is set only when its key is present.
		if (json.has("dueDate")) {
			data.setDueDate(date(j.getString("dueDate")));
		}
		if (json.has("iban")) {
			data.getSender().addBankDetails(new BankDetails(j.getString("iban")));
		}
		// Each line needs "name", "vatRate", "unitPrice" and "quantity", read directly from Gson;
		// the unit defaults to "H87".
		for (JsonElement e : json.getAsJsonArray("lines")) {
			JsonObject l = e.getAsJsonObject();
			Product product = new Product(l.get("name").getAsString(), "", JsonObjectEx.getString(l, "unit", "H87"),
					l.get("vatRate").getAsBigDecimal());
			data.addItem(new Item(product, l.get("unitPrice").getAsBigDecimal(), l.get("quantity").getAsBigDecimal()));
		}
		// The constructor adds PDFs from any referenced documents. "pdf" and then "pdfFile" are
		// offered to addPdf next, and a later PDF of the same kind replaces an earlier one.
		invoice = new Invoice(data, null, false);
		if (json.has("pdf")) {
			// The MIME decoder accepts Base64 text that is broken into lines.
			invoice.getOutputOptions().addPdf(Base64.getMimeDecoder().decode(j.getString("pdf")));
		}
		if (json.has("pdfFile")) {
			if (!allowExternalResources) {
				throw new IOException("pdfFile needs allowExternalResources");
			}
			invoice.getOutputOptions().addPdf(Files.readAllBytes(Paths.get(j.getString("pdfFile"))));
		}
	}

	public Invoice getInvoice() {
		return invoice;
	}

	/**
	 * A yyyy-MM-dd text becomes the start of that day in the JVM's default time zone.
	 */
	private static Date date(String isoDate) {
		return Date.from(LocalDate.parse(isoDate).atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	private static TradeParty party(JsonObject json) {
		JsonObjectEx p = new JsonObjectEx(json);
		TradeParty party = new TradeParty(p.getString("name"), p.getString("street"), p.getString("postcode"),
				p.getString("city"), p.getString("country")).setVATID(p.getString("vatId", null)).setTaxID(p.getString("taxNumber", null));
		// A contact is created only when an email is given; it takes the party's name, and its
		// phone may be null.
		if (json.has("email")) {
			party.setEmail(p.getString("email")).setContact(new Contact(p.getString("name"), p.getString("phone", null), p.getString("email")));
		}
		return party;
	}
}
