/*
 * Runs Converter's main for several failing inputs and checks the number each run's output begins
 * with. The inputs are a wrong unlock password on stdin, an EPUB carrying encryption.xml, an .eml
 * with no mail structure, a missing input, and an EPUB given without the toolbox option. The
 * inputs come from ConverterTest's fixture builders.
 */
package org.brarilio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ConverterExitTest {

	@TempDir
	File dir;

	String run(String stdin, String... args) throws Exception {
		return TestPdfs.runMain(Converter.class, stdin, args);
	}

	@Test
	public void errorExits() throws Exception {
		String out = new File(dir, "o.pdf").getPath();
		// Stdin supplies "wrong", while locked() protects the file with the user password "user".
		assertTrue(run("wrong", "-unlock", ConverterTest.locked(dir), out).startsWith("4 "));
		assertTrue(run("", ConverterTest.TB, ConverterTest.epub(dir, true), out).startsWith("5 "));
		File eml = new File(dir, "x.eml");
		Files.writeString(eml.toPath(), "no mail\n");
		assertTrue(run("", ConverterTest.TB, eml.getPath(), out).startsWith("6 "));
		assertTrue(run("", new File(dir, "none.pdf").getPath(), out).matches("(?s)255 .*Input file not found.*"));
		String r = run("", ConverterTest.epub(dir, false), out);
		assertTrue(r.startsWith("255 ") && r.contains("Path to toolbox needs to be specified"), r);
		// Every run above targets the same o.pdf, so it must not exist after all of them.
		assertFalse(new File(out).exists());
	}
}
