/*
 * Command-line converter that turns one input file into one output file, choosing the conversion
 * from the pair of lowercased file extensions. main takes the last two arguments as paths and
 * stores every dash-prefixed argument in a Properties object, then builds a Converter and calls
 * convert. convert either unlocks a PDF, when the unlock option is set, or dispatches to one
 * convertXToY method. Each of those reads the shared input, output and props fields and hands the
 * work to a dedicated converter class, printing progress lines to standard output. Failures
 * surface as exceptions, which main maps to exit codes after deleting any output file the run
 * newly created.
 */
package org.brarilio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.text.TextPosition;
import org.apache.pdfbox.tools.PDFText2HTML;
import org.brarilio.tools.commons.MarkdownToHtml;
import org.brarilio.tools.commons.PdfRasterizer;
import org.brarilio.tools.commons.eml2html.EmlDamagedException;
import org.brarilio.tools.commons.eml2html.EmlLabels;
import org.brarilio.tools.commons.eml2html.EmlToHtml;
import org.brarilio.tools.commons.eml2html.MailAttachmentEmbedder;
import org.brarilio.tools.commons.epub2pdf.Epub2Pdf;
import org.brarilio.tools.commons.epub2pdf.EpubDrmException;
import org.brarilio.tools.commons.misc.CommandRunner;
import org.brarilio.tools.commons.misc.StrVar;
import org.brarilio.tools.commons.pdf2docx.Pdf2Docx;
import org.brarilio.tools.commons.pdf2epub.Pdf2Epub;
import org.brarilio.tools.commons.pdf2html.Pdf2Html;
import org.brarilio.tools.commons.pdf2md.Pdf2Md;
import org.brarilio.tools.commons.pdf2pptx.Pdf2Pptx;
import org.brarilio.tools.commons.pdf2svg.Pdf2Svg;
import org.brarilio.tools.commons.pdf2txt.Pdf2Txt;
import org.brarilio.tools.commons.pdf2xlsx.Pdf2Xlsx;
import org.brarilio.tools.commons.ps2pdf.Ps2Pdf;
import org.brarilio.tools.commons.text.LegacyTurkishEncoding;
import org.brarilio.tools.commons.text.TextToPdf;
import org.brarilio.tools.commons.udf2pdf.Udf2Pdf;

/**
 * One instance holds a single conversion request; only main creates it, through the private
 * constructor.
 */
public class Converter
{
    private String input;
    private String output;
    /**
     * Lowercased extensions without the dot, compared by isConvertFromTo; a path without an
     * extension gives an empty string, which matches no branch in convert.
     */
    private String inputExt;
    private String outputExt;
    /**
     * Options parsed from the command line; a bare -flag is stored with the value "true", so
     * boolean checks compare against that exact string.
     */
    private Properties props;

    private Converter(String input, String output, Properties props)
    {
        this.props = props;
        this.input = input;
        this.output = output;
        // Lowercasing makes the dispatch case-insensitive: "Scan.PDF" yields "pdf".
        inputExt = FilenameUtils.getExtension(input).toLowerCase();
        outputExt = FilenameUtils.getExtension(output).toLowerCase();
    }

    /**
     * Wraps a property that is null when the option was not given.
     */
    private StrVar getPropVar(String name) {
        return new StrVar(props.getProperty(name));
    }

    /**
     * Maps the mode option onto the DOCX layout: "flow" and "reflow" select FLOW, "fixed" selects
     * FIXED, and any other value, including the fallback "default", selects AUTO.
     */
    private void convertPdfToDocx() throws Exception
    {
        // The anonymous subclass only overrides onProgress to print each message to standard
        // output; the other converters below use the same pattern.
        Pdf2Docx conv = new Pdf2Docx() {
            protected void onProgress(String msg) {
                System.out.println("Progress: " + msg);
            }};

        String mode = props.getProperty("mode", "default");
        if (mode.equals("flow") || mode.equals("reflow"))
        {
            conv.setLayoutMode(Pdf2Docx.LayoutMode.FLOW);
        }
        else if (mode.equals("fixed"))
        {
            conv.setLayoutMode(Pdf2Docx.LayoutMode.FIXED);
        }
        else {
            conv.setLayoutMode(Pdf2Docx.LayoutMode.AUTO);
        }

        conv.convert(new File(input), new File(output));
    }

