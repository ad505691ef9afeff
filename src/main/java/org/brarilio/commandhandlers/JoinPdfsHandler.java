/*
 * Joins the input PDFs named in the command into one file and can then reshape the result. The
 * main path uses PDFBox's merger with an anonymous subclass that, for each appended source, checks
 * it for an e-invoice, clears any open action, and passes the dest/src pair to the MergedXmp,
 * OptionalContentMerge and MergedEmbeddedFiles objects. If that path throws or overflows the
 * stack, PdfPageMerger rebuilds the same temp file by concatenating pages. postProcess then maps
 * merged pages back to their inputs and adds stamps, cover pages, blank pages, a table of contents
 * and bookmarks, in that order, before saving a new temp file. Bookmark clearing and the copy to
 * outputFile follow, and e-invoice findings are completed and printed last.
 */
package org.brarilio.commandhandlers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.brarilio.CommandHandler;
import org.brarilio.misc.FileNameStamper;
import org.brarilio.misc.JsonObjectEx;
import org.brarilio.tools.commons.MergePageSize;
import org.brarilio.tools.commons.PdfPageMerger;
import org.brarilio.tools.commons.PdfPageTextStamper;
import org.brarilio.tools.commons.einvoice.EInvoiceDetector;
import org.brarilio.tools.commons.logger.StreamLogger;
import org.brarilio.tools.commons.misc.MergedEmbeddedFiles;
import org.brarilio.tools.commons.misc.MergedXmp;
import org.brarilio.tools.commons.misc.ObjectRenumberer;
import org.brarilio.tools.commons.misc.OptionalContentMerge;
import org.brarilio.tools.commons.misc.PdfaClaim;

public class JoinPdfsHandler extends CommandHandler {
    /**
     * Margins are in millimetres: they go through mmToPt or straight into setSpaceX/setSpaceY.
     */
    private static final double TOC_MARGIN = 20.0;
    /**
     * Font sizes are in points and also fix the layout: an entry line is TOC_ENTRY_SIZE × 2 = 22pt
     * and the title block is TOC_TITLE_SIZE × 2.5 = 45pt.
     */
    private static final double TOC_TITLE_SIZE = 18.0;
    private static final double TOC_ENTRY_SIZE = 11.0;
    private static final double COVER_MARGIN = 20.0;

