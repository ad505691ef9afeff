/*
 * Writes one HTML file that mirrors each PDF page. Each page is a relatively positioned div of the
 * page size in points, holding an absolutely positioned span, placed by its x and y, for each part
 * of every line in pages. The whole document is built in one StringBuilder and written as UTF-8 at
 * the end.
 */
package org.brarilio.tools.commons.pdf2html;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.brarilio.tools.commons.PdfConverterBase;
import org.brarilio.tools.commons.misc.StringHelper;

/** PDF to HTML keeping the layout: each page a positioned block, each part of a line where it stands, at its size. */
public class Pdf2Html extends PdfConverterBase {

	public void convert(File pdf, File html) throws IOException {
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			readText(doc);
			StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>")
					.append(StringHelper.escapeXml(pdf.getName())).append("</title>\n<style>body{background:#ccc;margin:0;padding:8pt}"
							+ ".page{position:relative;overflow:hidden;background:#fff;margin:0 auto 8pt}"
							+ ".page span{position:absolute;white-space:pre;font-family:sans-serif;line-height:1}"
							+ "</style></head>\n<body>\n");
			int n = doc.getNumberOfPages();
			for (int i = 0; i < n; i++) {
				float[] size = pageSize(doc.getPage(i));
				// Locale.ROOT keeps the decimal separator a dot, as CSS needs, whatever the
				// default locale is.
				sb.append(String.format(Locale.ROOT, "<div class=\"page\" style=\"width:%.1fpt;height:%.1fpt\">\n", size[0], size[1]));
				for (Line line : pages.get(i)) {
					// part.y is treated as the baseline: a part at y 100 with size 10 gets top 100
					// − 8.5 = 91.5pt.
					for (Line part : line.parts) {
						// with line-height 1 the baseline lies about 0.85 of the size below the top
						sb.append(String.format(Locale.ROOT, "<span style=\"left:%.1fpt;top:%.1fpt;font-size:%.1fpt\">%s</span>\n",
								part.x, part.y - 0.85f * part.size, part.size, StringHelper.escapeXml(part.text)));
					}
				}
				sb.append("</div>\n");
				pageDone(i + 1, n);
			}
			FileUtils.writeStringToFile(html, sb.append("</body></html>\n").toString(), StandardCharsets.UTF_8);
		}
	}
}
