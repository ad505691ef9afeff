package org.brarilio.tools.commons.epub2pdf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** EPUB to PDF: the spine's chapters rendered by htmlToPdf and joined; one that fails is listed missing. */
public abstract class Epub2Pdf {

	// Font obfuscation (IDPF, Adobe) only hides embedded fonts; any other encryption is DRM.
	private static final List<String> FONT_OBFUSCATION = List.of("http://www.idpf.org/2008/embedding",
			"http://ns.adobe.com/pdf/enc#RC");
	// Tags around a page's content (its style sheets stay).
	private static final Pattern WRAPPER = Pattern.compile("(?i)<\\?xml[^>]*>|<!DOCTYPE[^>]*>|</?(html|head|body)\\b[^>]*>");
	/**
	 * Captures the attribute prefix, the quote character and the URL; the backreference makes the
	 * closing quote match the opening one.
	 */
	private static final Pattern URL_ATTR = Pattern.compile("(?i)(\\s(?:src|href|xlink:href)\\s*=\\s*)([\"'])(.*?)\\2");

	private boolean batch;
	/**
	 * Defaults to the JVM's temporary directory; convert creates its own subdirectory inside it.
	 */
	private File tempDir = new File(System.getProperty("java.io.tmpdir"));
	/**
	 * Only renderEach adds to this list; the joined path never does.
	 */
	private final List<Integer> missing = new ArrayList<>();
	private int chapterCount;

	/**
	 * Must write pdf from html; an exception or a zero-length result counts as a failure.
	 */
	protected abstract void htmlToPdf(File html, File pdf) throws Exception;

	protected void onProgress(String msg) {
	}

	/** All chapters joined in one page rendered at once; one by one only if that fails. */
	public void setBatchRendering(boolean batch) {
		this.batch = batch;
	}

	public void setTempDir(File tempDir) {
		this.tempDir = tempDir;
	}

	/** 1-based numbers of the chapters left out. */
	public List<Integer> getMissingChapters() {
		return missing;
	}

	public int getChapterCount() {
		return chapterCount;
	}

	public void convert(File epub, File pdf) throws Exception {
		File dir = Files.createTempDirectory(tempDir.toPath(), "epub_").toFile();
		try {
			onProgress("Unpacking");
			unzip(epub, dir);
			checkDrm(new File(dir, "META-INF/encryption.xml"));
			List<File> chapters = spine(dir);
			chapterCount = chapters.size();
			if (chapterCount == 0) {
				throw new IOException("The EPUB has no chapters");
			}
			// A false from renderJoined, or batch being off, leads to the per-chapter path, which
			// writes pdf again.
			if (!batch || !renderJoined(chapters, dir, pdf)) {
				renderEach(chapters, dir, pdf);
			}
		} finally {
			FileUtils.deleteQuietly(dir);
		}
	}

