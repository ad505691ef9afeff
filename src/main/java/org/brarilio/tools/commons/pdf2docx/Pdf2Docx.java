/*
 * Writes a PDF as a Word document with Apache POI, page by page after readText(doc). Depending on
 * layoutMode and hasText, each page becomes either one paragraph holding its rendered picture or a
 * series of paragraphs from paragraphs(). Page size, orientation and margins go into Word section
 * properties built by section.
 */
package org.brarilio.tools.commons.pdf2docx;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.brarilio.tools.commons.PdfConverterBase;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPageOrientation;

/**
 * PDF to Word. FLOW: the text as paragraphs; FIXED: each page a Word page holding its picture;
 * AUTO: paragraphs for pages with text, the picture for pages without.
 */
public class Pdf2Docx extends PdfConverterBase {

	public enum LayoutMode { FLOW, FIXED, AUTO }

	private LayoutMode layoutMode = LayoutMode.AUTO;

	public void setLayoutMode(LayoutMode layoutMode) {
		this.layoutMode = layoutMode;
	}

	public void convert(File pdf, File docx) throws IOException, InvalidFormatException {
		try (PDDocument doc = Loader.loadPDF(pdf); XWPFDocument word = new XWPFDocument()) {
			readText(doc);
			PDFRenderer renderer = new PDFRenderer(doc);
			int n = doc.getNumberOfPages();
			for (int i = 0; i < n; i++) {
				float[] size = pageSize(doc.getPage(i));
				// FIXED pictures every page. AUTO pictures a page only when hasText(i) is false
				// for it.
				boolean picture = layoutMode == LayoutMode.FIXED
						|| layoutMode == LayoutMode.AUTO && !hasText(i);
				XWPFParagraph last = null;
				if (picture) {
					last = word.createParagraph();
					// The picture's extent is the page size converted from points to EMU, so it
					// covers the page at full size.
					last.createRun().addPicture(new ByteArrayInputStream(pagePng(renderer, i)), Document.PICTURE_TYPE_PNG,
							"page" + (i + 1) + ".png", Units.toEMU(size[0]), Units.toEMU(size[1]));
				} else {
					for (Line p : paragraphs(pages.get(i))) {
						last = word.createParagraph();
						XWPFRun run = last.createRun();
						run.setText(p.text);
						// Only heading blocks get bold and an explicit size; other runs keep the
						// document's default font.
						if (headingLevel(p) > 0) {
							run.setBold(true);
							run.setFontSize(Math.round(p.size));
						}
					}
				}
				// Outside FLOW each page is a section of its size; the body holds the last section's.
				if (i == n - 1 || layoutMode != LayoutMode.FLOW && last != null) {
					// The last page's properties go in the body-level sectPr, which Word applies
					// to the final section. Earlier pages put a sectPr in their last paragraph,
					// which closes their section there. A page that created no paragraph writes
					// none and joins the next section.
					CTSectPr sect = i == n - 1 ? word.getDocument().getBody().addNewSectPr()
							: last.getCTP().addNewPPr().addNewSectPr();
					// In FLOW the single body section takes the first page's size.
					section(sect, layoutMode == LayoutMode.FLOW ? pageSize(doc.getPage(0)) : size, picture ? 0 : 72);
				}
				pageDone(i + 1, n);
			}
			try (OutputStream out = new FileOutputStream(docx)) {
				word.write(out);
			}
		}
	}

	private static void section(CTSectPr sect, float[] size, int margin) {
		CTPageSz sz = sect.addNewPgSz();
		// Word measures page size in twentieths of a point, so a 612 by 792 pt page gives 12240 by
		// 15840.
		sz.setW(BigInteger.valueOf(Math.round(size[0] * 20)));
		sz.setH(BigInteger.valueOf(Math.round(size[1] * 20)));
		if (size[0] > size[1]) {
			sz.setOrient(STPageOrientation.LANDSCAPE);
		}
		CTPageMar mar = sect.addNewPgMar();
		// Picture pages pass margin 0, so the picture spans the page. Text pages get 72 pt, which
		// is 1440 twentieths, on each side, with no header, footer or gutter space.
		BigInteger m = BigInteger.valueOf(margin * 20);
		mar.setTop(m);
		mar.setBottom(m);
		mar.setLeft(m);
		mar.setRight(m);
		mar.setHeader(BigInteger.ZERO);
		mar.setFooter(BigInteger.ZERO);
		mar.setGutter(BigInteger.ZERO);
	}
}
