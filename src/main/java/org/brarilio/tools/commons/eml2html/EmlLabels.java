/*
 * Holds header labels and the date locale, which EmlToHtml reads straight from the package-private
 * fields. Each setter returns this, so settings can be chained; the locale defaults to English.
 */
package org.brarilio.tools.commons.eml2html;

import java.util.Locale;

/** The header's labels and the locale of its date; a label left null is shown in English. */
public class EmlLabels {

	/**
	 * A label left null falls back in EmlToHtml to the header's English name, e.g. from shows
	 * "From".
	 */
	String from, to, cc, bcc, date, subject, attachments, attachedMessage;
	Locale locale = Locale.ENGLISH;

	public EmlLabels setFrom(String from) {
		this.from = from;
		return this;
	}

	public EmlLabels setTo(String to) {
		this.to = to;
		return this;
	}

	public EmlLabels setCc(String cc) {
		this.cc = cc;
		return this;
	}

	public EmlLabels setBcc(String bcc) {
		this.bcc = bcc;
		return this;
	}

	public EmlLabels setDate(String date) {
		this.date = date;
		return this;
	}

	public EmlLabels setSubject(String subject) {
		this.subject = subject;
		return this;
	}

	public EmlLabels setAttachments(String attachments) {
		this.attachments = attachments;
		return this;
	}

	public EmlLabels setAttachedMessage(String attachedMessage) {
		this.attachedMessage = attachedMessage;
		return this;
	}

	public EmlLabels setLocale(Locale locale) {
		this.locale = locale;
		return this;
	}
}
