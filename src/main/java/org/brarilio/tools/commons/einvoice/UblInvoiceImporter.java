/*
 * Recognises UBL invoices and credit notes by their root namespace. It also replaces the seller
 * and buyer names the library read with each party's RegistrationName.
 */
package org.brarilio.tools.commons.einvoice;

import org.mustangproject.TradeParty;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UblInvoiceImporter {

	private static final String UBL = "urn:oasis:names:specification:ubl:schema:xsd:";

	public static boolean isUblInvoice(Document doc) {
		String ns = doc.getDocumentElement().getNamespaceURI();
		// Only the namespace URI counts, not the prefix, which needs a namespace-aware parse.
		return (UBL + "Invoice-2").equals(ns) || (UBL + "CreditNote-2").equals(ns);
	}

	/**
	 * The library takes a party's trading name (PartyName), but its name in EN 16931 (BT-27, BT-44)
	 * is the legal one, RegistrationName.
	 */
	static void readNames(Document doc, org.mustangproject.Invoice data) {
		readName(doc, "AccountingSupplierParty", data.getSender());
		readName(doc, "AccountingCustomerParty", data.getRecipient());
	}

	private static void readName(Document doc, String party, TradeParty tradeParty) {
		NodeList parties = doc.getElementsByTagNameNS(UBL + "CommonAggregateComponents-2", party);
		// Only the first party element is searched, and within it the first RegistrationName at
		// any depth; if either is missing, the library's name stays.
		NodeList names = parties.getLength() == 0 ? parties
				: ((Element) parties.item(0)).getElementsByTagNameNS(UBL + "CommonBasicComponents-2", "RegistrationName");
		if (names.getLength() > 0) {
			tradeParty.setName(names.item(0).getTextContent());
		}
	}
}
