/*
 * Parses an .eml file with Jakarta Mail and writes an HTML page: a header table for each message,
 * followed by its body parts rendered recursively. Parts that are not shown are saved to disk.
 * Inline images with a Content-ID go into a "_files" folder next to the page and other files into
 * the attachment dir; cid: links in the body are then pointed at the saved images. convert does
 * not clear the attachments list or the image map. The attachment dir must be set before a message
 * with attachments is converted.
 */
package org.brarilio.tools.commons.eml2html;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;

/** An e-mail as an HTML page: the header, then the body; attachments saved in the attachment dir. */
public class EmlToHtml {

	// Tags around an HTML part's content (its styles stay).
	private static final Pattern WRAPPER = Pattern.compile("(?i)<!DOCTYPE[^>]*>|</?(html|head|body)\\b[^>]*>");
	private static final String CSS = "body { font-family: sans-serif } th { text-align: left; vertical-align: top;"
			+ " padding-right: 1em } pre { white-space: pre-wrap; font-family: inherit }\n";

	private EmlLabels labels = new EmlLabels();
	private File attachmentDir;
	private File imageDir;
	private final List<File> attachments = new ArrayList<>();
	private final Map<String, String> images = new HashMap<>();

	public void setLabels(EmlLabels labels) {
		this.labels = labels;
	}

	public void setAttachmentDir(File attachmentDir) {
		this.attachmentDir = attachmentDir;
	}

	public List<File> getAttachments() {
		return attachments;
	}

	/** Writes pageBase + ".html", its images in pageBase + "_files"; gives the page's file. */
	public File convert(File eml, File pageBase) throws IOException {
		// Image links use only this folder's name, so they resolve relative to the page written
		// beside it.
		imageDir = new File(pageBase.getPath() + "_files");
		String body;
		try (InputStream in = Files.newInputStream(eml.toPath())) {
			// headers in raw UTF-8 (RFC 6532) read as such, not as ISO-8859-1
			Properties props = new Properties();
			props.setProperty("mail.mime.allowutf8", "true");
			MimeMessage msg = new MimeMessage(Session.getInstance(props), in);
			if (!isMessage(msg)) {
				throw new EmlDamagedException("Not an e-mail message: " + eml.getName(), null);
			}
			body = message(msg);
		} catch (MessagingException e) {
			throw new EmlDamagedException("The e-mail can't be read: " + e.getMessage(), e);
		}
		// Links are replaced only after all parts are rendered, since an HTML part can refer to an
		// image that comes later. For example, Content-ID "<logo@x>" is stored as "logo@x", and
		// "cid:logo@x" becomes "page_files/logo.png".
		for (Map.Entry<String, String> img : images.entrySet()) {
			body = body.replace("cid:" + img.getKey(), img.getValue());
		}
		File html = new File(pageBase.getPath() + ".html");
		Files.writeString(html.toPath(), "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">\n<style>\n" + CSS
				+ "</style>\n</head><body>\n" + body + "</body></html>\n");
		return html;
	}

	/** Anything parses, so a message needs one of the usual headers. */
	private static boolean isMessage(MimeMessage msg) throws MessagingException {
		for (String name : new String[] {"From", "Sender", "To", "Date", "Subject", "Message-ID", "MIME-Version"}) {
			if (msg.getHeader(name) != null) {
				return true;
			}
		}
		return false;
	}

