package org.brarilio.tools.commons.pdf2md;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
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
			File dir = md.getAbsoluteFile().getParentFile();
			String base = FilenameUtils.getBaseName(md.getName());
			StringBuilder sb = new StringBuilder();
			int n = doc.getNumberOfPages();
			for (int i = 0; i < n; i++) {
				for (Line p : paragraphs(pages.get(i))) {
					int level = headingLevel(p);
					sb.append(level > 0 ? "#".repeat(level) + " " : "")
							.append(p.text.replaceAll("([\\\\`*_\\[\\]<>#|])", "\\\\$1")).append("\n\n");
				}
				PDResources res = doc.getPage(i).getResources();
				if (extractImages && res != null) {
					int count = 0;
					for (COSName name : res.getXObjectNames()) {
						if (res.getXObject(name) instanceof PDImageXObject image) {
							String file = base + "-" + (i + 1) + "-" + (++count) + ".png";
							ImageIO.write(image.getImage(), "png", new File(dir, file));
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
