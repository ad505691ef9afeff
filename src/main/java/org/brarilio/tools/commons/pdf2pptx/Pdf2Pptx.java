/*
 * Builds a slide show with one picture slide per PDF page, each page rendered to PNG and anchored
 * at its scaled size. The slide size is set once, from the first page.
 */
package org.brarilio.tools.commons.pdf2pptx;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.poi.sl.usermodel.PictureData;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFPictureData;
import org.brarilio.tools.commons.PdfConverterBase;

/** PDF to PowerPoint: a slide a page, of the first page's size, holding the page's picture. */
public class Pdf2Pptx extends PdfConverterBase {

	public void convert(File pdf, File pptx) throws IOException {
		try (PDDocument doc = Loader.loadPDF(pdf); XMLSlideShow show = new XMLSlideShow()) {
			float[] first = pageSize(doc.getPage(0));
			Dimension slide = new Dimension(Math.round(first[0]), Math.round(first[1]));
			show.setPageSize(slide);
			PDFRenderer renderer = new PDFRenderer(doc);
			int n = doc.getNumberOfPages();
			for (int i = 0; i < n; i++) {
				XSLFPictureData data = show.addPicture(pagePng(renderer, i), PictureData.PictureType.PNG);
				// a page of another size is fitted into the slide and centred
				float[] size = pageSize(doc.getPage(i));
				// k is the largest scale that fits in both directions. A 792 by 612 page on a 612
				// by 792 slide gets k = 612/792 ≈ 0.773, which gives 612 by 473 with a top offset
				// of about 160.
				double k = Math.min(slide.width / size[0], slide.height / size[1]);
				show.createSlide().createPicture(data).setAnchor(new Rectangle2D.Double((slide.width - size[0] * k) / 2,
						(slide.height - size[1] * k) / 2, size[0] * k, size[1] * k));
				pageDone(i + 1, n);
			}
			try (OutputStream out = new FileOutputStream(pptx)) {
				show.write(out);
			}
		}
	}
}
