/*
 * Runs Ghostscript's pdfwrite device as an external gs process, configured by switches, PostScript
 * distiller parameters and pdfmarks built from the setters. Before Ghostscript, distill uses
 * PDFBox to collect embedded files, apply the PDF/A attachment rules and clear document info,
 * saving a temporary input when anything changed. Afterwards it reopens the output with PDFBox
 * only when attachments must be restored, transparency groups made CMYK, or PDF/X entries removed.
 * getPdfaPartUsed and getPdfaAttachmentsRemoved report what distill did.
 */
package org.brarilio.tools.commons.pdfdistiller;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;

/** Rewrites a PDF with Ghostscript's pdfwrite as plain PDF, PDF/A or PDF/X. */
public class PdfDistiller {

	public enum Standard { PLAIN, PDFA, PDFX }

	private Standard standard = Standard.PLAIN;
	/**
	 * pdfaPart is the requested PDF/A part. partUsed is the part passed to Ghostscript, set to 0
	 * when it fell back to plain PDF.
	 */
	private int pdfaPart = 2, partUsed, attachmentsRemoved;
	/**
	 * An empty ICC path makes marks use one of Ghostscript's own profiles.
	 */
	private String pdfaIcc = "", pdfxIcc = "", pdfxVersion = "PDF/X-3:2003";
	private String pdfxTitle = "", pdfxFallbackTitle = "", colorConversion = "none";
	/**
	 * A negative value leaves Ghostscript's JPEG settings untouched in params.
	 */
	private float jpegQuality = -1;
	private boolean cmykGroupSpace = true, embedFonts = true, docInfo, clearDocInfo, attachmentsAuto, removeAttachments;
	// document information, output intents, pdfwrite switches
	private final Map<String, String> info = new LinkedHashMap<>(), pdfaIntent = new LinkedHashMap<>();
	/**
	 * switches is keyed by switch name, so setting one again replaces its value while it keeps its
	 * first position on the command line.
	 */
	private final Map<String, String> pdfxIntent = new LinkedHashMap<>(), switches = new LinkedHashMap<>();

	{
		// Pages keep their orientation unless setAutoRotate(true) is called later.
		setAutoRotate(false);
	}

	private void d(String name, Object value) {
		// For example, d("FastWebView", true) stores "-dFastWebView=true" under FastWebView.
		switches.put(name, "-d" + name + "=" + value);
	}

