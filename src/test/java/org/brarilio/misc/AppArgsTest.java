/*
 * Checks AppArgs parsing. "-name=value" and a bare "-flag" become named elements, and only the
 * first "=" splits, so "-x=a=b" holds "a=b". Other words are positional and come back from
 * getAll(null) in order. Names that are absent give elements whose value is null or the supplied
 * default.
 */
package org.brarilio.misc;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

public class AppArgsTest {

	@Test
	public void namedPositionalAndDefaults() {
		AppArgs args = new AppArgs(new String[] { "-dpi=300", "in.pdf", "-deskew", "-x=a=b", "out" });
		assertEquals(300, args.get("dpi").getValueInt(150));
		// "-deskew" given without a value reads as true.
		assertTrue(args.get("deskew").getValueBool());
		assertEquals("a=b", args.get("x").getValue());
		List<AppArgs.Element> files = args.getAll(null);
		assertEquals(2, files.size());
		assertEquals("in.pdf", files.get(0).getValue());
		assertEquals("out", files.get(1).getValue());

		assertNull(args.get("missing").getValue());
		assertEquals("jpg", args.get("missing").getValue("jpg"));
		assertEquals(15.0, args.get("maxSkewAngle").setDefaultValue(15).getValueDouble());
		assertFalse(args.get("removeBackground").setDefaultValue(false).getValueBool());
		// setDefaultValue does not override a value given on the command line, so dpi stays 300
		// rather than 15.
		assertEquals(300.0, args.get("dpi").setDefaultValue(15).getValueDouble());
	}
}
