/*
 * Loads every font file in the DejaVu directory and checks that a family is chosen by its type
 * (serif, mono) and by whether its faces cover the requested characters.
 */
package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.*;

import org.brarilio.TestPdfs;
import org.brarilio.tools.commons.FontManager.FontType;
import org.junit.jupiter.api.Test;

class FontManagerTest {

	@Test
	void picksFamilyByTypeAndCoverage() {
		FontManager fm = new FontManager();
		// Uses the parent directory of DEJAVU_SANS, so the test needs those system fonts
		// installed.
		fm.addFontFilesDir(TestPdfs.DEJAVU_SANS.getParentFile());
		assertEquals("DejaVu Serif", fm.getSupportedFontFamilyInfo(FontType.SERIF, "ab", false).getFamilyName());
		assertEquals("DejaVu Sans Mono", fm.getSupportedFontFamilyInfo(FontType.MONO, "ab", false).getFamilyName());
		// no serif face has Hebrew: none, or with the boolean one of another type
		assertNull(fm.getSupportedFontFamilyInfo(FontType.SERIF, "\u05d0", false));
		assertEquals("DejaVu Sans", fm.getSupportedFontFamilyInfo(FontType.SERIF, "\u05d0", true).getFamilyName());
	}
}
