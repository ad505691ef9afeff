/*
 * Builds an electronic invoice output file from a command object and copies it to the path in
 * outputFile. doRun asks generateOutputFile for the result, which takes one of three paths: embed
 * an invoice XML file unchanged into a PDF/A, embed an imported invoice into a PDF/A, or generate
 * the output straight from the invoice. The invoice and the PDF/A base file are loaded lazily and
 * cached in the two fields, so getInvoice and getPdfaFile may be called more than once.
 * getPdfaFile can fall back to a PDF carried by the invoice only after getInvoice has run.
 */
package org.brarilio.commandhandlers;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.brarilio.CommandHandler;
import org.brarilio.tools.commons.FileHelper;
import org.brarilio.tools.commons.einvoice.BinaryObject;
import org.brarilio.tools.commons.einvoice.Invoice;
import org.brarilio.tools.commons.einvoice.InvoiceImporter;
import org.brarilio.tools.commons.einvoice.InvoiceOutputGenerator;
import org.brarilio.tools.commons.einvoice.JsonInvoiceImporter;
import org.brarilio.tools.commons.einvoice.OutputOptions;
import org.brarilio.tools.commons.einvoice.Profile;
import org.brarilio.tools.commons.einvoice.SellerTaxNumberCheck;
import org.brarilio.tools.commons.einvoice.UblInvoiceImporter;
import org.brarilio.tools.commons.einvoice.XmlInvoiceImporter;
import org.brarilio.tools.commons.misc.CommandRunner;

public class CreateInvoiceHandler extends CommandHandler {

    /**
     * PDF/A base for hybrid output, filled by the first successful lookup in getPdfaFile; later
     * calls return it without converting again.
     */
    private File pdfaFile;
    /**
     * Cached imported invoice; it stays null when an XML file is embedded without being parsed.
     */
    private Invoice invoice;
    
    @Override
    public void doRun() throws Exception {
        // A null, absent or zero-length result counts as failure, and nothing is written to the
        // target path.
        File generatedFile = generateOutputFile();
        if (generatedFile == null || !generatedFile.exists() || generatedFile.length() == 0) {
            throw new IOException("Output file generation error");
        }

        // The generated file is a temporary file, so it is copied to the requested path rather
        // than returned.
        String outputFile = cmdObj.get("outputFile").getAsString();
        FileUtils.copyFile(generatedFile, new File(outputFile));

        // Runs only when an invoice was imported; the path that embeds an XML file as is leaves
        // the field null and skips the check.
        if (invoice != null && SellerTaxNumberCheck.isMissing(invoice)) {
            System.err.println("Warning: the seller is in Germany, but the invoice has"
                    + " neither its tax number (Steuernummer, BT-32) nor its VAT ID"
                    + " (USt-IdNr., BT-31). Invoices in Germany usually have to state one"
                    + " of them (section 14 (4) UStG). The invoice was created all the same.");
        }
    }
    