    @Override
    public void doRun() throws IOException {
        // List order matters: a file's index here becomes its EInvoiceInputs index and its
        // Part.fileNum.
        ArrayList<FileItem> iFiles = getInputFiles();
        // Each step writes a new temp file, and only the last one is copied to outputFile.
        var outFile = createTempFile(".pdf");
        // The arrays are sized by the input count, so the merger's running source index lines up
        // with positions in iFiles.
        var eInvoices = new EInvoiceInputs(
                cmdObjEx.getBool("reportEInvoices", false), iFiles.size());

        try {
            var docInfo = getDocInfo();
            var xmp = new MergedXmp(docInfo);
            var layers = new OptionalContentMerge();
            var attachments = new MergedEmbeddedFiles();
            PDFMergerUtility merger = new PDFMergerUtility() {
                // Counts appendDocument calls, so the n-th call is checked as input n, matching
                // the order of the addSource calls below.
                private int sourceIndex;
                @Override
                public void appendDocument(PDDocument dest, PDDocument src) throws IOException {
                    // check returns silently when reporting is off or the index is out of range,
                    // and it swallows detector errors, so it never stops the merge.
                    eInvoices.check(sourceIndex++, src);
                    super.appendDocument(dest, src);
                    // Drop any open action taken over from the sources.
                    dest.getDocumentCatalog().setOpenAction(null);
                    xmp.appended(dest, src);
                    layers.appended(dest, src);
                    attachments.appended(dest, src);
                }
            };
            // Broken AcroForm data in a source does not abort the merge.
            merger.setIgnoreAcroFormErrors(true);
            merger.setDestinationFileName(outFile.getPath());
            merger.setDestinationDocumentInformation(docInfo);
            for (File file: getFiles(iFiles))
                merger.addSource(file);

            // Keeps the stream cache in main memory only, so no scratch files are used.
            merger.mergeDocuments(MemoryUsageSetting.setupMainMemoryOnly().streamCache);
            // A missing output counts as a failure and sends control to the fallback below.
            if (!outFile.exists())
                throw new RuntimeException("Error merging files");

        }
        catch(Exception | StackOverflowError ex) {
            ex.printStackTrace();
            System.err.println("Error occurred, trying alternative merger");

            // The fallback reads the same files and overwrites outFile; docInfo and the three
            // appended() collectors are not used on this path, and inputs left unchecked are
            // handled later by checkRest.
            List<PdfPageMerger.FileInfo> fileInfos = PdfPageMerger.toFileInfos(getFiles(iFiles));
            try (PdfPageMerger merger = new PdfPageMerger()) {
                merger.initWithMethodConcatenate(fileInfos);
                merger.merge(outFile);
            }
        }

        var bookmarksCmd = getBookmarksCmd();
        var addBlankPages = cmdObjEx.getString("addBlankPages", "");
        // Only these two values enable blank pages; any other string, including the empty default,
        // disables them.
        boolean blankPages = addBlankPages.equals("always")
                || addBlankPages.equals("onOddPageCount");
        boolean addFileNames = FileNameStamper.isEnabled(cmdObjEx);
        boolean addCoverPages = cmdObjEx.getBool("addCoverPages", false);
        boolean addToc = cmdObjEx.getBool("addTableOfContents", false);
        // A non-null result enables page-size unification in postProcess.
        MergePageSize pageSize = MergePageSize.parse(
                cmdObjEx.getString("pageSize", null), new StreamLogger());
        // postProcess reloads and rewrites the whole file, so it runs only when at least one
        // option needs it.
        if (bookmarksCmd.equals("create") || blankPages || addFileNames
                || addCoverPages || addToc || pageSize != null) {
            try {
                outFile = postProcess(outFile, iFiles,
                        bookmarksCmd.equals("create"), pageSize);
            }
            catch(Exception ex) {
                // A failure is fatal when a layout option was requested; if only bookmark creation
                // was asked for, the trace is printed and the plain merge is kept.
                if (blankPages || addFileNames || addCoverPages || addToc
                        || pageSize != null)
                    throw ex;
                ex.printStackTrace();
            }
        }

        // getBookmarksCmd returns a single value, so clearing never follows bookmark creation.
        if (bookmarksCmd.equals("clear"))
            outFile = clearBookmarks(outFile);

        FileUtils.copyFile(outFile, new File(cmdObj.get("outputFile").getAsString()));

        // Runs after the output is written: sources the merger never handed to check, for example
        // every source when the fallback ran, are loaded from disk here.
        eInvoices.checkRest(getFiles(iFiles));
        eInvoices.print();
    }

    // Optionally detects e-invoices among the inputs and reports their
    // indices.
    static class EInvoiceInputs {
        /**
         * When false, check, checkRest and print all return without effect.
         */
        private final boolean enabled;
        /**
         * Marks indices already examined so that checkRest does not load them again; found holds
         * the detector's result per index.
         */
        private final boolean[] checked;
        private final boolean[] found;

        EInvoiceInputs(boolean enabled, int count) {
            this.enabled = enabled;
            checked = new boolean[count];
            found = new boolean[count];
        }

        void check(int index, PDDocument doc) {
            // Indices outside the input count are ignored, for example if appendDocument is called
            // more often than there are inputs.
            if (!enabled || index < 0 || index >= checked.length)
                return;
            checked[index] = true;
            try {
                // A detector RuntimeException leaves found false while checked stays true.
                found[index] = EInvoiceDetector.isEInvoice(doc);
            } catch (RuntimeException ignored) {
            }
        }

        void checkRest(List<File> files) {
            // Bounded by both the array and the list, so a shorter file list simply ends the scan.
            for (int i = 0; enabled && i < checked.length && i < files.size(); i++) {
                if (checked[i])
                    continue;
                // Load errors are ignored, so that index stays unchecked and not found.
                try (var doc = Loader.loadPDF(files.get(i))) {
                    check(i, doc);
                } catch (Exception ignored) {
                }
            }
        }