	public void setStandard(Standard s) { standard = s; }
	public void setPdfaPart(int v) { pdfaPart = v; }
	/** Ghostscript makes conformance level B only, whatever is asked. */
	public void setPdfaConformance(String v) { }
	/** Drops what would break PDF/A, else such a file becomes plain PDF. */
	public void setForcePdfaConformance(boolean v) { d("PDFACompatibilityPolicy", v ? 1 : 0); }
	public void setPdfaIccProfile(String v) { pdfaIcc = v; }
	public void setPdfaOutputCondition(String v) { pdfaIntent.put("OutputConditionIdentifier", v); }
	public void setPdfaRegistryName(String v) { pdfaIntent.put("RegistryName", v); }
	public void setPdfxVersion(String v) { pdfxVersion = v; }
	public void setPdfxOutputCondition(String v) { pdfxIntent.put("OutputConditionIdentifier", v); }
	public void setPdfxRegistryName(String v) { pdfxIntent.put("RegistryName", v); }
	public void setPdfxIccProfile(String v) { pdfxIcc = v; }
	public void setPdfxConditionText(String v) { pdfxIntent.put("OutputCondition", v); }
	public void setPdfxInfo(String v) { pdfxIntent.put("Info", v); }
	public void setPdfxTitle(String title, String fallback) { pdfxTitle = title; pdfxFallbackTitle = fallback; }
	/** "none", "rgb", "cmyk" or "gray" (PDF/A then RGB, PDF/X CMYK) */
	public void setColorConversion(String v) { colorConversion = v; }
	/** CMYK colours blend in CMYK transparency groups too */
	public void setCmykGroupSpace(boolean v) { cmykGroupSpace = v; }
	public void setWebOptimize(boolean v) { d("FastWebView", v); }
	/**
	 * An empty version leaves any earlier CompatibilityLevel switch in place.
	 */
	public void setPdfVersion(String v) { if (!v.isEmpty()) d("CompatibilityLevel", v); }
	/** 0..1, -1 for Ghostscript's default */
	public void setJpegQuality(float v) { jpegQuality = v; }
	/** "auto" or a filter name such as DCTEncode */
	public void setColorImageFilter(String v) { filter("Color", v); }
	public void setGrayImageFilter(String v) { filter("Gray", v); }
	public void setMonoImageFilter(String v) { filter("Mono", v); }
	public void setUseResolution(boolean v) {
		d("DownsampleColorImages", v);
		d("DownsampleGrayImages", v);
		d("DownsampleMonoImages", v);
	}
	public void setColorDpi(int v) { d("ColorImageResolution", v); }
	public void setGrayDpi(int v) { d("GrayImageResolution", v); }
	public void setMonoDpi(int v) { d("MonoImageResolution", v); }
	/**
	 * The value is also kept for params, which adds the NeverEmbed setting only while embedding is
	 * on.
	 */
	public void setEmbedFonts(boolean v) { d("EmbedAllFonts", embedFonts = v); }
	public void setSubsetFonts(boolean v) { d("SubsetFonts", v); }
	public void setPreserveAnnotations(boolean v) { d("PreserveAnnots", v); }
	public void setAutoRotate(boolean v) { d("AutoRotatePages", v ? "/PageByPage" : "/None"); }
	/** Writes the title, subject, author, keywords and creator given */
	public void setDocumentInfo(boolean v) { docInfo = v; }
	public void setClearDocInfo(boolean v) { clearDocInfo = v; }
	public void setTitle(String v) { info.put("Title", v); }
	public void setSubject(String v) { info.put("Subject", v); }
	public void setAuthor(String v) { info.put("Author", v); }
	public void setKeywords(String v) { info.put("Keywords", v); }
	public void setCreator(String v) { info.put("Creator", v); }
	public void setPdfaAttachmentsAuto(boolean v) { attachmentsAuto = v; }
	public void setPdfaRemoveForbiddenAttachments(boolean v) { removeAttachments = v; }
	public int getPdfaPartUsed() { return partUsed; }
	public int getPdfaAttachmentsRemoved() { return attachmentsRemoved; }