    private File generateOutputFile() throws Exception {
        String outputFormat = getOutputFormat();
        Profile profile = Profile.forOutputFormat(outputFormat);
        File invoiceDataFile = getInvoiceDataFile();
        File pdfaFile = getPdfaFile();
        boolean regenerateXml = cmdObjEx.getBool("regenerateXml", false);

        // The shortcut needs an .xml data file and a PDF/A base, and regenerateXml forces the
        // import path even then. The invoice is not loaded yet here, so this getPdfaFile call only
        // sees the pdfaFile and pdfFile keys.
        if (FileHelper.hasSuffix(invoiceDataFile,".xml") && (pdfaFile != null) && !regenerateXml) {
            // we have an invoice xml file - we can directly use it to make an output file
            InvoiceOutputGenerator invoiceOutGen = newInvoiceOutputGenerator();
            // For a hybrid format a UBL file is imported and converted, because the embedded
            // payload must be CII; any other XML, including XML that cannot be read, is embedded
            // byte for byte by the return below.
            if (isHybridFormat(outputFormat) && isUblXml(invoiceDataFile)) {
                // embed the UBL payload converted to CII
                Invoice hybridInvoice = getInvoice();
                invoiceOutGen.requireCiiPayload(hybridInvoice);
                return invoiceOutGen.generateHybridPdfOutput(hybridInvoice, pdfaFile, profile);
            }
            return invoiceOutGen.generateHybridPdfOutput(pdfaFile, invoiceDataFile, profile);
        } else {
            Invoice invoice = getInvoice();
            // Looked up again now that the invoice is loaded, so a PDF or PDF/A carried in its
            // output options can serve as base when the command names none.
            pdfaFile = getPdfaFile();
            if (pdfaFile != null) {
                // we have a PDF file let's generate a hybrid PDF from it and the invoice
                InvoiceOutputGenerator invoiceOutGen = newInvoiceOutputGenerator();
                if (isHybridFormat(outputFormat)) {
                    invoiceOutGen.requireCiiPayload(invoice);
                }
                return invoiceOutGen.generateHybridPdfOutput(invoice, pdfaFile, profile);
            } else {
                // generate xml or pdf directly from input
                InvoiceOutputGenerator invoiceOutGen = newInvoiceOutputGenerator();
                // With no PDF base the format string alone decides the output, for example the
                // default "pdf" from getOutputFormat.
                return invoiceOutGen.generateOutput(invoice, outputFormat);                
            }
        }
    }

    // Checks whether the XML file is a UBL invoice. XML that cannot be read only gives
    // a warning and counts as not UBL.
    private static boolean isUblXml(File xmlFile) {
        try {
            return UblInvoiceImporter.isUblInvoice(XmlInvoiceImporter.readXmlFile(xmlFile));
        } catch (Exception e) {
            System.err.println("Warning: the invoice XML is not well-formed. It is embedded"
                    + " unchanged, but the PDF is not marked as ZUGFeRD/Factur-X: "
                    + e.getMessage());
            return false;
        }
    }

    private static boolean isHybridFormat(String outputFormat) {
        if (outputFormat == null) {
            return false;
        }
        String f = outputFormat.toLowerCase();
        // Case-insensitive substring test: "Factur-X" lowers to "factur-x" and matches, while
        // "pdf" or "xml" do not.
        return f.contains("zugferd") || f.contains("factur");
    }
    
    /**
     * Keys are tried in order: outputFormat, then outputType, then the fixed default "pdf".
     */
    private String getOutputFormat() {
        String outputFormat = cmdObjEx.getString("outputFormat", null);
        
        // alternative key
        if (outputFormat == null) {
            outputFormat = cmdObjEx.getString("outputType", null);
        }
        if (outputFormat == null) {
            outputFormat = "pdf";
        }
        
        return outputFormat;
    }
    
    /**
     * Returns null when the key is absent; the file's existence is not checked here.
     */
    private File getInvoiceDataFile() {
        if (cmdObj.has("invoiceDataFile")) {
            return  new File(cmdObj.get("invoiceDataFile").getAsString());
        }
        return null;
    }
    
    private Invoice getInvoice() throws Exception {
        
        // The import happens once, so later calls do not redo it or the language settings below.
        if (invoice != null) {
            return invoice;
        }
        // Defaults to false and is passed to both importers.
        boolean allowExternalResources = cmdObjEx.getBool("allowExternalResources", false);
        
        if (cmdObj.has("invoiceDataFile")) {
            File invoiceDataFile = new File(cmdObj.get("invoiceDataFile").getAsString());
            invoice = InvoiceImporter.readInvoice(invoiceDataFile, allowExternalResources);
            if (invoice == null) {
                throw new RuntimeException("Could not read invoice data file");
            }
            // Passthrough is set only on an invoice read from a file.
            boolean passthrough = cmdObjEx.getBool("passthrough", false);
            invoice.setPassthroughDataFile(passthrough);
        }
        // If both keys are present, the JSON object is imported second and replaces the invoice
        // read from the file.
        if (cmdObj.has("invoiceData")) {
            JsonObject invoiceData = cmdObj.get("invoiceData").getAsJsonObject();
            JsonInvoiceImporter importer = new JsonInvoiceImporter()
                    .setAllowExternalResources(allowExternalResources);
            importer.importInvoice(invoiceData);
            invoice = importer.getInvoice();            
        }
        // Reached when neither key is present.
        if (invoice == null) {
            throw new RuntimeException("invoiceDataFile or invoiceData must be specified");
        }
        // A blank or missing langCode keeps the invoice's own language, and a langFile path that
        // does not exist is skipped silently rather than failing.
        String langCode = cmdObjEx.getString("langCode", null);
        if (langCode != null && !langCode.isBlank()) {
            invoice.getOutputOptions().setLangCode(langCode);
        }
        String langFile = cmdObjEx.getString("langFile", null);
        if (langFile != null && !langFile.isBlank() && (new File(langFile)).exists()) {
            invoice.getLabels().loadFromFile(new File(langFile));
        }
        return invoice;
    }
        
