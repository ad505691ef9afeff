/*
 * Renders each page of an already loaded PDF into its own SVG file in dir. The caller keeps
 * ownership of doc, which is not closed here.
 */
package org.brarilio.tools.commons.pdf2svg;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.brarilio.tools.commons.PdfConverterBase;
import org.w3c.dom.Document;

/** PDF to SVG: one file a page, baseName-N.svg, drawn by PDFBox's renderer into Batik's SVGGraphics2D. */
public class Pdf2Svg extends PdfConverterBase {

	public void convertToDirectory(PDDocument doc, File dir, String baseName) throws IOException {
		dir.mkdirs();
		// One DOM document serves as the factory for every page, and each page gets a new
		// SVGGraphics2D with its own canvas size.
		Document dom = GenericDOMImplementation.getDOMImplementation().createDocument("http://www.w3.org/2000/svg", "svg", null);
		PDFRenderer renderer = new PDFRenderer(doc);
		int n = doc.getNumberOfPages();
		for (int i = 0; i < n; i++) {
			float[] size = pageSize(doc.getPage(i));
			SVGGraphics2D g = new SVGGraphics2D(dom);
			// The canvas is the page size in points rounded, so 595.3 by 841.9 gives 595 by 842.
			g.setSVGCanvasSize(new Dimension(Math.round(size[0]), Math.round(size[1])));
			g.setBackground(Color.WHITE);
			renderer.renderPageToGraphics(i, g);
			try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(dir, baseName + "-" + (i + 1) + ".svg")),
					StandardCharsets.UTF_8)) {
				// true makes Batik write styles as CSS style attributes. The graphics object is
				// disposed only after streaming.
				g.stream(out, true);
			}
			g.dispose();
			pageDone(i + 1, n);
		}
	}
}