        void print() {
            // Indices are zero-based positions in the input list, one line per detected e-invoice.
            for (int i = 0; enabled && i < found.length; i++)
                if (found[i])
                    System.out.println("EInvoice: " + i);
        }
    }

    /**
     * Reduces the boolean flags and the bookmarksCmd string to one of create, clear or keep;
     * create wins when both are requested, and keep is the default.
     */
    private String getBookmarksCmd() {
        if (cmdObjEx.getBool("createBookmarks", false)
                || cmdObjEx.getString("bookmarksCmd", "").equals("create"))
            return "create";
        if (cmdObjEx.getBool("clearBookmarks", false)
                || cmdObjEx.getString("bookmarksCmd", "").equals("clear"))
            return "clear";
        return "keep";
    }

    private ArrayList<FileItem> getInputFiles() {
        // Becomes the default addBookmark for every file, and object entries can override it.
        boolean createBookmarks = getBookmarksCmd().equals("create");

        var inputFiles = new ArrayList<FileItem>();
        JsonArray inFiles = cmdObj.get("inputFiles").getAsJsonArray();
        for (JsonElement e : inFiles) {
            // A plain string is just a path; an object needs "path" and may set name, outlineName
            // and addBookmark.
            if (e.isJsonPrimitive()) {
                var fi = new FileItem(e.getAsString());
                fi.addBookmark = createBookmarks;
                inputFiles.add(fi);
            }
            else if (e.isJsonObject()) {
                var inFileEx = new JsonObjectEx(e.getAsJsonObject());
                var fi = new FileItem(inFileEx.getString("path"));
                fi.name = inFileEx.getString("name", null);
                fi.outlineName = inFileEx.getString("outlineName", null);
                fi.addBookmark = inFileEx.getBool("addBookmark", createBookmarks);
                inputFiles.add(fi);
            }
            else
                doInputError("Invalid input files element: " + e);
        }
        return inputFiles;
    }

    /**
     * One input file's place in the merged document; pageCount comes from reloading the source,
     * and firstPage stays null when the file has no pages.
     */
    private static class Part {
        final FileItem item;
        final int fileNum;
        int pageCount;
        PDPage firstPage;
        // Last page of the file; blank pages are inserted after it.
        PDPage lastPage;
        // First page of the file's group, the cover page if one was added;
        // target of bookmarks and table of contents links.
        PDPage startPage;
        Part(FileItem item, int fileNum) {
            this.item = item;
            this.fileNum = fileNum;
        }
    }

