package org.brarilio.tools.commons.text;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.brarilio.TestPdfs;
import org.brarilio.tools.commons.FontManager;
import org.junit.jupiter.api.Test;

class FontFallbackTest {

	@Test
	void lackingCharacterComesFromFallback() {
		StampFont primary = StampFont.of(FontManager.getDefaultStdFont(false, false));
		try (FontFallback fonts = new FontFallback(primary)) {
			fonts.addSystemFonts(List.of(TestPdfs.DEJAVU_SANS.getParentFile()));
			List<FontFallback.Run> runs = fonts.runs("a\u05d0");
			assertSame(primary, runs.get(0).font());
			// has takes a code point, here the Hebrew letter's 0x5d0.
			assertTrue(runs.get(1).font() != primary && runs.get(1).font().has(0x5d0));
		}
	}
}
