package org.brarilio.tools.commons;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.OS2WindowsMetricsTable;
import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.OpenTypeFont;
import org.apache.fontbox.ttf.PostScriptTable;
import org.apache.fontbox.ttf.TrueTypeCollection;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts.FontName;

/**
 * An index of the font files in the directories added to it (TrueType outlines, also in OpenType
 * files and collections; CFF-based OpenType can't be embedded by PDFBox and is left out). Faces
 * are grouped into families of up to four styles by their family name.
 */
public class FontManager {

	public enum FontType {
		SANS, SERIF, MONO, SCRIPT, OTHER;

		public static FontType forName(String name, FontType def) {
			for (FontType t : values()) {
				if (t.name().equalsIgnoreCase(name)) {
					return t;
				}
			}
			return def;
		}

		@Override
		public String toString() {
			return name().toLowerCase(Locale.ROOT);
		}
	}

	public static class FontInfo {
		private final String name;
		private final String family;
		private final String style;
		private final File file;
		private final int slot; // macStyle bits: 1 bold, 2 italic
		private final FontType type;

		FontInfo(TrueTypeFont ttf, File file) throws IOException {
			this.file = file;
			name = ttf.getName();
			family = ttf.getNaming().getFontFamily();
			style = ttf.getNaming().getFontSubFamily();
			slot = ttf.getHeader().getMacStyle() & 3;
			type = typeOf(ttf, family);
		}

		public String getName() {
			return name;
		}

		public String getFamily() {
			return family;
		}

		public String getStyle() {
			return style;
		}

		public File getFile() {
			return file;
		}
	}

	public static class FontFamilyInfo {
		private final String familyName;
		private final FontInfo[] faces = new FontInfo[4]; // by slot: regular, bold, italic, bold italic

		FontFamilyInfo(String familyName) {
			this.familyName = familyName;
		}

		public String getFamilyName() {
			return familyName;
		}

		/** The type of the regular face (or the nearest one). */
		public FontType getType() {
			return nearest(0).type;
		}

		public boolean hasRegular() {
			return faces[0] != null;
		}

		public boolean hasBold() {
			return faces[1] != null;
		}

		public boolean hasItalic() {
			return faces[2] != null;
		}

		public boolean hasBoldItalic() {
			return faces[3] != null;
		}

		public PDFont loadFont(PDDocument doc, boolean bold, boolean italic) throws IOException {
			FontInfo face = nearest((bold ? 1 : 0) + (italic ? 2 : 0));
			return load(doc, face.file, face.name);
		}

		// The wanted face, else one of the same weight, else of the same slant, else the other.
		FontInfo nearest(int slot) {
			for (int s : new int[] { slot, slot ^ 2, slot ^ 1, slot ^ 3 }) {
				if (faces[s] != null) {
					return faces[s];
				}
			}
			return null;
		}
	}

	private final List<FontInfo> fonts = new ArrayList<>();
	private final Map<String, FontFamilyInfo> families = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	/** Indexes the font files directly in dir. */
	public void addFontFilesDir(File dir) {
		addFiles(fontFiles(dir, false));
	}

	/** Indexes the font files in dir and all its subdirectories. */
	public void addFontsDir(File dir) {
		addFiles(fontFiles(dir, true));
	}

	private void addFiles(List<File> files) {
		for (File file : files) {
			List<Closeable> open = new ArrayList<>();
			try {
				for (TrueTypeFont ttf : readFaces(file, open)) {
					FontInfo info = new FontInfo(ttf, file);
					if (info.name == null || info.family == null) {
						continue;
					}
					fonts.add(info);
					FontFamilyInfo fam = families.computeIfAbsent(info.family, FontFamilyInfo::new);
					if (fam.faces[info.slot] == null) {
						fam.faces[info.slot] = info;
					}
				}
			} catch (IOException | RuntimeException e) {
				// not a readable font file: left out
			} finally {
				IOUtils.closeQuietly(open);
			}
		}
	}

	/** A face by its PostScript name, ignoring case. */
	public FontInfo getFontInfo(String name) {
		for (FontInfo f : fonts) {
			if (f.name.equalsIgnoreCase(name)) {
				return f;
			}
		}
		return null;
	}

	public FontFamilyInfo getFontFamilyInfo(String family) {
		return families.get(family);
	}

	/**
	 * The first family (by name) of the type whose regular face has a glyph for every character of
	 * text (null text: any). With anyType, a family of another type serves when none of the type does.
	 */
	public FontFamilyInfo getSupportedFontFamilyInfo(FontType type, String text, boolean anyType) {
		for (int pass = 0; pass < (anyType ? 2 : 1); pass++) {
			for (FontFamilyInfo f : families.values()) {
				if ((f.getType() == type) == (pass == 0) && covers(f.nearest(0), text)) {
					return f;
				}
			}
		}
		return null;
	}

	/** Any family of the first type, else of the second. */
	public FontFamilyInfo getOneFontFamilyInfo(FontType type, FontType otherType) {
		for (FontType t : new FontType[] { type, otherType }) {
			for (FontFamilyInfo f : families.values()) {
				if (f.getType() == t) {
					return f;
				}
			}
		}
		return null;
	}