	private String message(MimeMessage msg) throws MessagingException, IOException {
		// Marks where this message's attachments begin, since nested messages add to the same
		// list. The body is rendered first so that the list is filled when the header is built.
		int first = attachments.size();
		String body = part(msg);
		StringBuilder sb = new StringBuilder("<table class=\"header\">\n");
		String[][] addresses = {{labels.from, "From"}, {labels.to, "To"}, {labels.cc, "Cc"}, {labels.bcc, "Bcc"}};
		for (String[] h : addresses) {
			// Repeated headers are joined with ", " and their encoded words are decoded.
			row(sb, h[0], h[1], decode(msg.getHeader(h[1], ", ")));
		}
		if (msg.getSentDate() != null) {
			// Shows the full date and the short time in the labels' locale.
			row(sb, labels.date, "Date", DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT, labels.locale)
					.format(msg.getSentDate()));
		}
		row(sb, labels.subject, "Subject", msg.getSubject());
		if (attachments.size() > first) {
			row(sb, labels.attachments, "Attachments", attachments.subList(first, attachments.size()).stream()
					.map(File::getName).collect(Collectors.joining(", ")));
		}
		return sb.append("</table>\n<hr>\n").append(body).toString();
	}

	private static void row(StringBuilder sb, String label, String english, String value) {
		// Rows with a null value are left out, and both the label and the value are escaped.
		if (value != null) {
			sb.append("<tr><th>").append(esc(label != null ? label : english)).append(":</th><td>").append(esc(value))
					.append("</td></tr>\n");
		}
	}

	/** The HTML of a part; attachments and cid: images are saved. */
	private String part(Part p) throws MessagingException, IOException {
		if (p.isMimeType("multipart/alternative")) {
			// the last HTML or composed one, else the first
			Multipart mp = (Multipart) p.getContent();
			// Takes the last alternative that is HTML or multipart, else the first: text/plain
			// followed by text/html gives the HTML part.
			Part best = mp.getBodyPart(0);
			for (int i = 1; i < mp.getCount(); i++) {
				if (mp.getBodyPart(i).isMimeType("text/html") || mp.getBodyPart(i).isMimeType("multipart/*")) {
					best = mp.getBodyPart(i);
				}
			}
			return part(best);
		}
		if (p.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) p.getContent();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mp.getCount(); i++) {
				sb.append(part(mp.getBodyPart(i)));
			}
			return sb.toString();
		}
		if (p.isMimeType("message/rfc822")) {
			String label = labels.attachedMessage != null ? labels.attachedMessage : "Attached message";
			// A nested message is shown with its own header, which lists its own attachments.
			return "<div><h3>" + esc(label) + "</h3>\n" + message((MimeMessage) p.getContent())
					+ "</div>\n";
		}
		String cid = p instanceof MimeBodyPart b ? b.getContentID() : null;
		// Any non-text part with a Content-ID is treated as an inline image, whatever its
		// disposition; the angle brackets are stripped from the key.
		if (cid != null && !p.isMimeType("text/*")) {
			images.put(cid.replaceAll("^<|>$", ""), imageDir.getName() + "/" + save(p, imageDir).getName());
			return "";
		}
		// A part with a file name, an attachment disposition, or a type other than plain or HTML
		// text is saved and not shown.
		if (p.getFileName() != null || Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition())
				|| !(p.isMimeType("text/plain") || p.isMimeType("text/html"))) {
			attachments.add(save(p, attachmentDir));
			return "";
		}
		String text = p.getContent().toString();
		if (!p.isMimeType("text/html")) {
			return "<pre>" + esc(text) + "</pre>\n";
		}
		// HTML is inserted with its doctype and its html, head and body tags removed; everything
		// between them stays.
		return WRAPPER.matcher(text).replaceAll("") + "\n";
	}

	/** Under its own name, made safe and unique. */
	private static File save(Part p, File dir) throws MessagingException, IOException {
		String name = decode(p.getFileName());
		// Empty names and names of dots alone, such as "..", become "attachment".
		if (name == null || name.isBlank() || name.matches("\\.+")) {
			name = "attachment";
		}
		// Path separators, characters reserved on Windows and control characters become "_":
		// "a/b:c.pdf" becomes "a_b_c.pdf".
		name = name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
		dir.mkdirs();
		File f = new File(dir, name);
		// A second "report.pdf" becomes "2_report.pdf" and a third "3_report.pdf".
		for (int i = 2; f.exists(); i++) {
			f = new File(dir, i + "_" + name);
		}
		try (InputStream in = p.getInputStream()) {
			Files.copy(in, f.toPath());
		}
		return f;
	}

	/** Encoded words ("=?utf-8?B?…?=") decoded. */
	private static String decode(String value) {
		if (value == null) {
			return null;
		}
		try {
			// Folded lines are joined before decoding; an unknown charset leaves the raw value as
			// it is.
			return MimeUtility.decodeText(MimeUtility.unfold(value));
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	private static String esc(String s) {
		// "&" is replaced first, so the entities added after it are not escaped a second time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
