package org.brarilio.tools.commons.einvoice;

import org.mustangproject.TradeParty;

public class SellerTaxNumberCheck {

	/** The seller is in Germany and has neither tax number (BT-32) nor VAT ID (BT-31). */
	public static boolean isMissing(Invoice invoice) {
		TradeParty seller = invoice.data.getSender();
		return "DE".equalsIgnoreCase(seller.getCountry()) && blank(seller.getTaxID()) && blank(seller.getVATID());
	}

	private static boolean blank(String s) {
		return s == null || s.isBlank();
	}
}