	public void distill(File input, File output) throws IOException {
		// Both temp files are created up front and deleted in finally, whichever path distill
		// takes.
		File gsInput = File.createTempFile("distill", ".pdf"), gsOutput = File.createTempFile("distill", ".pdf");
		try (PDDocument src = Loader.loadPDF(input)) {
			// the embedded files (of a flat name tree) are put back by PDFBox after Ghostscript
			PDDocumentNameDictionary names = src.getDocumentCatalog().getNames();
			Map<String, PDComplexFileSpecification> files = new LinkedHashMap<>();
			// Only a name tree whose root holds the names itself counts. Those files are then kept
			// by name so they can be put back later.
			boolean flat = names != null && names.getEmbeddedFiles() != null && names.getEmbeddedFiles().getNames() != null;
			if (flat) {
				files.putAll(names.getEmbeddedFiles().getNames());
			}
			boolean pdfa = standard == Standard.PDFA, pdfx = standard == Standard.PDFX;
			// partUsed starts at the requested part and can be raised to 3 below or set to 0 after
			// Ghostscript runs.
			partUsed = pdfaPart;
			// PDF/A-1 forbids embedded files, PDF/A-2 allows PDF/A files only
			if (pdfa && pdfaPart < 3) {
				List<String> forbidden = new ArrayList<>();
				for (String name : files.keySet()) {
					byte[] b = files.get(name).getEmbeddedFile().toByteArray();
					// A PDF/A-2 attachment counts as allowed only if its bytes contain the XMP
					// marker pdfaid:part. ISO-8859-1 maps each byte to one char, so the search
					// works on binary data.
					if (pdfaPart == 1 || !new String(b, StandardCharsets.ISO_8859_1).contains("pdfaid:part")) {
						forbidden.add(name);
					}
				}
				// With attachmentsAuto, a forbidden file raises the part to 3 and all files are
				// kept. Otherwise removeAttachments drops the forbidden files and counts them.
				// With neither option, all files stay.
				if (attachmentsAuto && !forbidden.isEmpty()) {
					partUsed = 3;
				} else if (removeAttachments) {
					forbidden.forEach(files::remove);
					attachmentsRemoved = forbidden.size();
				}
			}
			String title = src.getDocumentInformation().getTitle();
			File in = input;
			if (clearDocInfo) {
				src.setDocumentInformation(new PDDocumentInformation());
				src.getDocumentCatalog().setMetadata(null);
				// The title is cleared as well, so a PDF/X title can then come only from the
				// setters or the fallback.
				title = null;
			}
			// Ghostscript keeps embedded files: for PDF/A it gets none, the allowed ones come back after it
			if (pdfa && flat) {
				names.setEmbeddedFiles(null);
			}
			if (clearDocInfo || pdfa && flat) {
				// Ghostscript reads the PDFBox-saved copy only when the source was changed;
				// otherwise it reads input directly.
				src.save(in = gsInput);
			}
			String icc = pdfa ? pdfaIcc : pdfx ? pdfxIcc : "";
			// An unknown value or "none" falls back to RGB for PDF/A, CMYK for PDF/X and no
			// strategy for plain PDF; e.g. "none" with PDFX gives CMYK.
			String strategy = Map.of("rgb", "RGB", "cmyk", "CMYK", "gray", "Gray").getOrDefault(colorConversion.toLowerCase(),
					pdfa ? "RGB" : pdfx ? "CMYK" : null);
			// Groups are recoloured only under a CMYK strategy. When attachments must be restored
			// or groups recoloured, Ghostscript writes to gsOutput for a PDFBox pass; otherwise it
			// writes straight to output.
			boolean groups = cmykGroupSpace && "CMYK".equals(strategy);
			// saving with PDFBox undoes web optimisation
			File out = files.isEmpty() && !groups ? output : gsOutput;
			// % is doubled in the output path because Ghostscript reads %d in OutputFile as a
			// page-number pattern.
			List<String> cmd = new ArrayList<>(List.of("gs", "-dSAFER", "-dBATCH", "-dNOPAUSE", "-q", "-sDEVICE=pdfwrite",
					"-sOutputFile=" + out.getAbsolutePath().replace("%", "%%"), "-dPDFX=" + pdfx, "-dPDFA=" + (pdfa ? partUsed : 0)));
			cmd.addAll(switches.values());
			if (strategy != null) {
				cmd.add("-sColorConversionStrategy=" + strategy);
			}
			if (!icc.isEmpty()) {
				// -dSAFER blocks file reads, so the profile path is permitted explicitly for the
				// pdfmarks to open it.
				cmd.add("--permit-file-read=" + new File(icc).getAbsolutePath());
			}
			// PostScript for what has no switch; pdfmarks after the input win over its own
			cmd.addAll(List.of("-c", params(), "-f", in.getAbsolutePath(), "-c", marks(icc, strategy, title)));
			// on what the standard forbids, Ghostscript writes plain PDF: then no part is used, and
			// the PDF/X entries of the pdfmarks must not claim PDF/X
			boolean reverted = run(cmd).contains("reverting to normal PDF output");
			if (reverted) {
				partUsed = 0;
			}
			// The direct output is final unless it is a reverted PDF/X file that still needs its
			// PDF/X entries stripped.
			if (out == output && !(reverted && pdfx)) {
				return;
			}
			// The bytes are read into memory first so that, when out is output itself, saving can
			// overwrite the file that was loaded.
			try (PDDocument doc = Loader.loadPDF(Files.readAllBytes(out.toPath()))) {
				PDDocumentCatalog cat = doc.getDocumentCatalog();
				if (reverted && pdfx) {
					doc.getDocumentInformation().getCOSObject().removeItem(COSName.getPDFName("GTS_PDFXVersion"));
					cat.getCOSObject().removeItem(COSName.OUTPUT_INTENTS);
				}
				if (!files.isEmpty()) {
					PDEmbeddedFilesNameTreeNode tree = new PDEmbeddedFilesNameTreeNode();
					tree.setNames(files);
					// The restored files form a new flat tree in the catalog's name dictionary.
					new PDDocumentNameDictionary(cat).setEmbeddedFiles(tree);
					// PDF/A-3 lists them as associated files
					COSArray af = new COSArray();
					for (PDComplexFileSpecification fs : files.values()) {
						COSDictionary d = fs.getCOSObject();
						// An existing AFRelationship is kept, and a missing one is set to
						// Unspecified.
						d.setName(COSName.AF_RELATIONSHIP, d.getNameAsString(COSName.AF_RELATIONSHIP, "Unspecified"));
						af.add(d);
					}
					// Only PDF/A output gets the catalog's AF array.
					cat.getCOSObject().setItem(COSName.AF, pdfa ? af : null);
				}
				for (PDPage page : doc.getPages()) {
					COSDictionary group = page.getCOSObject().getCOSDictionary(COSName.GROUP);
					// Only page groups that already name a colour space are changed, and they are
					// set to DeviceCMYK.
					if (groups && group != null && group.containsKey(COSName.CS)) {
						group.setItem(COSName.CS, COSName.DEVICECMYK);
					}
				}
				doc.save(output);
			}
		} finally {
			gsInput.delete();
			gsOutput.delete();
		}
	}