    private void convertPdfToXlsx() throws Exception
    {
        Pdf2Xlsx conv = new Pdf2Xlsx() {
            protected void onProgress(String msg) {
                System.out.println("Progress: " + msg);
            }};

        // One sheet per page is enabled only for the exact value "page"; an absent option or any
        // other value gives false.
        conv.setSheetPerPage(props.getProperty("sheets", "").equals("page"));
        conv.convert(new File(input), new File(output));
    }

    private void convertPdfToPptx() throws Exception
    {
        Pdf2Pptx conv = new Pdf2Pptx() {
            protected void onProgress(String msg) {
                System.out.println("Progress: " + msg);
            }};

        conv.convert(new File(input), new File(output));
    }

    private void convertPdfToEpub() throws Exception
    {
        Pdf2Epub conv = new Pdf2Epub() {
            protected void onProgress(String msg) {
                System.out.println("Progress: " + msg);
            }};

        // Same mode mapping as convertPdfToDocx, applied to the EPUB layout.
        String mode = props.getProperty("mode", "default");
        if (mode.equals("flow") || mode.equals("reflow"))
        {
            conv.setLayout(Pdf2Epub.Layout.FLOW);
        }
        else if (mode.equals("fixed"))
        {
            conv.setLayout(Pdf2Epub.Layout.FIXED);
        }
        else {
            conv.setLayout(Pdf2Epub.Layout.AUTO);
        }

        conv.convert(new File(input), new File(output));
    }

    private void convertPdfToMd() throws Exception
    {
        Pdf2Md conv = new Pdf2Md() {
            protected void onProgress(String msg) {
                System.out.println("Progress: " + msg);
            }};

        // Images are extracted unless embedImages is exactly "false"; a bare -embedImages yields
        // "true" and keeps extraction on.
        conv.setExtractImages(!props.getProperty("embedImages", "true").equals("false"));
        conv.convert(new File(input), new File(output));
    }

