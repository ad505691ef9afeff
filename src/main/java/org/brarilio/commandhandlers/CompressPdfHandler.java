/*
 * Compresses a PDF with PdfCompressor, configured from the options. The defaults are 144 dpi
 * target resolution, JPEG quality 0.75, no grayscale, and maximum Flate compression plus font
 * subsetting switched on. If the compressor throws PdfTooComplexException, the output is a byte
 * copy of the input instead.
 */
package org.brarilio.commandhandlers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.brarilio.CommandHandler;
import org.brarilio.tools.commons.pdfcompressor.PdfCompressor;
import org.brarilio.tools.commons.pdfcompressor.PdfTooComplexException;

public class CompressPdfHandler extends CommandHandler {

    @Override
    public void doRun() throws Exception {
        File inputFile = new File(cmdObj.get("inputFile").getAsString());
        File outputFile = new File(cmdObj.get("outputFile").getAsString());

        PdfCompressor compressor = new PdfCompressor();
        compressor.setTargetDpi(cmdObjEx.getInt("targetDpi", 144));
        compressor.setJpegQuality(cmdObjEx.getFloat("jpegQuality", 0.75f));
        // One grayscale flag drives both the image-only and the whole-document grayscale settings.
        boolean grayscale = cmdObjEx.getBool("grayscale", false);
        compressor.setConvertImagesToGrayscale(grayscale);
        compressor.setConvertToGrayscale(grayscale);
        compressor.setMaximumFlateCompression(cmdObjEx.getBool("maxFlate", true));
        compressor.setSubsetEmbeddedFonts(cmdObjEx.getBool("subsetFonts", true));

        try {
            // Exceptions other than PdfTooComplexException propagate out of doRun. The fallback
            // copy overwrites whatever already exists at the output path.
            compressor.compress(inputFile, outputFile);
        } catch (PdfTooComplexException e) {
            // Too complex to compress: output an unchanged copy of the input.
            Files.copy(inputFile.toPath(), outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

}