	/**
	 * Builds the PostScript that runs before the input: setdistillerparams for font embedding and
	 * JPEG quality, reapplied by a BeginPage procedure whose pop discards the page count it
	 * receives. Returns an empty string when there is nothing to set, so no BeginPage procedure is
	 * installed.
	 */
	private String params() {
		// else pdfwrite leaves the base 14 fonts out
		String ps = embedFonts ? "<< /NeverEmbed [] >> setdistillerparams " : "";
		if (jpegQuality >= 0) {
			// QFactor on the IJG quality scale: 0.75 gives 0.5
			float q = Math.max(1, Math.min(100, jpegQuality * 100));
			String d = "<< /QFactor " + Math.max(0.05f, q >= 50 ? 2 - q / 50 : 50 / q) + " /HSamples [2 1 1 2] /VSamples [2 1 1 2] >> ";
			// The same dictionary is applied to ColorImageDict, ColorACSImageDict, GrayImageDict
			// and GrayACSImageDict.
			ps += "<< /ColorImageDict " + d + "/ColorACSImageDict " + d + "/GrayImageDict " + d + "/GrayACSImageDict " + d + ">> setdistillerparams";
		}
		// Ghostscript's PDF interpreter drops them after the first page: set again at each page start
		return ps.isEmpty() ? ps : ps + " << /BeginPage { pop " + ps + " } >> setpagedevice";
	}

