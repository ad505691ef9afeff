/*
 * Builds an EPUB 3 zip from a PDF in one pass. The mimetype and container entries are written
 * first, then each page's PNG and/or XHTML file, while the manifest, spine and table-of-contents
 * entries accumulate in StringBuilders. After the loop the navigation document and the package
 * document, which lists everything gathered, are written, and try-with-resources closes the zip.
 */
package org.brarilio.tools.commons.pdf2epub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.brarilio.tools.commons.PdfConverterBase;
import org.brarilio.tools.commons.misc.StringHelper;

/**
 * PDF to EPUB 3, an XHTML file a page. FLOW: reflowable text; FIXED: a fixed-layout book of page
 * pictures; AUTO: the text for pages with text, the picture for pages without.
 */
public class Pdf2Epub extends PdfConverterBase {

	public enum Layout { FLOW, FIXED, AUTO }

	/**
	 * The format slots are, in order: the escaped title, extra head markup and body markup.
	 */
	private static final String XHTML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE html>\n"
			+ "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">"
			+ "<head><title>%s</title>%s</head>\n<body>\n%s</body></html>\n";

	private Layout layout = Layout.AUTO;

	public void setLayout(Layout layout) {
		this.layout = layout;
	}

	public void convert(File pdf, File epub) throws IOException {
		try (PDDocument doc = Loader.loadPDF(pdf); ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(epub))) {
			readText(doc);
			String title = doc.getDocumentInformation().getTitle();
			// The title falls back to the PDF's base file name when the info entry is missing or
			// blank. It is escaped once here because it is inserted unchanged into every page, the
			// navigation document and dc:title.
			title = StringHelper.escapeXml(title == null || title.isBlank() ? FilenameUtils.getBaseName(pdf.getName()) : title);

			// the mimetype comes first and uncompressed
			byte[] mime = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
			ZipEntry entry = new ZipEntry("mimetype");
			// A STORED entry must have its size and CRC-32 set before putNextEntry, otherwise
			// ZipOutputStream rejects it.
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(mime.length);
			CRC32 crc = new CRC32();
			crc.update(mime);
			entry.setCrc(crc.getValue());
			zip.putNextEntry(entry);
			zip.write(mime);
			// The container points at OEBPS/content.opf, which is written at the end.
			put(zip, "META-INF/container.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
					+ "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
					+ "</rootfiles></container>\n");

			StringBuilder manifest = new StringBuilder(), spine = new StringBuilder(), toc = new StringBuilder();
			PDFRenderer renderer = new PDFRenderer(doc);
			int n = doc.getNumberOfPages();
			for (int i = 0; i < n; i++) {
				String name = "page" + (i + 1);
				String head = "";
				StringBuilder body = new StringBuilder();
				// Same choice as in the class comment: FIXED renders every page as a picture, AUTO
				// only the pages where hasText(i) is false.
				if (layout == Layout.FIXED || layout == Layout.AUTO && !hasText(i)) {
					put(zip, "OEBPS/" + name + ".png", pagePng(renderer, i));
					manifest.append("<item id=\"" + name + "-png\" href=\"" + name + ".png\" media-type=\"image/png\"/>\n");
					// Only FIXED pages get a viewport of the rounded page size, e.g. 595.3 by
					// 841.9 gives width=595, height=842. Picture pages in AUTO stay reflowable and
					// only scale the image to the screen width.
					if (layout == Layout.FIXED) {
						float[] size = pageSize(doc.getPage(i));
						head = "<meta name=\"viewport\" content=\"width=" + Math.round(size[0]) + ", height="
								+ Math.round(size[1]) + "\"/><style>body{margin:0}</style>";
					}
					body.append("<img src=\"" + name + ".png\" alt=\"Page " + (i + 1) + "\" style=\"width:100%\"/>\n");
				} else {
					for (Line p : paragraphs(pages.get(i))) {
						// Heading blocks become h1, h2 and so on from headingLevel, all others p.
						// The text is escaped, the tag is not.
						String tag = headingLevel(p) > 0 ? "h" + headingLevel(p) : "p";
						body.append("<" + tag + ">" + StringHelper.escapeXml(p.text) + "</" + tag + ">\n");
					}
				}
				put(zip, "OEBPS/" + name + ".xhtml", String.format(XHTML, title, head, body));
				// The XHTML item's id is the bare page name, which the spine refers to. The PNG
				// item uses a -png suffix so the two ids never collide.
				manifest.append("<item id=\"" + name + "\" href=\"" + name + ".xhtml\" media-type=\"application/xhtml+xml\"/>\n");
				spine.append("<itemref idref=\"" + name + "\"/>\n");
				toc.append("<li><a href=\"" + name + ".xhtml\">Page " + (i + 1) + "</a></li>\n");
				pageDone(i + 1, n);
			}

			put(zip, "OEBPS/nav.xhtml", String.format(XHTML, title, "", "<nav epub:type=\"toc\"><ol>\n" + toc + "</ol></nav>\n"));
			// A new random UUID gives every conversion a different identifier. The modified time
			// is truncated to whole seconds so Instant's ISO text has no fraction. pre-paginated
			// is declared only for FIXED.
			put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"id\">\n"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n"
					+ "<dc:identifier id=\"id\">urn:uuid:" + UUID.randomUUID() + "</dc:identifier>\n"
					+ "<dc:title>" + title + "</dc:title>\n<dc:language>und</dc:language>\n"
					+ "<meta property=\"dcterms:modified\">" + Instant.now().truncatedTo(ChronoUnit.SECONDS) + "</meta>\n"
					+ (layout == Layout.FIXED ? "<meta property=\"rendition:layout\">pre-paginated</meta>\n" : "")
					+ "</metadata>\n<manifest>\n"
					+ "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>\n"
					+ manifest + "</manifest>\n<spine>\n" + spine + "</spine>\n</package>\n");
		}
	}

	/**
	 * Text entries are stored as UTF-8 bytes. Entries use the default DEFLATED method, and each
	 * one is closed by the next putNextEntry or by closing the zip.
	 */
	private static void put(ZipOutputStream zip, String name, String text) throws IOException {
		put(zip, name, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
	}
}
