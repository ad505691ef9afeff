/*
 * Turns a PDF into Markdown page by page. Each text block from paragraphs() becomes a heading or a
 * paragraph with Markdown characters escaped. When extractImages is on, the image XObjects that a
 * page's content stream draws are saved as PNG files beside the output and linked after that
 * page's text. The text is collected in one StringBuilder and written once as UTF-8.
 */
package org.brarilio.tools.commons.pdf2md;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.brarilio.tools.commons.PdfConverterBase;

/**
 * PDF to Markdown: headings from larger fonts, paragraphs, and each page's images written beside the
 * .md as base-page-n.png and linked after the page's text.
 */
public class Pdf2Md extends PdfConverterBase {

	private boolean extractImages = true;

	public void setExtractImages(boolean extractImages) {
		this.extractImages = extractImages;
	}

	public void convert(File pdf, File md) throws IOException {
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			readText(doc);
			// The absolute file is used so that a bare file name still has a parent directory to
			// write images into.
			File dir = md.getAbsoluteFile().getParentFile();
			String base = FilenameUtils.getBaseName(md.getName());
			StringBuilder sb = new StringBuilder();
			int n = doc.getNumberOfPages();
			for (int i = 0; i < n; i++) {
				for (Line p : paragraphs(pages.get(i))) {
					int level = headingLevel(p);
					// Level n gives n # signs. Every Markdown special character, backslash
					// included, gets a backslash, so "a*b_c" becomes "a\*b\_c".
					sb.append(level > 0 ? "#".repeat(level) + " " : "")
							.append(p.text.replaceAll("([\\\\`*_\\[\\]<>#|])", "\\\\$1")).append("\n\n");
				}
				PDResources res = doc.getPage(i).getResources();
				if (extractImages && res != null) {
					// only the images the page draws: pages may share one resource dictionary
					List<Object> tokens = new PDFStreamParser(doc.getPage(i)).parse();
					Set<Object> drawn = new HashSet<>();
					// An XObject is drawn by its name operand followed by Do, so the token just
					// before each Do is recorded. Starting at 1 keeps t-1 in range.
					for (int t = 1; t < tokens.size(); t++) {
						if (tokens.get(t) instanceof Operator op && op.getName().equals("Do")) {
							drawn.add(tokens.get(t - 1));
						}
					}
					int count = 0;
					for (COSName name : res.getXObjectNames()) {
						// Images are numbered from 1 on each page in resource order, e.g. the
						// second image on page 3 for notes.md is notes-3-2.png. XObjects that are
						// not images are skipped.
						if (drawn.contains(name) && res.getXObject(name) instanceof PDImageXObject image) {
							String file = base + "-" + (i + 1) + "-" + (++count) + ".png";
							ImageIO.write(image.getImage(), "png", new File(dir, file));
							// The angle brackets let the link target contain spaces.
							sb.append("![](<").append(file).append(">)\n\n");
						}
					}
				}
				pageDone(i + 1, n);
			}
			FileUtils.writeStringToFile(md, sb.toString(), StandardCharsets.UTF_8);
		}
	}
}
