/*
 * Writes each text line in pages as a spreadsheet row with one text cell per part, either into one
 * sheet or into one sheet per page.
 */
package org.brarilio.tools.commons.pdf2xlsx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.brarilio.tools.commons.PdfConverterBase;

/** PDF to Excel: each text line a row, a cell for each part of the line; one sheet, or one a page. */
public class Pdf2Xlsx extends PdfConverterBase {

	private boolean sheetPerPage;

	public void setSheetPerPage(boolean sheetPerPage) {
		this.sheetPerPage = sheetPerPage;
	}

	public void convert(File pdf, File xlsx) throws IOException {
		try (PDDocument doc = Loader.loadPDF(pdf); XSSFWorkbook book = new XSSFWorkbook()) {
			readText(doc);
			Sheet sheet = null;
			int row = 0;
			for (int i = 0; i < pages.size(); i++) {
				// In single-sheet mode the sheet is created once and row keeps counting, so page
				// 2's lines follow page 1's. In per-page mode every sheet is named after its page
				// and starts at row 0.
				if (sheet == null || sheetPerPage) {
					sheet = book.createSheet(sheetPerPage ? "Page " + (i + 1) : "Sheet1");
					row = 0;
				}
				for (Line line : pages.get(i)) {
					Row r = sheet.createRow(row++);
					// Cells fill from column 0 in part order, so a line with more parts spans more
					// columns. A page without lines adds no rows.
					for (int c = 0; c < line.parts.size(); c++) {
						r.createCell(c).setCellValue(line.parts.get(c).text);
					}
				}
				pageDone(i + 1, pages.size());
			}
			try (OutputStream out = new FileOutputStream(xlsx)) {
				book.write(out);
			}
		}
	}
}
