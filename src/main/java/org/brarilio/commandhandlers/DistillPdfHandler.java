/*
 * Runs a PDF through PdfDistiller, configured from an optional options object whose keys map onto
 * its setters, then reports PDF/A results on standard output. A missing options object becomes an
 * empty one, so every setting falls back to the default written beside it.
 */
package org.brarilio.commandhandlers;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;

import org.brarilio.CommandHandler;
import org.brarilio.misc.JsonObjectEx;
import org.brarilio.tools.commons.pdfdistiller.PdfDistiller;

public class DistillPdfHandler extends CommandHandler {

    @Override
    public void doRun() throws IOException {
        File inputFile = new File(cmdObj.get("inputFile").getAsString());
        File outputFile = new File(cmdObj.get("outputFile").getAsString());

        JsonObject optionsObj = cmdObj.has("options")
                ? cmdObj.getAsJsonObject("options") : new JsonObject();
        JsonObjectEx options = new JsonObjectEx(optionsObj);

        PdfDistiller distiller = new PdfDistiller();
        // Matching is case-insensitive, and anything other than pdfa or pdfx, including the
        // default "plain", becomes PLAIN.
        distiller.setStandard(parseStandard(options.getString("standard", "plain")));

        // The PDF/A and PDF/X settings are passed whatever the standard; only the attachment
        // handling below depends on it.
        distiller.setPdfaPart(options.getInt("pdfaPart", 2));
        distiller.setPdfaConformance(options.getString("pdfaConformance", "B"));
        distiller.setForcePdfaConformance(options.getBool("forcePdfaConformance", false));
        distiller.setPdfaIccProfile(options.getString("pdfaIccProfile", ""));
        distiller.setPdfaOutputCondition(options.getString("pdfaOutputCondition", ""));
        distiller.setPdfaRegistryName(options.getString("pdfaRegistryName", ""));

        distiller.setPdfxVersion(options.getString("pdfxVersion", "PDF/X-3:2003"));
        distiller.setPdfxOutputCondition(options.getString("pdfxOutputCondition", ""));
        distiller.setPdfxRegistryName(options.getString("pdfxRegistryName", ""));
        distiller.setPdfxIccProfile(options.getString("pdfxIccProfile", ""));
        distiller.setPdfxConditionText(options.getString("pdfxConditionText", ""));
        distiller.setPdfxInfo(options.getString("pdfxInfo", ""));
        distiller.setPdfxTitle(options.getString("pdfxTitle", ""),
                options.getString("pdfxFallbackTitle", ""));

        distiller.setColorConversion(options.getString("colorConversion", "none"));
        distiller.setCmykGroupSpace(options.getBool("cmykGroupSpace", true));

        distiller.setWebOptimize(options.getBool("webOptimize", false));
        distiller.setPdfVersion(options.getString("pdfVersion", ""));

        distiller.setJpegQuality(options.getFloat("jpegQuality", -1f));
        distiller.setColorImageFilter(options.getString("colorImageFilter", "auto"));
        distiller.setGrayImageFilter(options.getString("grayImageFilter", "auto"));
        distiller.setMonoImageFilter(options.getString("monoImageFilter", "auto"));
        distiller.setUseResolution(options.getBool("useResolution", false));
        distiller.setColorDpi(options.getInt("colorDpi", 300));
        distiller.setGrayDpi(options.getInt("grayDpi", 300));
        distiller.setMonoDpi(options.getInt("monoDpi", 600));

        distiller.setEmbedFonts(options.getBool("embedFonts", true));
        distiller.setSubsetFonts(options.getBool("subsetFonts", true));

        distiller.setPreserveAnnotations(options.getBool("preserveAnnotations", true));
        distiller.setAutoRotate(options.getBool("autoRotate", false));

        distiller.setDocumentInfo(options.getBool("setDocInfo", false));
        distiller.setClearDocInfo(options.getBool("clearDocInfo", false));
        // Metadata fields are set only when their key is in the raw object, because the "" default
        // of getString could not tell an absent key from an explicit empty string. An explicit ""
        // is still set.
        if (optionsObj.has("title")) {
            distiller.setTitle(options.getString("title", ""));
        }
        if (optionsObj.has("subject")) {
            distiller.setSubject(options.getString("subject", ""));
        }
        if (optionsObj.has("author")) {
            distiller.setAuthor(options.getString("author", ""));
        }
        if (optionsObj.has("keywords")) {
            distiller.setKeywords(options.getString("keywords", ""));
        }
        if (optionsObj.has("creator")) {
            distiller.setCreator(options.getString("creator", ""));
        }

        // Parsed a second time from the same key, so it always agrees with the standard set above.
        boolean pdfa = parseStandard(options.getString("standard", "plain"))
                == PdfDistiller.Standard.PDFA;
        boolean auto = options.getBool("pdfaAttachmentsAuto", false);
        // With pdfaAttachmentsAuto true, automatic attachment handling is on and removal of
        // forbidden attachments is off; with false it is the other way round. Outside PDF/A
        // neither setter is called.
        if (pdfa) {
            distiller.setPdfaAttachmentsAuto(auto);
            distiller.setPdfaRemoveForbiddenAttachments(!auto);
        }

        distiller.distill(inputFile, outputFile);

        // Results are printed as key: value lines, "PdfaPart: " followed by the part used, and the
        // removed-attachment count only when it is above zero.
        if (pdfa) {
            System.out.println("PdfaPart: " + distiller.getPdfaPartUsed());
            if (distiller.getPdfaAttachmentsRemoved() > 0) {
                System.out.println("AttachmentsRemoved: " + distiller.getPdfaAttachmentsRemoved());
            }
        }
    }

    /**
     * Null and unknown values fall through to PLAIN; for example "PDFA" lowers to "pdfa" and gives
     * PDFA.
     */
    private static PdfDistiller.Standard parseStandard(String s) {
        if (s != null) {
            switch (s.toLowerCase()) {
                case "pdfa":
                    return PdfDistiller.Standard.PDFA;
                case "pdfx":
                    return PdfDistiller.Standard.PDFX;
                default:
                    break;
            }
        }
        return PdfDistiller.Standard.PLAIN;
    }
}
