/*
 * Stamps either an image or a line of text as a watermark onto a page range and saves the result.
 * A non-empty imageFile selects the image branch; otherwise the text is drawn with a font fallback
 * chain. Position, layer, angle and spacing are set after the branch and apply to both kinds. The
 * page range is clamped to the document and swapped if given backwards.
 */
package org.brarilio.commandhandlers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.brarilio.CommandHandler;
import org.brarilio.misc.PdfFontLoader;
import org.brarilio.tools.commons.PdfPageTextStamper;
import org.brarilio.tools.commons.misc.PdfaClaim;
import org.brarilio.tools.commons.text.FontFallback;

public class AddWatermarkToPdfHandler extends CommandHandler {

    @Override
    public void doRun() throws IOException {
        File inputFile = new File(cmdObjEx.getString("inputFile"));
        File outputFile = new File(cmdObjEx.getString("outputFile"));

        String text = cmdObjEx.getString("text", "PDF24 WATERMARK");
        String position = cmdObjEx.getString("position", "middle-center");
        String zPosition = cmdObjEx.getString("zPosition", "foreground");
        String color = cmdObjEx.getString("color", "#000000");
        double angle = cmdObjEx.getDouble("angle", Double.NaN);
        double alpha = cmdObjEx.getDouble("alpha", 1.0);
        double spaceX = cmdObjEx.getDouble("spaceX", 5.0);
        double spaceY = cmdObjEx.getDouble("spaceY", 5.0);
        double fontSize = cmdObjEx.getDouble("fontSize", 40.0);
        String textMode = cmdObjEx.getString("textMode", "paths");
        String imageFile = cmdObjEx.getString("imageFile", "");
        double imageSize = cmdObjEx.getDouble("imageSize", 40.0);
        // The first page is raised to at least 1 here; a lastPage of 0 means up to the final page.
        int firstPage = Math.max(1, cmdObjEx.getInt("firstPage", 1));
        int lastPage = cmdObjEx.getInt("lastPage", 0);

        try (PDDocument doc = Loader.loadPDF(inputFile); FontFallback fonts = new FontFallback()) {
            PdfPageTextStamper stamper = new PdfPageTextStamper();

            // In the image branch, text, color, font and textMode are ignored, and imageSize is
            // passed as a width percentage.
            if (!imageFile.isEmpty()) {
                stamper.setImage(Files.readAllBytes(new File(imageFile).toPath()));
                stamper.setImageWidthPercent(imageSize);
                stamper.setAlpha(alpha);
            } else {
                PdfFontLoader fontLoader = new PdfFontLoader(doc, cmdObjEx);
                // The font loader is given the watermark text before loadStampFont is called.
                fontLoader.setText(text);

                stamper.setText(text);
                stamper.setAlpha(alpha);
                stamper.setColor(color);

                fonts.setPrimary(fontLoader.loadStampFont(fonts));
                fonts.addSystemFonts();
                stamper.setFontFallback(fonts);
                stamper.setTextMode(textMode);
                stamper.setFontSize(fontSize);
            }

            stamper.setPos(position);
            stamper.setZPos(zPosition);
            stamper.setAngle(angle);
            stamper.setSpaceX(spaceX);
            stamper.setSpaceY(spaceY);

            int pageCnt = doc.getNumberOfPages();
            // Out-of-range bounds are replaced rather than clamped. Example: with 10 pages,
            // firstPage 12 becomes 1 and lastPage 0 becomes 10.
            int first = firstPage >= 1 && firstPage <= pageCnt ? firstPage : 1;
            int last = lastPage > 0 && lastPage <= pageCnt ? lastPage : pageCnt;

            // A reversed range such as 8..3 is swapped to 3..8 instead of stamping nothing.
            if (last < first) {
                int t = first;
                first = last;
                last = t;
            }

            for (int pageNum = first; pageNum <= last; pageNum++) {
                // getPage takes a 0-based index, hence the subtraction.
                stamper.processPage(doc, doc.getPage(pageNum - 1));
            }

            doc.setAllSecurityToBeRemoved(true);
            PdfaClaim.afterStamp(doc);
            doc.save(outputFile);
        }
    }

}