    private void convertPdfToTxt() throws Exception
    {
        String pageSep = props.getProperty("pageSeparator", "\n");
        // The separator arrives as literal escape text from the command line, so backslash-r,
        // backslash-n and backslash-t become real control characters; for example backslash-n,
        // three dashes, backslash-n turns into newline, "---", newline.
        pageSep = pageSep.replace("\\r", "\r").replace("\\n", "\n").replace("\\t", "\t");
        // The byte order mark is written only when byteOrderMark is exactly "true", which is also
        // the default.
        boolean bom = props.getProperty("byteOrderMark", "true").equals("true");
        try (PDDocument pdDoc = Loader.loadPDF(new File(input)))
        {
            // Unless includeFormFields is "false", form fields are flattened into the page content
            // of the loaded document so their values end up in the extracted text. The document is
            // not saved, so the input file stays as it was. Any failure here is only logged, and
            // extraction goes on without the fields.
            if (!"false".equals(props.getProperty("includeFormFields", "true"))) {
                try {
                    PDAcroForm form = pdDoc.getDocumentCatalog().getAcroForm(null);
                    if (form != null && !form.getFields().isEmpty()) {
                        form.flatten(form.getFields(), form.getNeedAppearances());
                    }
                } catch (Exception e) {
                    System.out.println("Form fields not included: " + e);
                }
            }
            Pdf2Txt conv = new Pdf2Txt();
            conv.setPageSeparator(pageSep);
            // A non-numeric startPage or endPage throws NumberFormatException, which main reports
            // as a general error.
            conv.setPageRange(Integer.parseInt(props.getProperty("startPage", "0")),
                Integer.parseInt(props.getProperty("endPage", "0")));
            // The page count is captured once in an effectively final local so the listener lambda
            // can print "page n of total".
            int numPages = pdDoc.getNumberOfPages();
            conv.setPageListener(
                pageNo -> System.out.println("Processing page: " + pageNo + " of " + numPages));
            String text = conv.extractText(pdDoc);
            try (FileOutputStream out = new FileOutputStream(output))
            {
                if (bom) {
                    // UTF-8 byte order mark EF BB BF, followed by the text encoded as UTF-8.
                    out.write(new byte[]{(byte) 0xef, (byte) 0xbb, (byte) 0xbf});
                }
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private void convertPdfToHtmlTextOnly() throws Exception
    {
        try (PDDocument pdDoc = Loader.loadPDF(new File(input)))
        {
            StringWriter stringWriter = new StringWriter();
            // analyze runs on the whole document before writeText, because writeText is what
            // drives the overridden processTextPosition and so the remap calls.
            LegacyTurkishEncoding.analyze(pdDoc);
            PDFText2HTML pdf2html = new PDFText2HTML() {
                @Override
                protected void processTextPosition(TextPosition text)
                {
                    super.processTextPosition(LegacyTurkishEncoding.remap(text));
                }
            };
            // Each extracted line break becomes an HTML break tag, and the drop threshold tunes
            // how PDFTextStripper detects paragraph starts from the vertical gaps between lines.
            pdf2html.setLineSeparator("<br/>");
            pdf2html.setDropThreshold(3.5f);
            pdf2html.writeText(pdDoc, stringWriter);
            // Leading and trailing whitespace is trimmed, and the text is then written as UTF-8
            // without a byte order mark.
            String text = stringWriter.toString().trim();
            stringWriter.close();
            FileOutputStream out = new FileOutputStream(output);
            try
            {
                out.write(text.getBytes("UTF-8"));
            }
            finally
            {
                out.close();
            }
        }
    }

    private void convertPdfToHtmlLayout() throws Exception
    {
        Pdf2Html conv = new Pdf2Html() {
            protected void onProgress(String msg) {
                System.out.println("Progress: " + msg);
            }};

        conv.convert(new File(input), new File(output));
    }

    private void convertPdfToHtml() throws Exception
    {

        // Only the exact mode "textOnly" uses the text extractor; every other value, including the
        // default, uses the layout converter.
        String mode = props.getProperty("mode", "default");
        if (mode.equals("textOnly"))
        {
            convertPdfToHtmlTextOnly();
        }
        else
        {
            convertPdfToHtmlLayout();
        }
    }

    private void convertPdfToSvg() throws Exception
    {
        File outDir = new File(output);
        // The output path names a directory for the SVG files; a regular file already at that path
        // is deleted first so the directory can take its place.
        if (outDir.exists() && !outDir.isDirectory()) {
            outDir.delete();
        }
        // Case-insensitive strip of a trailing .svg: an output of "out/Report.SVG" gives "Report",
        // while "out/pages" stays "pages".
        String baseName = outDir.getName().replaceFirst("(?i)\\.svg$", ""); // base name without .svg extension
        Pdf2Svg conv = new Pdf2Svg() {
            protected void onProgress(String msg) {
                System.out.println("Progress: " + msg);
            }};
        try (PDDocument pdf = Loader.loadPDF(new File(input))) {
            conv.convertToDirectory(pdf, outDir, baseName);
        }
    }

    private void convertPdfToSecurePdf() throws Exception
    {
        // Rebuilds the PDF from rendered page images; the dpi, imageQuality and colorModel options
        // feed the matching setters.
        PdfRasterizer rasterPdfGen = new PdfRasterizer(new File(input));
        int dpi = getPropVar("dpi").toInt(150);
        rasterPdfGen.setDpi(dpi);
        int imageQuality = getPropVar("imageQuality").toInt(85);
        rasterPdfGen.setImageQuality(imageQuality);
        String colorModel = getPropVar("colorModel").get("rgb");
        rasterPdfGen.setImageColorType(colorModel);

        rasterPdfGen.generate(new File(output));

        // Pages that failed to render do not abort the run; each one is only reported after
        // generate has written the output.
        for (int page : rasterPdfGen.getFailedPages())
        {
            System.out.println("Rendering page failed: " + page + " of " + rasterPdfGen.getNumPages());
        }
    }

    private void convertPdfToPdf() throws Exception
    {
        String mode = props.getProperty("mode", "default");
        if (mode.equals("securePdf"))
        {
            convertPdfToSecurePdf();
        }
        else
        {
            // Any other mode copies the input unchanged to the output path.
            FileUtils.copyFile(new File(input), new File(output));
        }
    }

    private void convertEpubToPdf() throws Exception
    {
        // toolbox is the path of an external executable; it is required and has no default.
        final String toolbox = props.getProperty("toolbox");

        if (toolbox == null || toolbox.isEmpty())
        {
            throw new IOException("Path to toolbox needs to be specified");
        }

        // This override makes htmlToPdf run the external command "toolbox -htmlToPdf" with the
        // HTML and PDF paths.
        Epub2Pdf conv = new Epub2Pdf() {
                @Override
                protected void htmlToPdf(File htmlInput, File pdfOutput) throws Exception
                {
                    CommandRunner runner = new CommandRunner(new String[]{toolbox, "-htmlToPdf", htmlInput.getPath(), pdfOutput.getPath()});
                    runner.run();
                }
                protected void onProgress(String msg) {
                    System.out.println("Progress: " + msg);
                }};

        conv.setBatchRendering(true);
        // Temporary files go to the JVM temp directory, made absolute so the paths handed on do
        // not depend on a working directory.
        conv.setTempDir(new File(System.getProperty("java.io.tmpdir")).getAbsoluteFile());
        conv.convert(new File(input), new File(output));

        // Chapters that failed are reported but not treated as errors; the PDF written by convert
        // is kept.
        for (int chapter : conv.getMissingChapters())
        {
            System.out.println("Rendering chapter failed: " + chapter + " of " + conv.getChapterCount());
        }
    }

    private void convertEmlToPdf() throws Exception
    {
        final String toolbox = props.getProperty("toolbox");

        if (toolbox == null || toolbox.isEmpty())
        {
            throw new IOException("Path to toolbox needs to be specified");
        }

        // Scratch directory holding the attachment folder and the intermediate HTML page; the
        // finally block removes it on both success and failure.
        File dir = Files.createTempDirectory("eml_").toFile();

        try
        {
            EmlToHtml conv = new EmlToHtml();
            conv.setLabels(emlLabels());
            conv.setAttachmentDir(new File(dir, "attachments"));
            File html = conv.convert(new File(input), new File(dir, "page"));

            System.out.println("Progress: printing");
            // Prints the rendered HTML straight to the final output path, with the offline and
            // fit-to-page-width options.
            CommandRunner runner = new CommandRunner(new String[]{toolbox, "-htmlToPdf", html.getPath(), output, "-offline", "true", "-fitToPageWidth", "true"});
            runner.run();

            File out = new File(output);
            // A missing or zero-length result counts as failure even when run returned without an
            // exception; the IOException reaches main, which deletes a newly created output and
            // exits with -1.
            if (!out.isFile() || out.length() == 0) {
                throw new IOException("The e-mail could not be printed to PDF");
            }

            // Embedding attachments is best effort: I/O and runtime errors are only logged, and
            // the printed PDF is kept. It runs before the finally block deletes the scratch
            // directory that contains the attachment folder.
            try {
                int n = MailAttachmentEmbedder.embed(out, conv.getAttachments());
                System.out.println("Attachments embedded: " + n + " of " + conv.getAttachments().size());
            } catch (IOException | RuntimeException e) {
                System.out.println("Attachments not embedded: " + e);
            }
        }
        finally
        {
            FileUtils.deleteQuietly(dir);
        }
    }

    private EmlLabels emlLabels()
    {
        // Each label comes from the option of the matching emlX name; an absent option passes null
        // to its setter.
        EmlLabels labels = new EmlLabels()
                .setFrom(emlProp("emlFrom"))
                .setTo(emlProp("emlTo"))
                .setCc(emlProp("emlCc"))
                .setBcc(emlProp("emlBcc"))
                .setDate(emlProp("emlDate"))
                .setSubject(emlProp("emlSubject"))
                .setAttachments(emlProp("emlAttachments"))
                .setAttachedMessage(emlProp("emlAttachedMessage"));
        String locale = emlProp("emlLocale");
        // The locale is applied only when it looks like a language tag: a 2 to 3 letter language
        // plus optional 2 to 8 character subtags split by - or _. "english" fails the pattern and
        // is ignored, and underscores become hyphens for forLanguageTag.
        if (locale != null && locale.matches("[A-Za-z]{2,3}([-_][A-Za-z0-9]{2,8})*")) // e.g. "en_GB", "de_DE", "en"
        {
            labels.setLocale(Locale.forLanguageTag(locale.replace('_', '-')));
        }
        return labels;
    }

    private String emlProp(String name)
    {
        // Absent options stay null; present ones have their backslash-u escapes decoded, which
        // allows non-ASCII labels to be passed on an ASCII command line.
        String value = props.getProperty(name);
        return (value == null ? null : unescapeUnicode(value));
    }

    /**
     * Replaces each backslash-u sequence followed by exactly four hex digits with that single
     * char, so backslash-u00C4 becomes Ä; shorter or malformed sequences are left as they are.
     * quoteReplacement is needed because a decoded backslash or dollar sign would otherwise be
     * read as replacement syntax by appendReplacement. Characters outside the Basic Multilingual
     * Plane take two escapes, one per surrogate.
     */
    static String unescapeUnicode(String s)
    {
        Matcher m = UNICODE_ESCAPE.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
        }
        m.appendTail(sb);
        return sb.toString();
    }
    /**
     * The regex is a literal backslash, the letter u and a captured group of four hex digits,
     * compiled once for unescapeUnicode.
     */
    private static final Pattern UNICODE_ESCAPE = Pattern.compile("\\\\u([0-9a-fA-F]{4})");

    private void convertUdfToPdf() throws Exception
    {
        new Udf2Pdf().convert(new File(input), new File(output));
    }

    private void convertTextToPdf() throws Exception
    {
        TextToPdf conv = new TextToPdf();
        // The ANSI code page comes from ansiCodePage, falls back to the JVM's windows.acp
        // property, and selects the charset handed to TextToPdf.
        String codePage = props.getProperty("ansiCodePage", System.getProperty("windows.acp"));
        conv.setAnsiCharset(TextToPdf.charsetForCodePage(codePage));
        // The title is the input's base name: "logs/app.log" gives "app".
        conv.setTitle(FilenameUtils.getBaseName(input));
        conv.convert(new File(input), new File(output));
    }

    private void convertPsToPdf() throws Exception
    {
        Ps2Pdf psToPdf = new Ps2Pdf();
        psToPdf.convertToPDF(new File(input), new File(output));
    }

    private void convertMarkdownTohtml() throws Exception
    {
        // The whole Markdown file is read into memory as UTF-8, and the resulting HTML page is
        // written as UTF-8.
        String mdFileContent = FileUtils.readFileToString(new File(input), StandardCharsets.UTF_8);
        String html = MarkdownToHtml.convertToHtmlPage(mdFileContent);
        FileUtils.writeStringToFile(new File(output), html, StandardCharsets.UTF_8);
    }

    /**
     * Decrypts the input with the password from standard input and saves it with all security
     * removed; a wrong password throws InvalidPasswordException, which main turns into exit code
     * 4.
     */
    private void unlockPdf() throws Exception
    {
        String password = readStdinPassword();
        PDDocument pdDoc = Loader.loadPDF(new File(input), password);
        try
        {
            pdDoc.setAllSecurityToBeRemoved(true);
            pdDoc.save(output);
        }
        finally
        {
            pdDoc.close();
        }
    }

    private static String readStdinPassword() throws IOException
    {
        // Reads standard input up to end of stream, so the caller must close it; nothing is
        // trimmed, so a trailing newline becomes part of the password.
        byte[] data = IOUtils.toByteArray(System.in);
        return new String(data, StandardCharsets.UTF_8);
    }

    private boolean isConvertFromTo(String inputExt, String outputExt)
    {
        // The arguments must be lowercase, since they are compared against the lowercased
        // extensions.
        return inputExt.equals(this.inputExt) && outputExt.equals(this.outputExt);
    }

    private void convert() throws Exception
    {
        // Unlocking is checked first and ignores the extensions entirely.
        if (props.getProperty("unlock", "false").equals("true"))
        {
            unlockPdf();
            return;
        }

        // Branches are tried in order and only the first matching extension pair runs; for example
        // "a.PDF" to "b.docx" reaches convertPdfToDocx.
        if (isConvertFromTo("epub", "pdf"))
        {
            convertEpubToPdf();
        }
        else if (isConvertFromTo("pdf", "docx"))
        {
            convertPdfToDocx();
        }
        else if (isConvertFromTo("pdf", "xlsx"))
        {
            convertPdfToXlsx();
        }
        else if (isConvertFromTo("pdf", "pptx"))
        {
            convertPdfToPptx();
        }
        else if (isConvertFromTo("pdf", "epub"))
        {
            convertPdfToEpub();
        }
        else if (isConvertFromTo("pdf", "md"))
        {
            convertPdfToMd();
        }
        else if (isConvertFromTo("pdf", "txt"))
        {
            convertPdfToTxt();
        }
        else if (isConvertFromTo("pdf", "html"))
        {
            convertPdfToHtml();
        }
        else if (isConvertFromTo("pdf", "svg"))
        {
            convertPdfToSvg();
        }
        else if (isConvertFromTo("pdf", "pdf"))
        {
            convertPdfToPdf();
        }
        else if (isConvertFromTo("ps", "pdf"))
        {
            convertPsToPdf();
        }
        else if (isConvertFromTo("eml", "pdf"))
        {
            convertEmlToPdf();
        }
        else if (isConvertFromTo("udf", "pdf"))
        {
            convertUdfToPdf();
        }
        else if (isConvertFromTo("txt", "pdf") || isConvertFromTo("log", "pdf"))
        {
            // Both .txt and .log inputs use the plain-text converter.
            convertTextToPdf();
        }
        else if (isConvertFromTo("md", "html"))
        {
            convertMarkdownTohtml();
        }
        else
        {
            // Only file names, not full paths, go into the message that main prints.
            String inputName = new File(input).getName();
            String outputName = new File(output).getName();
            throw new IllegalArgumentException("Unable to convert '" + inputName + "' to '" + outputName + "'");
        }
    }

    // drop an output file that was created by a failed conversion
    private static void deleteFailedOutput(File outFile, boolean existedBefore)
    {
        // Only a file that did not exist before the run is removed; a pre-existing output stays,
        // and directory outputs such as the SVG folder are skipped because isFile is false for
        // them.
        if (!existedBefore && outFile.isFile())
        {
            outFile.delete();
        }
    }

    public static void main(String[] args)
    {
        System.out.println("PDF24 Converter");
        System.out.println();

        // Both helpers run before the arguments are read: fixCmdLineArgsEnc rewrites the array in
        // place, and the accessibility property must be set before any AWT toolkit starts.
        Helper.setEmptyAccessibilityProvider();
        Helper.fixCmdLineArgsEnc(args);

        if (args.length < 2) {
            System.err.println("Command line error");
            System.exit(-1);
        }

        // Input and output are the last two arguments; every argument that starts with a dash is
        // also read as an option.
        String input = args[args.length-2];
        String output = args[args.length-1];

        if (!new File(input).exists()) {
            System.err.println("Input file not found");
            System.exit(-1);
        }

        Properties props = new Properties();
        // Each dash argument becomes a property: "-mode=fixed" stores mode=fixed, and "-unlock"
        // stores unlock=true. Only the first equals sign splits, so "-a=b=c" gives key a with
        // value "b=c", while "-=x", whose equals sign comes first, is stored whole as key "=x"
        // with value "true".
        for (int i=0; i<args.length; i++)
        {
            if (args[i].startsWith("-"))
            {
                String kv = args[i].substring(1);
                int pos = kv.indexOf("=");
                if (pos <= 0) {
                    props.put(kv,"true");
                } else {
                    String k = kv.substring(0, pos);
                    String v = kv.substring(pos+1);
                    props.put(k,v);
                }
            }
        }

        System.out.println("Converting: '" + input + "' -> '" + output + "'");
        System.out.println();

        Converter converter = new Converter(input, output, props);
        File outFile = new File(output);
        // Recorded before converting, so that a failure deletes only output this run created.
        boolean outputExisted = outFile.exists();
        // The specific exceptions are caught before the general Exception so each gets its own
        // exit code: 4 for a wrong password, 5 for an EPUB with DRM, 6 for a damaged e-mail.
        try
        {
            converter.convert();
        }
        catch (InvalidPasswordException e)
        {
            System.err.println("Error: invalid password");
            deleteFailedOutput(outFile, outputExisted);
            System.exit(4);
        }
        catch (EpubDrmException e)
        {
            System.err.println("Error: " + e.getMessage());
            deleteFailedOutput(outFile, outputExisted);
            System.exit(5);
        }
        catch (EmlDamagedException e)
        {
            System.err.println("Error: " + e.getMessage());
            deleteFailedOutput(outFile, outputExisted);
            System.exit(6);
        }
        catch (Exception e)
        {
            System.err.println("Error: " + e.getMessage());
            deleteFailedOutput(outFile, outputExisted);
            System.exit(-1);
        }
        catch (OutOfMemoryError e)
        {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch; the
            // message adds the maximum heap in MB, e.g. 2147483648 bytes / 1048576 = 2048 MB.
            System.err.println("Error: out of memory (" + e.getMessage() + ", max heap "
                    + (Runtime.getRuntime().maxMemory() / (1024 * 1024)) + " MB)");
            deleteFailedOutput(outFile, outputExisted);
            System.exit(-1);
        }

        System.out.println();
        System.out.println("Done");
    }
}
