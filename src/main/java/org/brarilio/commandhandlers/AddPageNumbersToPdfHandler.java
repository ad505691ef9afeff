/*
 * Stamps a page-number label onto a range of pages of a PDF and saves the result to a second file.
 * doRun reads the options, sets up one PdfPageTextStamper with a font fallback chain, and then
 * walks every page. For each page inside the range it builds the label with makeText and picks the
 * spot with pagePosition. makeText relies on format, which renders a number as Roman numerals,
 * letters or zero-padded digits. Encryption is dropped and PdfaClaim.afterStamp runs before the
 * file is written.
 */
package org.brarilio.commandhandlers;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.brarilio.CommandHandler;
import org.brarilio.misc.PdfFontLoader;
import org.brarilio.tools.commons.PdfPageTextStamper;
import org.brarilio.tools.commons.misc.PdfaClaim;
import org.brarilio.tools.commons.text.FontFallback;

public class AddPageNumbersToPdfHandler extends CommandHandler {

    static final String ARABIC = "arabic";

    /**
     * Number and count share one format and one digit width. Both short and long placeholder
     * spellings are replaced, and any other braces stay as written. Example: for "{NUM} / {CNT}"
     * with page 3 of 12, arabic and 2 digits, the result is "03 / 12".
     */
    static String makeText(String pattern, int pageNum, int pageCnt, String format, int digits) {
        String num = format(pageNum, format, digits);
        String cnt = format(pageCnt, format, digits);

        String text = pattern;

        text = text.replace("{NUM}", num);
        text = text.replace("{NUMBER}", num);

        text = text.replace("{CNT}", cnt);
        text = text.replace("{COUNT}", cnt);

        return text;
    }

    /**
     * These are the only format names accepted; toFormat maps anything else to arabic.
     */
    static final List<String> FORMATS = List.of(ARABIC, "romanLower", "romanUpper", "alphaLower",
        "alphaUpper");

    /**
     * Roman rendering is capped here, because toRoman emits one "M" per thousand. Larger values
     * fall through to plain unpadded digits.
     */
    static final int MAX_ROMAN = 100000;

    /**
     * A null or unknown name yields "arabic", so callers never pass null on to formatLetters.
     */
    static String toFormat(String value) {
        return value != null && FORMATS.contains(value) ? value : ARABIC;
    }

    /**
     * Roman output needs 1..MAX_ROMAN and letters need a value above 0. Zero, negative numbers and
     * out-of-range Roman values fall to the last line. Only arabic or a null format is zero-padded
     * there; other formats get plain Integer.toString.
     */
    static String format(int n, String format, int digits) {
        if (n > 0 && n <= MAX_ROMAN && ("romanLower".equals(format) || "romanUpper".equals(format))) {
            String r = toRoman(n);
            return "romanLower".equals(format) ? r.toLowerCase(Locale.ROOT) : r;
        }

        if (n > 0 && ("alphaLower".equals(format) || "alphaUpper".equals(format))) {
            StringBuilder sb = new StringBuilder();

            // This is bijective base 26: decrementing before taking the remainder makes 1 give
            // "a", 26 give "z" and 27 give "aa". Trace for 28: v=27 gives 'b', then 27/26=1,
            // decremented to 0, gives 'a', so the result is "ab".
            for (int v = n; v > 0; v /= 26) {
                v--;
                sb.insert(0, (char)('a' + v % 26));
            }

            return "alphaUpper".equals(format) ? sb.toString().toUpperCase(Locale.ROOT) : sb.toString();
        }

        return ARABIC.equals(format) || format == null ? pad(n, digits) : Integer.toString(n);
    }

    /**
     * Returns every character the format can emit, so the font loader sees them in its sample
     * text. Arabic maps to an empty string. The switch throws on null, so pass a value that has
     * been through toFormat.
     */
    static String formatLetters(String format) {
        return switch (format) {
            case "romanLower" -> "ivxlcdm";
            case "romanUpper" -> "IVXLCDM";
            case "alphaLower" -> "abcdefghijklmnopqrstuvwxyz";
            case "alphaUpper" -> "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
            default -> "";
        };
    }

    /**
     * Greedy subtractive conversion. Example: 1994 takes M (994 left), CM (94), XC (4), IV (0),
     * giving "MCMXCIV". Zero gives an empty string.
     */
    private static String toRoman(int n) {
        int[] vals = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
        String[] syms = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < vals.length; i++) {
            while (n >= vals[i]) {
                sb.append(syms[i]);
                n -= vals[i];
            }
        }

