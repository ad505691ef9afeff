package org.brarilio.tools.commons.text;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.OS2WindowsMetricsTable;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.brarilio.tools.commons.FontManager;

/**
 * A primary font and fonts to fall back to: a character the primary font lacks is drawn with the
 * first added font that has it, preferring a regular face and, with a language set, a font made
 * for it. The added fonts' files are searched only when a character is missing; the faces in use
 * stay open until close().
 */
public class FontFallback implements AutoCloseable {

	/** A piece of text drawn with one font. */
	public record Run(StampFont font, String text) {
	}

	private StampFont primary;
	private final Set<File> files = new LinkedHashSet<>();
	private final List<Closeable> open = new ArrayList<>();
	private final Map<Integer, StampFont> found = new HashMap<>(); // null: no added font has it
	private Set<String> langTokens;

	public FontFallback() {
	}

	public FontFallback(StampFont primary) {
		this.primary = primary;
	}

	public void setPrimary(StampFont primary) {
		this.primary = primary;
	}

	public StampFont getPrimary() {
		return primary;
	}

	/** The face of a font file (name picks one of a collection), or null when it can't be opened. */
	public StampFont openFace(File file, String name) {
		List<Closeable> faceOpen = new ArrayList<>();
		try {
			TrueTypeFont face = FontManager.pickFace(FontManager.readFaces(file, faceOpen), name);
			if (face != null) {
				open.addAll(faceOpen);
				return StampFont.of(face);
			}
		} catch (IOException | RuntimeException e) {
			// can't be opened: null
		}
		IOUtils.closeQuietly(faceOpen);
		return null;
	}

	public void addSystemFonts() {
		addSystemFonts(systemFontDirs());
	}

	/** Adds the font files in the dirs and their subdirectories. */
	public void addSystemFonts(List<File> dirs) {
		for (File dir : dirs) {
			files.addAll(FontManager.fontFiles(dir, true));
		}
		found.values().removeIf(f -> f == null);
	}

	/** The usual font folders of Windows, macOS and Linux that exist here. */
	public static List<File> systemFontDirs() {
		String home = System.getProperty("user.home");
		List<File> dirs = new ArrayList<>();
		for (String d : new String[] { System.getenv("WINDIR") + "/Fonts", System.getenv("LOCALAPPDATA") + "/Microsoft/Windows/Fonts",
				"/Library/Fonts", "/System/Library/Fonts", home + "/Library/Fonts",
				"/usr/share/fonts", "/usr/local/share/fonts", home + "/.fonts", home + "/.local/share/fonts" }) {
			File f = new File(d);
			if (f.isDirectory()) {
				dirs.add(f);
			}
		}
		return dirs;
	}

	/**
	 * Fonts whose family name holds the language's code, English name or usual region tag (JP, KR,
	 * SC, TC) are preferred.
	 */
	public void setLanguage(Locale lang) {
		String l = lang.getLanguage().toUpperCase(Locale.ROOT);
		langTokens = new HashSet<>(Arrays.asList(l, lang.getDisplayLanguage(Locale.ENGLISH).toUpperCase(Locale.ROOT)));
		if (!lang.getCountry().isEmpty()) {
			langTokens.add(lang.getCountry());
		}
		boolean hant = lang.getScript().equals("Hant") || lang.getCountry().matches("TW|HK|MO");
		langTokens.add(switch (l) {
			case "JA" -> "JP";
			case "KO" -> "KR";
			case "ZH" -> hant ? "TC" : "SC";
			default -> l;
		});
		found.clear();
	}

	/** The text in runs of one font each; characters no font has are left out. */
	public List<Run> runs(String text) {
		Set<Integer> missing = new HashSet<>();
		text.codePoints().filter(c -> !inPrimary(c) && !found.containsKey(c)).forEach(missing::add);
		if (!missing.isEmpty()) {
			search(missing);
		}
		List<Run> runs = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		StampFont cur = null;
		for (int c : text.codePoints().toArray()) {
			StampFont f = inPrimary(c) ? primary : found.get(c);
			if (f == null) {
				continue;
			}
			if (f != cur && sb.length() > 0) {
				runs.add(new Run(cur, sb.toString()));
				sb.setLength(0);
			}
			cur = f;
			sb.appendCodePoint(c);
		}
		if (sb.length() > 0) {
			runs.add(new Run(cur, sb.toString()));
		}
		return runs;
	}

	private boolean inPrimary(int c) {
		return primary != null && primary.has(c);
	}

	// One pass over the added files; a file stays open when one of its faces is chosen.
	private void search(Set<Integer> missing) {
		Map<Integer, Integer> rank = new HashMap<>();
		for (File file : files) {
			List<Closeable> fileOpen = new ArrayList<>();
			boolean used = false;
			try {
				for (TrueTypeFont face : FontManager.readFaces(file, fileOpen)) {
					int r = rank(face);
					CmapLookup cmap = face.getUnicodeCmapLookup();
					StampFont sf = null;
					for (int c : missing) {
						if (r > rank.getOrDefault(c, -1) && cmap.getGlyphId(c) > 0) {
							sf = sf != null ? sf : StampFont.of(face);
							found.put(c, sf);
							rank.put(c, r);
							used = true;
						}
					}
				}
			} catch (IOException | RuntimeException e) {
				// unreadable file: skipped
			}
			if (used) {
				open.addAll(fileOpen);
			} else {
				IOUtils.closeQuietly(fileOpen);
			}
		}
		missing.forEach(c -> found.putIfAbsent(c, null));
	}

	// 2 for a font made for the language, 1 for a regular face of normal weight
	private int rank(TrueTypeFont face) throws IOException {
		OS2WindowsMetricsTable os2 = face.getOS2Windows();
		int r = (face.getHeader().getMacStyle() & 3) == 0 && (os2 == null || os2.getWeightClass() / 100 == 4) ? 1 : 0;
		String family = face.getNaming() != null ? face.getNaming().getFontFamily() : null;
		if (langTokens != null && family != null
				&& Arrays.stream(family.toUpperCase(Locale.ROOT).split("[^A-Z]+")).anyMatch(langTokens::contains)) {
			r += 2;
		}
		return r;
	}

	@Override
	public void close() {
		IOUtils.closeQuietly(open);
	}
}
