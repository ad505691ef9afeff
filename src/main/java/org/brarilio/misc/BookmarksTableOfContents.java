package org.brarilio.misc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.brarilio.tools.commons.PdfPageTextStamper;
import org.brarilio.tools.commons.misc.OutlineWalker;
import org.brarilio.tools.commons.misc.PdfaClaim;

/**
 * Prepends table-of-contents pages built from the document's outline (bookmarks) to the PDF:
 * one row per bookmark with its title, indented per outline level, and the target page number,
 * each row carrying a link annotation to the destination page. Text is placed with
 * {@link PdfPageTextStamper}.
 */
public class BookmarksTableOfContents {

    private static final double MARGIN     = 20;   // page margin in mm
    private static final double TITLE_SIZE = 18;   // heading point size
    private static final double ENTRY_SIZE = 11;   // entry point size
    private static final double INDENT     = 6;    // mm per outline level

    private static class Entry {
        final String title;
        final int level; // 1 = top level
        final PDPage page; // destination page
        Entry(String title, int level, PDPage page) {
            this.title = title;
            this.level = level;
            this.page = page;
        }
    }

    /**
     * Inserts the TOC pages before the first page.
     *
     * @param doc      target document (modified in place)
     * @param texts    provides the stampers used for all text of the TOC
     * @param tocTitle heading text, may be blank → "Contents"
     * @param lang     "ar"/"he" → RTL title + page numbers on the left; everything else LTR
     * @return number of bookmark entries written (0 = nothing done, e.g. no outline)
     */
    public static int add(PDDocument doc, FileNameStamper texts, String tocTitle, String lang) throws IOException {
        List<Entry> entries = new ArrayList<>();
        PDDocumentOutline outline = doc.getDocumentCatalog().getDocumentOutline();
        if (outline != null) {
            collect(doc, outline, new OutlineWalker(), 1, entries);
        }
        if (entries.isEmpty()) {
            return 0;
        }

        PDPage first = doc.getPage(0);
        PDRectangle size = visualSize(first);
        double pw = size.getWidth();
        double ph = size.getHeight();
        double m = PdfPageTextStamper.mmToPt(MARGIN);
        double rowH = ENTRY_SIZE * 2;
        // the first TOC page additionally carries the title
        double usableFirst = ph - 2 * m - (TITLE_SIZE * 2.5);
        // For A4 (842 pt high, 20 mm ≈ 56.7 pt margin, 22 pt rows) this is (842 − 113.4 − 45) / 22
        // → 31 rows, and perOther gives 33. The max(1, …) keeps at least one row even on very small
        // pages.
        int perFirst = Math.max(1, (int) (usableFirst / rowH));
        int perOther = Math.max(1, (int) ((ph - 2 * m) / rowH));
        // Ceiling division of the entries left after the first page. Example: 70 entries with 31
        // on the first page and 33 per other page gives 1 + (39 + 32) / 33 = 3 TOC pages.
        int tocPages = 1 + (entries.size() > perFirst
                ? (entries.size() - perFirst + perOther - 1) / perOther
                : 0);

        // insert the blank TOC pages before the (current) first page
        List<PDPage> tocPageList = new ArrayList<>();
        for (int i = 0; i < tocPages; i++) {
            PDPage p = new PDPage(new PDRectangle((float) pw, (float) ph));
            // Each new page goes directly before the original first page, so the TOC pages keep
            // the order of tocPageList.
            doc.getPages().insertBefore(p, first);
            tocPageList.add(p);
        }

        boolean rtl = "ar".equals(lang) || "he".equals(lang);
        final int POS_START = 2;
        final int POS_END = 8;
        final int lead = rtl ? POS_END : POS_START;  // title + entry text side
        final int trail = rtl ? POS_START : POS_END; // page numbers side

        // title on the first TOC page (own stamper: own pos/size)
        PdfPageTextStamper txt = texts.newStamper();
        txt.setPos(lead);
        txt.setFontSize(TITLE_SIZE);
        txt.setSpaceX(MARGIN);
        txt.setSpaceY(MARGIN);
        txt.setText(tocTitle == null || tocTitle.isBlank() ? "Contents" : tocTitle);
        txt.processPage(doc, tocPageList.get(0));

        // A fresh stamper, so the title's position and spacing don't carry over to the entries.
        txt = texts.newStamper(); // fresh stamper for the entries
        txt.setFontSize(ENTRY_SIZE);
        int pageIdx = 0;
        double yPos = m + (TITLE_SIZE * 2.5); // top row just below the title band
        for (Entry e : entries) {
            // The 0.01 pt tolerance keeps a row that exactly fills the page from being pushed to
            // the next page by rounding.
            if (yPos + rowH > ph - m + 0.01) {
                pageIdx++;
                yPos = m; // overflow pages start at the top margin
            }
            PDPage pg = tocPageList.get(pageIdx);
            // This runs after the TOC pages are inserted, so the number is the page's final
            // position, shifted by tocPages. collect only keeps pages present in the document, so
            // indexOf never returns −1 here.
            int number = doc.getPages().indexOf(e.page) + 1;

            // page number
            String numStr = String.valueOf(number);
            txt.setSpaceY(ptToMm(yPos));
            txt.setSpaceX(MARGIN);
            txt.setPos(trail);
            txt.setText(numStr);
            txt.processPage(doc, pg);

            // entry text, truncated to the room beside the number
            double indentMm = INDENT * Math.min(e.level - 1, 8);
            double avail = pw - 2 * m
                    - PdfPageTextStamper.mmToPt(indentMm)
                    - txt.getTextWidth(doc, numStr)
                    - PdfPageTextStamper.mmToPt(8);
            txt.setSpaceX(MARGIN + indentMm);
            txt.setPos(lead);
            txt.setText(fitText(doc, txt, e.title, avail));
            txt.processPage(doc, pg);

            // click target spanning the whole row → destination page
            double y1 = (ph - yPos) + ENTRY_SIZE / 2;
            double y0 = (ph - yPos) - 13.2;
            PDAnnotationLink link = new PDAnnotationLink();
            link.setRectangle(new PDRectangle((float) m, (float) y0, (float) (pw - 2 * m), (float) (y1 - y0)));
            PDBorderStyleDictionary border = new PDBorderStyleDictionary();
            // A zero-width border keeps the clickable area invisible.
            border.setWidth(0);
            link.setBorderStyle(border);
            link.setPrinted(true);
            PDPageFitWidthDestination dest = new PDPageFitWidthDestination();
            dest.setPage(e.page);
            link.setDestination(dest);
            List<PDAnnotation> annots = pg.getAnnotations();
            annots.add(link);
            pg.setAnnotations(annots);

            yPos += rowH;
        }

        PdfaClaim.afterStamp(doc);
        return entries.size();
    }