	/** All faces in the order found, or sorted by name. */
	public List<FontInfo> getAllFontInfos(boolean sorted) {
		List<FontInfo> list = new ArrayList<>(fonts);
		if (sorted) {
			list.sort(Comparator.comparing(FontInfo::getName, String.CASE_INSENSITIVE_ORDER));
		}
		return list;
	}

	public List<FontFamilyInfo> getAllFontFamilyInfos() {
		return new ArrayList<>(families.values());
	}

	private static boolean covers(FontInfo face, String text) {
		if (text == null) {
			return true;
		}
		List<Closeable> open = new ArrayList<>();
		try {
			for (TrueTypeFont ttf : readFaces(face.file, open)) {
				if (face.name.equals(ttf.getName())) {
					CmapLookup cmap = ttf.getUnicodeCmapLookup();
					return text.codePoints().allMatch(c -> Character.isWhitespace(c) || cmap.getGlyphId(c) > 0);
				}
			}
		} catch (IOException | RuntimeException e) {
			// unreadable now: covers nothing
		} finally {
			IOUtils.closeQuietly(open);
		}
		return false;
	}

	private static FontType typeOf(TrueTypeFont ttf, String family) throws IOException {
		OS2WindowsMetricsTable os2 = ttf.getOS2Windows();
		PostScriptTable post = ttf.getPostScript();
		// PANOSE: [0] kind (2 text, 3 script), [1] serif style (2..10 serif, 11.. sans), [3] proportion (9 mono)
		byte[] p = os2 != null && os2.getPanose() != null ? os2.getPanose() : new byte[10];
		if (post != null && post.getIsFixedPitch() != 0 || p[0] == 2 && p[3] == 9) {
			return FontType.MONO;
		}
		if (p[0] == 3) {
			return FontType.SCRIPT;
		}
		if (p[0] == 2 && p[1] >= 2) {
			return p[1] >= 11 ? FontType.SANS : FontType.SERIF;
		}
		// Fonts that leave PANOSE empty: their name tells.
		String n = family == null ? "" : family.toLowerCase(Locale.ROOT);
		return n.contains("mono") ? FontType.MONO : n.contains("sans") ? FontType.SANS
				: n.contains("serif") ? FontType.SERIF : FontType.OTHER;
	}

	/** The first face of the file, embedded as a subset. */
	public static PDFont loadFont(PDDocument doc, File file) throws IOException {
		return load(doc, file, null);
	}

	// The face named (or the first), read into memory so that it lives as long as the document.
	private static PDFont load(PDDocument doc, File file, String name) throws IOException {
		TrueTypeFont face = pickFace(readFaces(file, null), name);
		if (face == null) {
			throw new IOException("No embeddable font in " + file);
		}
		return PDType0Font.load(doc, face, true);
	}

	/** The face named, else the first, else null. */
	public static TrueTypeFont pickFace(List<TrueTypeFont> faces, String name) throws IOException {
		for (TrueTypeFont f : faces) {
			if (f.getName() != null && f.getName().equalsIgnoreCase(name)) {
				return f;
			}
		}
		return faces.isEmpty() ? null : faces.get(0);
	}

	/**
	 * The faces PDFBox can embed (TrueType outlines) of a font file; a collection gives several.
	 * With open, they read from the file, and what to close goes into open; without, the file is
	 * read into memory.
	 */
	public static List<TrueTypeFont> readFaces(File file, List<Closeable> open) throws IOException {
		List<TrueTypeFont> faces = new ArrayList<>();
		String n = file.getName().toLowerCase(Locale.ROOT);
		if (n.endsWith(".ttc") || n.endsWith(".otc")) {
			TrueTypeCollection ttc;
			if (open != null) {
				ttc = new TrueTypeCollection(file);
				open.add(ttc);
			} else {
				try (InputStream in = new FileInputStream(file)) {
					ttc = new TrueTypeCollection(in);
				}
			}
			ttc.processAllFonts(faces::add);
		} else {
			TrueTypeFont ttf = new OTFParser().parse(open != null ? new RandomAccessReadBufferedFile(file)
					: new RandomAccessReadBuffer(Files.readAllBytes(file.toPath())));
			if (open != null) {
				open.add(ttf);
			}
			faces.add(ttf);
		}
		faces.removeIf(f -> f instanceof OpenTypeFont o && o.isPostScript());
		return faces;
	}

	/** The font files in dir, sorted, and with tree those of its subdirectories. */
	public static List<File> fontFiles(File dir, boolean tree) {
		List<File> out = new ArrayList<>();
		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				if (f.isDirectory()) {
					if (tree) {
						out.addAll(fontFiles(f, true));
					}
				} else if (f.getName().toLowerCase(Locale.ROOT).matches(".*\\.(ttf|otf|ttc|otc)")) {
					out.add(f);
				}
			}
		}
		return out;
	}

	/** A standard 14 font by name (or one of PDFBox's aliases such as Arial), else null. */
	public static PDFont getStdFont(String name) {
		return Standard14Fonts.containsName(name) ? new PDType1Font(Standard14Fonts.getMappedFontName(name)) : null;
	}

	public static PDFont getDefaultStdFont(boolean bold, boolean italic) {
		FontName[] names = { FontName.HELVETICA, FontName.HELVETICA_BOLD, FontName.HELVETICA_OBLIQUE, FontName.HELVETICA_BOLD_OBLIQUE };
		return new PDType1Font(names[(bold ? 1 : 0) + (italic ? 2 : 0)]);
	}
}