        return sb.toString();
    }

    /**
     * Pads the absolute value with zeros to at least digits characters and puts the sign in front.
     * For example, -5 with 3 digits gives "-005"; 0 digits means no padding.
     */
    static String pad(int n, int digits) {
        String s = Integer.toString(Math.abs(n));
        StringBuilder sb = new StringBuilder(n < 0 ? "-" : "");

        for (int i = s.length(); i < digits; i++) {
            sb.append('0');
        }

        return sb.append(s).toString();
    }

    /**
     * The physical page index decides the side, not the printed number. "bottom-outside" keeps
     * "bottom-" and gives "bottom-right" on odd pages and "bottom-left" on even ones. Other
     * values, null included, are returned unchanged.
     */
    static String pagePosition(String position, int pageNum) {
        if (position != null && position.endsWith("-outside")) {
            String row = position.substring(0, position.length() - "outside".length());
            return row + (pageNum % 2 == 1 ? "right" : "left");
        }

        return position;
    }

    @Override
    public void doRun() throws IOException {
        File inputFile = new File(cmdObjEx.getString("inputFile"));
        File outputFile = new File(cmdObjEx.getString("outputFile"));

        String pattern = cmdObjEx.getString("pattern", "{NUM} / {CNT}");
        String position = cmdObjEx.getString("position", "bottom-center");
        String color = cmdObjEx.getString("color", "#000000");
        int firstPage = cmdObjEx.getInt("firstPage", 1);
        // When "lastPage" is absent, "endPage" is tried; 0 means run to the final page.
        int lastPage = cmdObjEx.getInt("lastPage", cmdObjEx.getInt("endPage", 0));
        int pageNumberOffset = cmdObjEx.getInt("pageNumberOffset", 0);
        // Padding width is clamped to 0..15.
        int digits = Math.max(0, Math.min(15, cmdObjEx.getInt("digits", 0)));
        // A positive value replaces the computed total in {CNT}.
        int countValue = cmdObjEx.getInt("countValue", 0);
        String numberFormat = toFormat(cmdObjEx.getString("numberFormat", ARABIC));
        double angle = cmdObjEx.getDouble("angle", Double.NaN);
        double alpha = cmdObjEx.getDouble("alpha", 1.0);
        double spaceX = cmdObjEx.getDouble("spaceX", 5.0);
        double spaceY = cmdObjEx.getDouble("spaceY", 5.0);
        double fontSize = cmdObjEx.getDouble("fontSize", 10.0);
        String textMode = cmdObjEx.getString("textMode", "text");

        try (PDDocument doc = Loader.loadPDF(inputFile); FontFallback fonts = new FontFallback()) {
            PdfFontLoader fontLoader = new PdfFontLoader(doc, cmdObjEx);
            // The font loader gets sample text: the pattern with both placeholders set to 0
            // (padded to digits), plus every letter the chosen format can produce.
            fontLoader.setText(makeText(pattern, 0, 0, ARABIC, digits) + formatLetters(numberFormat));

            PdfPageTextStamper stamper = new PdfPageTextStamper();
            stamper.setAlpha(alpha);
            stamper.setColor(color);
            stamper.setAngle(angle);

            // The loaded stamp font becomes the primary font, with system fonts added to the same
            // chain afterwards.
            fonts.setPrimary(fontLoader.loadStampFont(fonts));
            fonts.addSystemFonts();
            stamper.setFontFallback(fonts);
            stamper.setTextMode(textMode);
            stamper.setFontSize(fontSize);
            stamper.setSpaceX(spaceX);
            stamper.setSpaceY(spaceY);

            // This is a 1-based index over all pages; it advances for skipped pages too, so it
            // stays equal to the physical page number.
            int pageNum = 1;
            int pageCnt = doc.getNumberOfPages();

            // An out-of-range first page resets to 1, and a last page of 0 or out of range becomes
            // the final page. If first still ends up above last, no page is stamped.
            if (firstPage < 1 || firstPage > pageCnt) {
                firstPage = 1;
            }

            if (lastPage < 1 || lastPage > pageCnt) {
                lastPage = pageCnt;
            }

            for (PDPage page : doc.getPages()) {
                if (pageNum >= firstPage && pageNum <= lastPage) {
                    // Numbering restarts at the first stamped page and then adds the offset. The
                    // count adds the offset as well. Example: pages 3..8 with offset 10 print
                    // 11..16 of 16.
                    int num = pageNum - firstPage + 1 + pageNumberOffset;
                    int cnt = countValue > 0 ? countValue : lastPage - firstPage + 1 + pageNumberOffset;

                    // The position is recomputed per page because "-outside" alternates sides.
                    stamper.setPos(pagePosition(position, pageNum));
                    stamper.setText(makeText(pattern, num, cnt, numberFormat, digits));
                    stamper.processPage(doc, page);
                }

                pageNum++;
            }

            // Encryption is removed on save.
            doc.setAllSecurityToBeRemoved(true);
            PdfaClaim.afterStamp(doc);
            doc.save(outputFile);
        }
    }

}