    private static void collect(PDDocument doc, PDOutlineNode node,
            OutlineWalker w, int level, List<Entry> out) throws IOException {
        for (PDOutlineItem item : w.children(node, level)) {
            PDPage page = null;
            try {
                page = item.findDestinationPage(doc);
            } catch (IOException | RuntimeException ignored) {
                // unresolvable destination → the item is not listed
            }
            // Line breaks and tabs would break the single-row layout. Items with empty titles are
            // left out.
            String title = item.getTitle() == null ? "" : item.getTitle().replaceAll("[\\r\\n\\t]+", " ").trim();
            if (page != null && doc.getPages().indexOf(page) >= 0 && !title.isEmpty()) {
                out.add(new Entry(title, level, page));
            }
            // Recurse even when this item was skipped, so its children are still listed.
            collect(doc, item, w, level + 1, out);
        }
    }

    /** Visual (post-rotation) page size, matching where PDFBox paints content. */
    private static PDRectangle visualSize(PDPage page) {
        PDRectangle box = page.getCropBox();
        // Normalises negative rotations, e.g. −90 → 270.
        int rot = ((page.getRotation() % 360) + 360) % 360;
        boolean swap = rot == 90 || rot == 270;
        return new PDRectangle(swap ? box.getHeight() : box.getWidth(),
                swap ? box.getWidth() : box.getHeight());
    }

    /** Code-point-aware truncation with an ellipsis (never splits astral characters/surrogates), binary-searched on the real string width. */
    private static String fitText(PDDocument doc, PdfPageTextStamper txt, String s, double avail) throws IOException {
        if (txt.getTextWidth(doc, s) <= avail) {
            return s;
        }
        int[] cps = s.codePoints().toArray();
        int lo = 0;
        int hi = cps.length;
        while (lo < hi) {
            // Rounding up makes mid > lo, so the loop ends when hi = lo + 1. lo is always a prefix
            // length known to fit, and 0 means only the ellipsis.
            int mid = (lo + hi + 1) / 2;
            String cand = new String(cps, 0, mid).trim() + "\u2026";
            if (txt.getTextWidth(doc, cand) <= avail) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return new String(cps, 0, lo).trim() + "\u2026";
    }

    private static double ptToMm(double pt) {
        // There are 72 pt and 25.4 mm per inch, so 72 pt → 25.4 mm.
        return pt / 72 * 25.4;
    }
}