	private static void unzip(File epub, File dir) throws IOException {
		// The trailing separator stops a sibling such as epub_12 from passing the prefix check
		// when dir is epub_1.
		String base = dir.getCanonicalPath() + File.separator;
		try (ZipFile zip = new ZipFile(epub)) {
			for (ZipEntry e : Collections.list(zip.entries())) {
				File f = new File(dir, e.getName());
				// An entry such as ../x resolves outside dir and stops the unpacking with an
				// error.
				if (!f.getCanonicalPath().startsWith(base)) {
					throw new IOException("Entry outside the EPUB: " + e.getName());
				}
				if (!e.isDirectory()) {
					// Parent folders are created here, as a file entry may come without an entry
					// for its directory.
					f.getParentFile().mkdirs();
					try (InputStream in = zip.getInputStream(e)) {
						Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		}
	}

	private static void checkDrm(File encryption) throws Exception {
		if (!encryption.isFile()) {
			return;
		}
		NodeList methods = parse(encryption).getElementsByTagNameNS("*", "EncryptionMethod");
		for (int i = 0; i < methods.getLength(); i++) {
			if (!FONT_OBFUSCATION.contains(((Element) methods.item(i)).getAttribute("Algorithm"))) {
				throw new EpubDrmException("The EPUB is DRM protected");
			}
		}
	}

	/** The spine's chapter files in reading order. */
	private static List<File> spine(File dir) throws Exception {
		// Only the first rootfile is used.
		Element rootfile = (Element) parse(new File(dir, "META-INF/container.xml"))
				.getElementsByTagNameNS("*", "rootfile").item(0);
		File opf = new File(dir, rootfile.getAttribute("full-path"));
		Document pkg = parse(opf);
		Map<String, String> hrefs = new HashMap<>();
		NodeList items = pkg.getElementsByTagNameNS("*", "item");
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			hrefs.put(item.getAttribute("id"), item.getAttribute("href"));
		}
		List<File> chapters = new ArrayList<>();
		NodeList refs = pkg.getElementsByTagNameNS("*", "itemref");
		for (int i = 0; i < refs.getLength(); i++) {
			String idref = ((Element) refs.item(i)).getAttribute("idref");
			// an idref the manifest lacks names no file: listed missing
			String href = hrefs.getOrDefault(idref, idref).replaceAll("#.*", "").replace("+", "%2B");
			// Hrefs are resolved relative to the folder of the package document.
			chapters.add(new File(opf.getParentFile(), URLDecoder.decode(href, StandardCharsets.UTF_8)));
		}
		return chapters;
	}

	private static Document parse(File xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// External DTDs, such as those XHTML doctypes name, are not fetched while parsing.
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return dbf.newDocumentBuilder().parse(xml);
	}

	private boolean renderJoined(List<File> chapters, File dir, File pdf) {
		onProgress("Rendering all chapters");
		try {
			File html = new File(dir, "all-chapters.html");
			Files.writeString(html.toPath(), join(chapters));
			htmlToPdf(html, pdf);
			// A zero-length output counts as failure, so convert falls back to rendering chapter
			// by chapter.
			return pdf.length() > 0;
		} catch (Exception e) {
			onProgress("Rendering all at once failed (" + e + ")");
			return false;
		}
	}

	/** The chapters, each from a new page; links made absolute, as their folders may differ. */
	private static String join(List<File> chapters) throws IOException {
		StringBuilder body = new StringBuilder();
		for (File f : chapters) {
			// Every chapter but the first starts on a new page.
			body.append(body.length() == 0 ? "<div>" : "<div style=\"break-before: page\">")
					.append(WRAPPER.matcher(absoluteUrls(Files.readString(f.toPath()), f)).replaceAll("")).append("</div>\n");
		}
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"></head><body>\n" + body + "</body></html>\n";
	}

	private static String absoluteUrls(String html, File file) {
		return URL_ATTR.matcher(html).replaceAll(m -> {
			String url = m.group(3);
			try {
				// Fragment-only links stay as they are so they point within the joined page;
				// others resolve against the chapter file, so images/a.png in OEBPS/ch1.xhtml
				// becomes a file: URI ending in OEBPS/images/a.png.
				url = url.startsWith("#") ? url : file.toURI().resolve(url).toString();
			} catch (IllegalArgumentException e) {
				// no valid URI: left as it is
			}
			// quoteReplacement keeps any $ or backslash in a URL literal.
			return Matcher.quoteReplacement(m.group(1) + m.group(2) + url + m.group(2));
		});
	}

	private void renderEach(List<File> chapters, File dir, File pdf) throws IOException {
		PDFMergerUtility merger = new PDFMergerUtility();
		// i is 1-based, so progress messages and missing use chapter numbers.
		for (int i = 1; i <= chapters.size(); i++) {
			onProgress("Rendering chapter " + i + " of " + chapters.size());
			File chapter = chapters.get(i - 1);
			File part = new File(dir, "chapter" + i + ".pdf");
			boolean ok = false;
			try {
				// A chapter file that does not exist, such as one named by an unknown idref, is
				// listed missing without calling htmlToPdf.
				if (chapter.isFile()) {
					htmlToPdf(chapter, part);
					ok = part.length() > 0;
				}
			} catch (Exception e) {
				onProgress("Chapter " + i + " failed: " + e);
			}
			if (ok) {
				merger.addSource(part);
			} else {
				missing.add(i);
			}
		}
		// When every chapter has failed there is nothing to merge.
		if (missing.size() == chapters.size()) {
			throw new IOException("No chapter of the EPUB could be rendered");
		}
		onProgress("Joining chapters");
		merger.setDestinationFileName(pdf.getPath());
		// The parts sit in the temporary directory and are deleted with it after the merge.
		merger.mergeDocuments(IOUtils.createMemoryOnlyStreamCache());
	}
}
