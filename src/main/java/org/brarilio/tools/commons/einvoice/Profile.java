package org.brarilio.tools.commons.einvoice;

import org.mustangproject.ZUGFeRD.Profiles;

/** The profile an invoice's CII XML is written for. */
public enum Profile {
	EN16931, XRECHNUNG;

	public static Profile forOutputFormat(String format) {
		return format != null && format.toLowerCase().contains("xrechnung") ? XRECHNUNG : EN16931;
	}

	org.mustangproject.ZUGFeRD.Profile mustang() {
		return Profiles.getByName(name());
	}
}