    /**
     * Rebuilds the merged file with the requested additions and returns a new temp file, deleting
     * the old one; the inputs are reopened only to count their pages.
     */
    private File postProcess(File outFile, List<FileItem> items,
            boolean createBookmarks, MergePageSize pageSize) throws IOException {
        var parts = new ArrayList<Part>();
        var names = new ArrayList<String>();
        int pageCount = 0;
        for (int i = 0; i < items.size(); i++) {
            var p = new Part(items.get(i), i);
            try (var in = Loader.loadPDF(p.item.file)) {
                p.pageCount = in.getNumberOfPages();
            }
            pageCount += p.pageCount;
            parts.add(p);
            // names is indexed by fileNum, which is how FileNameStamper looks up each file's text.
            names.add(p.item.getFileName());
        }

        var processedFile = createTempFile(".pdf");
        try (var doc = Loader.loadPDF(outFile);
                FileNameStamper texts = new FileNameStamper(doc, cmdObjEx, names)) {
            // The page mapping below relies on this count, for example inputs of 3 and 5 pages
            // must give exactly 8 merged pages, or pages would be attributed to the wrong file.
            if (doc.getNumberOfPages() != pageCount)
                throw new IllegalStateException("Joined PDF has "
                        + doc.getNumberOfPages() + " pages, " + pageCount + " expected");

            // Unify the page sizes if requested.
            if (pageSize != null)
                pageSize.apply(doc, new StreamLogger());

            // Map every page (initially the original page objects) to its
            // source file.
            Map<COSDictionary, Part> pageParts = new IdentityHashMap<>();
            // Files with zero pages are left out, so they get no cover, blank page, TOC entry or
            // bookmark.
            List<Part> withPages = new ArrayList<>();
            // pageFiles[i] is the input index of merged page i, for example inputs of 2 and 3
            // pages give [0,0,1,1,1].
            int[] pageFiles = new int[pageCount];
            int pageIndex = 0;
            for (Part p: parts) {
                for (int i = 0; i < p.pageCount; i++) {
                    PDPage page = doc.getPage(pageIndex);
                    pageParts.put(page.getCOSObject(), p);
                    pageFiles[pageIndex++] = p.fileNum;
                    // firstPage is set on the first page only, while lastPage is overwritten until
                    // it holds the file's final page.
                    if (i == 0)
                        p.firstPage = page;
                    p.lastPage = page;
                }
                // Defaults to the first page and is replaced by the cover page if one is inserted.
                p.startPage = p.firstPage;
                if (p.pageCount > 0)
                    withPages.add(p);
            }

            // Stamping must run before any page is inserted, because pageFiles is indexed by the
            // original merged page positions.
            if (FileNameStamper.isEnabled(cmdObjEx))
                texts.stamp(pageFiles);

            boolean addCoverPages = cmdObjEx.getBool("addCoverPages", false);
            if (addCoverPages) {
                // Insert a cover page in front of each file's first page.
                for (Part p: withPages) {
                    PDPage cover = createCoverPage(doc, texts, p);
                    doc.getPages().insertBefore(cover, p.firstPage);
                    p.startPage = cover;
                }
            }

            String addBlankPages = cmdObjEx.getString("addBlankPages", "");
            if (addBlankPages.equals("always") || addBlankPages.equals("onOddPageCount")) {
                // Stops before the last file, so nothing is appended after the final one.
                for (int i = 0; i < withPages.size() - 1; i++) {
                    Part p = withPages.get(i);
                    int count = p.pageCount + (addCoverPages ? 1 : 0);
                    // count includes the cover, for example 3 pages plus a cover gives 4, which is
                    // even, so no blank page is added; without a cover, 3 is odd and a blank page
                    // is added.
                    if (addBlankPages.equals("always") || count % 2 == 1) {
                        // The blank page copies the origin and size of the file's last media box
                        // into a new rectangle.
                        PDRectangle mb = p.lastPage.getMediaBox();
                        var blankPage = new PDPage(new PDRectangle(
                                mb.getLowerLeftX(), mb.getLowerLeftY(),
                                mb.getWidth(), mb.getHeight()));
                        doc.getPages().insertAfter(blankPage, p.lastPage);
                    }
                }
            }

            // Runs after covers and blank pages so that the TOC page numbers reflect the final
            // layout.
            if (cmdObjEx.getBool("addTableOfContents", false)
                    && !withPages.isEmpty())
                addTableOfContents(doc, texts, withPages);

            // Bookmark errors are printed and ignored, and the document is still saved.
            if (createBookmarks) {
                try {
                    createBookmarks(doc, withPages, pageParts);
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (FileNameStamper.isEnabled(cmdObjEx) || addCoverPages
                    || cmdObjEx.getBool("addTableOfContents", false))
                // Content was added, adjust the PDF/A claim.
                PdfaClaim.afterStamp(doc);

            // The document is renumbered before saving to a new temp file; the merged input file
            // is then deleted.
            ObjectRenumberer.renumber(doc);
            doc.save(processedFile);
        }
        outFile.delete();
        return processedFile;
    }

    private static PDRectangle visualSize(PDPage page) {
        // Size of the crop box as displayed, taking the rotation into
        // account.
        PDRectangle box = page.getCropBox();
        // Normalises negative rotations, for example ((-90 % 360) + 360) % 360 = 270, which swaps
        // width and height.
        int rotation = ((page.getRotation() % 360) + 360) % 360;
        boolean swap = rotation == 90 || rotation == 270;
        return new PDRectangle(swap ? box.getHeight() : box.getWidth(),
                swap ? box.getWidth() : box.getHeight());
    }

    private static void fitFontSize(PDDocument doc, PdfPageTextStamper stamper,
            String text, double max, double min, double width) throws IOException {
        // The text width grows monotonically with the font size, therefore a
        // single measurement at the maximum size determines the fitting one.
        stamper.setFontSize(max);
        double w = stamper.getTextWidth(doc, text);
        if (w > width)
            stamper.setFontSize(Math.max(min, max * width / w));
    }

    /**
     * Returns the text unchanged if it fits; otherwise a binary search finds the longest
     * code-point prefix that fits with an ellipsis, and in the worst case only the ellipsis
     * remains.
     */
    private static String fitText(PDDocument doc, PdfPageTextStamper stamper,
            String text, double width) throws IOException {
        if (stamper.getTextWidth(doc, text) <= width)
            return text;
        // Works in code points so that surrogate pairs are never split.
        int[] cps = text.codePoints().toArray();
        int lo = 0;
        int hi = cps.length;
        while (lo < hi) {
            // Rounding mid up guarantees progress when lo = mid, so the loop cannot stall.
            int mid = (lo + hi + 1) / 2;
            // Trailing spaces are trimmed before the ellipsis, and the trimmed string is what gets
            // measured.
            String s = new String(cps, 0, mid).trim() + '\u2026';
            if (stamper.getTextWidth(doc, s) <= width)
                lo = mid;
            else
                hi = mid - 1;
        }
        return new String(cps, 0, lo).trim() + '\u2026';
    }

    private static double ptToMm(double pt) {
        // 72 points per inch and 25.4 mm per inch, so 72pt gives 25.4mm; setSpaceY takes
        // millimetres.
        return pt / 72 * 25.4;
    }

    /**
     * Builds a page the size of the file's first page as displayed; if the file's text is empty,
     * the cover stays blank.
     */
    private PDPage createCoverPage(PDDocument doc, FileNameStamper texts,
            Part p) throws IOException {
        // Same size as the file's first page.
        PDRectangle size = visualSize(p.firstPage);
        var page = new PDPage(size);

        String text = texts.getText(p.fileNum);
        if (!text.isEmpty()) {
            PdfPageTextStamper stamper = texts.newStamper();
            stamper.setPos(4);
            stamper.setAngle(0);
            // The usable width leaves COVER_MARGIN millimetres on each side.
            double width = size.getWidth() - 2 * PdfPageTextStamper.mmToPt(COVER_MARGIN);
            fitFontSize(doc, stamper, text, 24, 8, width);
            stamper.setText(fitText(doc, stamper, text, width));
            stamper.processPage(doc, page);
        }
        return page;
    }

    private void addTableOfContents(PDDocument doc, FileNameStamper texts,
            List<Part> parts) throws IOException {
        // Every TOC page takes the displayed size of the first file's first page.
        PDRectangle size = visualSize(parts.get(0).firstPage);
        double pw = size.getWidth();
        double ph = size.getHeight();
        double margin = PdfPageTextStamper.mmToPt(TOC_MARGIN);
        double lineHeight = TOC_ENTRY_SIZE * 2;
        double titleHeight = TOC_TITLE_SIZE * 5 / 2;
        // For an A4 height of 842pt with a margin of about 56.69pt: (842 − 113.39 − 45) / 22 = 31
        // entries on the first page, and (842 − 113.39) / 22 = 33 on each later page.
        int perFirstPage = Math.max(1, (int) ((ph - 2 * margin - titleHeight) / lineHeight));
        int perPage = Math.max(1, (int) ((ph - 2 * margin) / lineHeight));
        // For example, 40 files give 1 + (40 − 31 + 32) / 33 = 2 TOC pages; this uses the same
        // arithmetic as the overflow test in the loop below.
        int tocPageCount = 1 + (parts.size() > perFirstPage
                ? (parts.size() - perFirstPage + perPage - 1) / perPage : 0);

        var tocPages = new ArrayList<PDPage>();
        // Captured once before inserting, so each new TOC page goes in front of the original first
        // page and the TOC pages stay in order.
        PDPage first = doc.getPage(0);
        for (int i = 0; i < tocPageCount; i++) {
            var page = new PDPage(new PDRectangle((float) pw, (float) ph));
            doc.getPages().insertBefore(page, first);
            tocPages.add(page);
        }

        // Names and page numbers swap sides for right-to-left languages.
        String lang = cmdObjEx.getString("lang", "");
        // Only "ar" and "he" count as right-to-left; any other value keeps the left-to-right
        // layout.
        boolean rtl = lang.equals("ar") || lang.equals("he");
        int textPos = rtl ? 8 : 2;
        int numberPos = rtl ? 2 : 8;

        PdfPageTextStamper title = texts.newStamper();
        title.setPos(textPos);
        title.setAngle(0);
        title.setFontSize(TOC_TITLE_SIZE);
        title.setSpaceX(TOC_MARGIN);
        title.setSpaceY(TOC_MARGIN);
        title.setText(cmdObjEx.getString("tocTitle", "Contents"));
        // The title is drawn on the first TOC page only.
        title.processPage(doc, tocPages.get(0));

        PdfPageTextStamper entry = texts.newStamper();
        entry.setAngle(0);
        entry.setFontSize(TOC_ENTRY_SIZE);
        entry.setSpaceX(TOC_MARGIN);

        int pageIndex = 0;
        // y is the distance in points from the top edge and starts below the title block.
        double y = margin + titleHeight;
        for (Part p: parts) {
            // Moves to the next TOC page when the line would cross the bottom margin; the 0.01
            // tolerance absorbs rounding.
            if (y + lineHeight > ph - margin + 0.01) {
                pageIndex++;
                y = margin;
            }
            PDPage page = tocPages.get(pageIndex);
            // The 1-based page index is computed after all insertions, so it counts TOC pages,
            // covers and blank pages.
            String number = String.valueOf(doc.getPages().indexOf(p.startPage) + 1);
            entry.setSpaceY(ptToMm(y));
            entry.setPos(numberPos);
            entry.setText(number);
            entry.processPage(doc, page);

            String name = texts.getText(p.fileNum);
            // The name gets the line width minus the page number and an 8mm gap.
            double width = pw - 2 * margin
                    - entry.getTextWidth(doc, number) - PdfPageTextStamper.mmToPt(8);
            if (!name.isEmpty()) {
                entry.setPos(textPos);
                entry.setText(fitText(doc, entry, name, width));
                entry.processPage(doc, page);
            }

            // Clickable area around the entry's line.
            double top = ph - y + 5.5;
            double bottom = ph - y - 13.2;
            var link = new PDAnnotationLink();
            link.setRectangle(new PDRectangle((float) margin, (float) bottom,
                    (float) (pw - 2 * margin), (float) (top - bottom)));
            var border = new PDBorderStyleDictionary();
            // A zero border width keeps the link area invisible.
            border.setWidth(0);
            link.setBorderStyle(border);
            link.setPrinted(true);
            var dest = new PDPageFitWidthDestination();
            dest.setPage(p.startPage);
            link.setDestination(dest);
            // The list is read, extended and set back so the new annotation is stored on the page.
            List<PDAnnotation> annotations = page.getAnnotations();
            annotations.add(link);
            page.setAnnotations(annotations);

            y += lineHeight;
        }
    }

    private void createBookmarks(PDDocument doc, List<Part> parts, Map<COSDictionary, Part> pageParts) {
        // Assign the existing top-level bookmarks to the file of their
        // destination page; bookmarks without a known page stay with the
        // preceding one's file. Their links are cleared before they are
        // attached to the new outline.
        Map<Part, List<PDOutlineItem>> fileItems = new HashMap<>();
        PDDocumentOutline oldOutline = doc.getDocumentCatalog().getDocumentOutline();
        if (oldOutline != null && !parts.isEmpty()) {
            // Snapshots the children first, because the loop below removes the NEXT links that the
            // children iteration follows.
            List<PDOutlineItem> items = new ArrayList<>();
            for (PDOutlineItem item: oldOutline.children())
                items.add(item);

            // Items that come before any resolvable destination are assigned to the first file.
            Part current = parts.get(0);
            for (PDOutlineItem item: items) {
                try {
                    PDPage page = item.findDestinationPage(doc);
                    // The lookup uses object identity, so pages that are not in the map, such as
                    // inserted covers, resolve to no file.
                    Part p = page != null ? pageParts.get(page.getCOSObject()) : null;
                    if (p != null)
                        current = p;
                }
                catch(IOException ex) {
                    // Leave the item under the previous file.
                }
                fileItems.computeIfAbsent(current, k -> new ArrayList<>()).add(item);
            }
        }

        var outline = new PDDocumentOutline();
        doc.getDocumentCatalog().setDocumentOutline(outline);
        for (Part p: parts) {
            // Files without old bookmarks get an empty list and, if requested, only their own new
            // bookmark.
            var items = fileItems.getOrDefault(p, List.of());
            for (PDOutlineItem item: items) {
                COSDictionary dict = item.getCOSObject();
                // Removing the old sibling and parent links lets addLast relink each item under
                // its new parent without stale references.
                dict.removeItem(COSName.PREV);
                dict.removeItem(COSName.NEXT);
                dict.removeItem(COSName.PARENT);
            }
            // With addBookmark off, the file's old bookmarks stay at the top level.
            if (!p.item.addBookmark) {
                for (PDOutlineItem item: items)
                    outline.addLast(item);
            }
            else {
                PDPageDestination dest = new PDPageFitWidthDestination();
                dest.setPage(p.startPage);

                var bookmark = new PDOutlineItem();
                bookmark.setDestination(dest);
                bookmark.setTitle(p.item.getOutlineName());
                for (PDOutlineItem item: items)
                    bookmark.addLast(item);
                if (!items.isEmpty())
                    // Show the file's own bookmarks collapsed.
                    bookmark.closeNode();
                outline.addLast(bookmark);
            }
        }
    }

    /**
     * Replaces the outline with an empty one and saves the result to a new temp file, leaving the
     * input file in place.
     */
    private File clearBookmarks(File outFile) throws IOException {
        try (PDDocument doc = Loader.loadPDF(outFile)) {
            var outline = new PDDocumentOutline();
            doc.getDocumentCatalog().setDocumentOutline(outline);

            var newOutFile = createTempFile(".pdf");
            ObjectRenumberer.renumber(doc);
            doc.save(newOutFile);
            return newOutFile;
        }
    }

    private PDDocumentInformation getDocInfo() {
        // Fixed creator and producer strings, with the creation date set to the time of the call.
        var info = new PDDocumentInformation();
        info.setCreator("PDF24");
        info.setProducer("PDF24");
        info.setCreationDate(Calendar.getInstance());
        return info;
    }

    private static class FileItem {
        File file;
        String name;
        String outlineName;
        boolean addBookmark;
        public FileItem(File file) {
            this.file = file;
        }
        public FileItem(String file) {
            this(new File(file));
        }
        public String getFileName() {
            // An explicit name takes precedence over the file's own name, and the extension is
            // removed in both cases, for example "a_b.pdf" becomes "a_b".
            return FilenameUtils.removeExtension(name == null ? file.getName() : name);
        }
        public String getOutlineName() {
            if (outlineName != null)
                return outlineName;
            // Without an outlineName, underscores become spaces, for example "a_b.pdf" gives "a
            // b".
            return getFileName().replace('_', ' ');
        }
    }

    /**
     * Keeps the FileItem order, so each index still identifies the same input.
     */
    static ArrayList<File> getFiles(ArrayList<FileItem> fileItems) {
        ArrayList<File> out = new ArrayList<>();
        for (FileItem fi: fileItems)
            out.add(fi.file);
        return out;
    }
}