	private String marks(String icc, String strategy, String title) {
		StringBuilder ps = new StringBuilder();
		boolean pdfa = standard == Standard.PDFA, pdfx = standard == Standard.PDFX;
		boolean rgb = "RGB".equals(strategy), gray = "Gray".equals(strategy);
		if (pdfa || pdfx) {
			// Without a given path, the profile is read from Ghostscript's ICCProfilesDir:
			// srgb.icc for RGB, sgray.icc for gray, default_cmyk.icc otherwise. A given path is
			// written as a hex string, so its characters need no PostScript escaping.
			String profile = icc.isEmpty() ? "currentuserparams /ICCProfilesDir get ("
					+ (rgb ? "srgb" : gray ? "sgray" : "default_cmyk") + ".icc) concatstrings"
					: hex(new File(icc).getAbsolutePath().getBytes());
			// {icc} becomes a stream object whose N is the profile's component count (3, 1 or 4)
			// and whose data is read from the file. {oi} is the OutputIntent dictionary that
			// points at it.
			ps.append("[/_objdef {icc} /type /stream /OBJ pdfmark [{icc} << /N ").append(rgb ? 3 : gray ? 1 : 4)
					.append(" >> /PUT pdfmark [{icc} ").append(profile).append(" (r) file /PUT pdfmark [/_objdef {oi} /type /dict /OBJ pdfmark ")
					.append("[{oi} << /Type /OutputIntent /DestOutputProfile {icc} /S ").append(pdfa ? "/GTS_PDFA1" : "/GTS_PDFX");
			Map<String, String> oi = new LinkedHashMap<>(pdfa ? pdfaIntent : pdfxIntent);
			// merge inserts the default when the key is absent and, through or, also when the set
			// value is empty. With no profile path and RGB the default is sRGB, otherwise Custom.
			// PDF/A's empty registry default is then skipped by entry.
			oi.merge("OutputConditionIdentifier", icc.isEmpty() && rgb ? "sRGB" : "Custom", PdfDistiller::or);
			oi.merge("RegistryName", pdfa ? "" : "http://www.color.org", PdfDistiller::or);
			oi.forEach((k, v) -> entry(ps, k, v));
			ps.append(" >> /PUT pdfmark [{Catalog} << /OutputIntents [{oi}] >> /PUT pdfmark ");
		}
		Map<String, String> entries = new LinkedHashMap<>(docInfo ? info : Map.of());
		if (pdfx) {
			String t = entries.getOrDefault("Title", title);
			// A set PDF/X title always wins. Otherwise the fallback is used only when no non-empty
			// Title was given and the source has no title.
			if (!pdfxTitle.isEmpty() || t == null || t.isEmpty()) {
				entries.put("Title", or(pdfxTitle, pdfxFallbackTitle));
			}
			entries.put("GTS_PDFXVersion", pdfxVersion);
		}
		if (!entries.isEmpty()) {
			ps.append("[");
			entries.forEach((k, v) -> entry(ps, k, v));
			// /Trapped /False is added only for PDF/X.
			ps.append(pdfx ? " /Trapped /False" : "").append(" /DOCINFO pdfmark");
		}
		return ps.toString();
	}

	private void filter(String kind, String filter) {
		boolean auto = filter.equalsIgnoreCase("auto");
		// For example, filter("Color", "DCTEncode") gives -dAutoFilterColorImages=false and
		// -dColorImageFilter=/DCTEncode, while "auto" sets only the AutoFilter switch.
		d("AutoFilter" + kind + "Images", auto);
		if (!auto) {
			d(kind + "ImageFilter", "/" + filter);
		}
	}

	private static String or(String s, String def) {
		return s.isEmpty() ? def : s;
	}

	/** text in UTF-16BE with byte order mark */
	private static void entry(StringBuilder ps, String key, String text) {
		// An empty text writes nothing, so that key is left out. "A" becomes /Key <feff0041>.
		ps.append(text.isEmpty() ? "" : " /" + key + " " + hex(("\uFEFF" + text).getBytes(StandardCharsets.UTF_16BE)));
	}

	private static String hex(byte[] bytes) {
		// Lowercase hex between angle brackets is a PostScript hex string.
		return "<" + HexFormat.of().formatHex(bytes) + ">";
	}

	/** Ghostscript's output goes to stderr and into the message of a failure. */
	private static String run(List<String> cmd) throws IOException {
		// The merged output is read to the end before waitFor, so a full pipe cannot stall
		// Ghostscript.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String log = new String(p.getInputStream().readAllBytes());
		System.err.print(log);
		try {
			if (p.waitFor() != 0) {
				// The whole log goes into the message, which PdfCompressor searches for limitcheck
				// and VMerror.
				throw new IOException("Ghostscript failed with exit code " + p.exitValue() + ":\n" + log);
			}
			return log;
		} catch (InterruptedException e) {
			throw new InterruptedIOException();
		}
	}
}