    /**
     * Sources are tried in order: the pdfaFile key as given, then the pdfFile key converted to
     * PDF/A in a temp file, then a PDF/A or plain PDF stored in the invoice's output options, the
     * plain one also converted. Returns null when none applies.
     */
    private File getPdfaFile() throws Exception {
        if (pdfaFile == null) {
            pdfaFile = cmdObjEx.getFile("pdfaFile", null);
        }
        if (pdfaFile == null) {
            File pdfFile = cmdObjEx.getFile("pdfFile", null);
            if (pdfFile != null) {
                pdfaFile = createTempFile(".pdf");
                InvoiceOutputGenerator invoiceOutGen = newInvoiceOutputGenerator();
                invoiceOutGen.convertPdfToPdfA(pdfFile, pdfaFile);
            }
        }
        // This fallback can only apply after getInvoice has filled the invoice field.
        if (pdfaFile == null && invoice != null) {
            // check if the invoice has its own pdf associated
            
            OutputOptions outputOptions = invoice.getOutputOptions();
            if (outputOptions != null) {
                BinaryObject pdfaBinObj  = outputOptions.getPdfaFile();
                BinaryObject pdfBinObj  = outputOptions.getPdfFile();
                if (pdfaBinObj != null) {
                    pdfaFile = createTempFile(".pdf");
                    pdfaBinObj.saveTo(pdfaFile);
                } else if (pdfBinObj != null) {
                    // The embedded plain PDF is first written to its own temp file, because
                    // convertPdfToPdfA takes files.
                    File pdfFile = createTempFile(".pdf");
                    pdfBinObj.saveTo(pdfFile);
                    pdfaFile = createTempFile(".pdf");
                    InvoiceOutputGenerator invoiceOutGen = newInvoiceOutputGenerator();
                    invoiceOutGen.convertPdfToPdfA(pdfFile, pdfaFile);
                }
            }
        }
        return pdfaFile;        
    }
    
    /**
     * Both the temp files and the output files of this generator come from the handler's
     * createTempFile, so even the final output is a temporary file that doRun then copies.
     */
    public InvoiceOutputGenerator newInvoiceOutputGenerator() {
        return new InvoiceOutputGenerator() {

            @Override
            protected File createTempFile(String suffix) throws IOException {
                return CreateInvoiceHandler.this.createTempFile(suffix);
            }

            @Override
            protected File createOutFile(String suffix) throws IOException {
                return CreateInvoiceHandler.this.createTempFile(suffix);
            }

            @Override
            protected void htmlToPdf(File input, File output) throws Exception {
                // HTML to PDF rendering is delegated to the external program named by the toolbox
                // key, run as: toolbox -htmlToPdf input output.
                String toolbox = cmdObjEx.getString("toolbox", null);
                if (toolbox == null) {
                    throw new IOException("Path to toolbox needs to be specified");
                }
                String[] toPdfArgs = new String[]{
                    toolbox,
                    "-htmlToPdf",
                    input.getPath(),
                    output.getPath()
                };
                CommandRunner runner = new CommandRunner(toPdfArgs);
                runner.run();
            }
        };
    }
}
