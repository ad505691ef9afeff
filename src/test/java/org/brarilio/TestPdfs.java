/*
 * Builds the fixtures the tests share. textDoc draws one Helvetica label on each A4 page, and
 * textPdf saves that document to a file. ocrPdf writes an invisible text layer from hand-made font
 * dictionaries and raw content-stream operators. addTextField attaches a one-field form to a
 * document the caller holds open, zip packs string entries into an archive, and runMain starts a
 * class in a separate JVM. The methods share no state: textDoc hands its open document to the
 * caller to close, addTextField edits the caller's document, and the rest close what they open.
 */
package org.brarilio;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;

/** Makes the test inputs. */
public class TestPdfs {

	/**
	 * A fixed system path. FontManagerTest and FontFallbackTest read every face in its parent
	 * directory, so those tests need that directory to exist on the machine.
	 */
	public static final File DEJAVU_SANS = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");

	/** A document of A4 pages, each showing "Page n". */
	public static PDDocument textDoc(int pages) throws IOException {
		// The document is returned open, so the caller owns it and must close it, as textPdf does
		// with try-with-resources.
		PDDocument doc = new PDDocument();
		// One font object is reused on every page rather than made per page.
		PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
		// With pages 0 or below the loop never runs and an empty document is returned.
		for (int i = 1; i <= pages; i++) {
			PDPage page = new PDPage(PDRectangle.A4);
			doc.addPage(page);
			// Each page's content stream is closed by try-with-resources before the next page is
			// made, which writes its content out.
			try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
				cs.beginText();
				cs.setFont(font, 24);
				// 72 pt is one inch in from the left, and y 700 lies near the top of the 842 pt A4
				// height.
				cs.newLineAtOffset(72, 700);
				cs.showText("Page " + i);
				cs.endText();
			}
		}
		return doc;
	}

	/**
	 * Saves textDoc(pages) as dir/name, replacing any file already there, then closes the document
	 * and returns the file.
	 */
	public static File textPdf(File dir, String name, int pages) throws IOException {
		File file = new File(dir, name);
		try (PDDocument doc = textDoc(pages)) {
			doc.save(file);
		}
		return file;
	}

	/**
	 * A page with an invisible OCR text layer as OCR writes it: each word one run of a glyph-less
	 * font whose codes are the characters, every glyph 10 pt wide, a trailing space but at line end; a page a line.
	 */
	public static File ocrPdf(File dir, String name, String... lines) throws IOException {
		// In the descendant CIDFont, DW 500 gives every glyph a width of 500/1000 of the font
		// size, which is 10 pt at the 20 pt size used below; the 10-pt-per-character step in x
		// relies on this.
		COSDictionary cid = new COSDictionary();
		cid.setName(COSName.TYPE, "Font");
		cid.setName(COSName.SUBTYPE, "CIDFontType2");
		cid.setName(COSName.BASE_FONT, "GlyphLessFont");
		cid.setInt(COSName.DW, 500);
		cid.setName(COSName.CID_TO_GID_MAP, "Identity");
		COSDictionary info = new COSDictionary();
		info.setString(COSName.REGISTRY, "Adobe");
		info.setString(COSName.ORDERING, "Identity");
		info.setInt(COSName.SUPPLEMENT, 0);
		cid.setItem(COSName.CIDSYSTEMINFO, info);
		// The Type0 parent uses Identity-H, so each two-byte code in the content stream is taken
		// directly as the CID.
		COSDictionary font = new COSDictionary();
		font.setName(COSName.TYPE, "Font");
		font.setName(COSName.SUBTYPE, "Type0");
		font.setName(COSName.BASE_FONT, "GlyphLessFont");
		font.setName(COSName.ENCODING, "Identity-H");
		font.setItem(COSName.DESCENDANT_FONTS, new COSArray(List.of(cid)));
		try (PDDocument doc = new PDDocument()) {
			// The ToUnicode CMap maps every code from 0000 to FFFF to the same value, so text
			// extraction returns exactly the UTF-16 units that were written as codes.
			PDStream cmap = new PDStream(doc, new ByteArrayInputStream(("begincmap 1 begincodespacerange <0000> <FFFF> endcodespacerange "
					+ "1 beginbfrange <0000> <FFFF> <0000> endbfrange endcmap").getBytes()));
			font.setItem(COSName.TO_UNICODE, cmap);
			for (String line : lines) {
				PDPage page = new PDPage(PDRectangle.A4);
				doc.addPage(page);
				page.setResources(new PDResources());
				// Each page gets its own PDType0Font wrapper around the same font dictionary,
				// under the name F1.
				page.getResources().put(COSName.getPDFName("F1"), new PDType0Font(font));
				// 3 Tr is the invisible render mode, neither filled nor stroked, so the layer can
				// be extracted but is not drawn; F1 is set at 20 pt.
				StringBuilder cs = new StringBuilder("BT 3 Tr /F1 20 Tf\n");
				// A leading space or doubled space gives an empty word, which becomes a run
				// holding only a space: " a" gives the runs " " and "a".
				String[] words = line.split(" ");
				int x = 50;
				for (int w = 0; w < words.length; w++) {
					// Every word except the last carries a trailing space, so "ab cd" gives the
					// runs "ab " and "cd".
					String word = words[w] + (w < words.length - 1 ? " " : "");
					// Each run gets an absolute text matrix at (x, 700) instead of relying on the
					// advance left by the previous run; Tz 100 keeps horizontal scaling at 100 %.
					cs.append("1 0 0 1 " + x + " 700 Tm 100 Tz [<");
					// chars() yields UTF-16 units, and each is written as four hex digits forming
					// one two-byte code: 'a' becomes 0061.
					word.chars().forEach(c -> cs.append(String.format("%04X", c)));
					cs.append(">] TJ\n");
					// The next word starts 10 pt further per character, matching the DW width: "ab
					// " moves x from 50 to 80.
					x += 10 * word.length();
				}
				cs.append("ET");
				// The content is encoded with the platform default charset, which is safe here
				// because it holds only ASCII operators and hex digits.
				page.setContents(new PDStream(doc, new ByteArrayInputStream(cs.toString().getBytes())));
			}
			File file = new File(dir, name);
			doc.save(file);
			return file;
		}
	}

	/** Runs the class's main in a child JVM with the stdin given; gives its exit code, a space and what it printed. */
	public static String runMain(Class<?> main, String stdin, String... args) throws Exception {
		// The child uses the same java binary and classpath as the running tests, so the class
		// under test and its dependencies resolve the same way.
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), main.getName()));
		cmd.addAll(List.of(args));
		// Standard error is merged into standard output, so one read collects everything and the
		// child cannot block on an error pipe nobody reads.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Closing stdin after the write signals end of input; a child that reads stdin to its end
		// would otherwise wait forever.
		try (OutputStream os = p.getOutputStream()) {
			os.write(stdin.getBytes("UTF-8"));
		}
		// All output is read before waitFor, because waiting first could deadlock once the child
		// fills the pipe buffer. A child that prints "done" and exits with 0 gives "0 done".
		String output = new String(p.getInputStream().readAllBytes(), "UTF-8");
		return p.waitFor() + " " + output;
	}

	/** A zip of the entries given as name, content, name, content, … (content as UTF-8). */
	public static void zip(File file, String... entries) throws IOException {
		// Entries must come in pairs; with an odd count, entries[i + 1] throws
		// ArrayIndexOutOfBoundsException for the last name. putNextEntry closes the previous
		// entry, and closing the stream finishes the last one.
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < entries.length; i += 2) {
				z.putNextEntry(new ZipEntry(entries[i]));
				z.write(entries[i + 1].getBytes("UTF-8"));
			}
		}
	}

	/** Gives the document a form whose one text field, named name and holding value, lies on page 1. */
	public static void addTextField(PDDocument doc, String name, String value) throws IOException {
		// Setting the form on the catalog replaces any form the document already has.
		PDAcroForm form = new PDAcroForm(doc);
		doc.getDocumentCatalog().setAcroForm(form);
		form.setDefaultResources(new PDResources());
		// Helvetica is registered under Helv so the default appearance "/Helv 12 Tf 0 g" resolves
		// to 12 pt black text.
		form.getDefaultResources().put(COSName.HELV, new PDType1Font(Standard14Fonts.FontName.HELVETICA));
		form.setDefaultAppearance("/Helv 12 Tf 0 g");
		PDTextField field = new PDTextField(form);
		field.setPartialName(name);
		// The field's single widget is placed at x 72, y 400, 200 wide and 20 high.
		field.getWidgets().get(0).setRectangle(new PDRectangle(72, 400, 200, 20));
		// Page 1's annotation list becomes just this widget, dropping any annotations already
		// there; the document needs at least one page.
		doc.getPage(0).setAnnotations(List.of(field.getWidgets().get(0)));
		form.getFields().add(field);
		// The value is set last because in PDFBox setting a value also builds the widget
		// appearance, which needs the form, default resources and default appearance set above.
		field.setValue(value);
	}
}
