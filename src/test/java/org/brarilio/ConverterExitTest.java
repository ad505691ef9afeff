package org.brarilio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ConverterExitTest {

	@TempDir
	File dir;

	/** The exit code, a space and what the child printed. */
	String run(String stdin, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), Converter.class.getName()));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		p.getOutputStream().write(stdin.getBytes());
		p.getOutputStream().close();
		String out = new String(p.getInputStream().readAllBytes());
		return p.waitFor() + " " + out;
	}

	@Test
	public void errorExits() throws Exception {
		String out = new File(dir, "o.pdf").getPath();
		assertTrue(run("wrong", "-unlock", ConverterTest.locked(dir), out).startsWith("4 "));
		assertTrue(run("", ConverterTest.TB, ConverterTest.epub(dir, true), out).startsWith("5 "));
		File eml = new File(dir, "x.eml");
		Files.writeString(eml.toPath(), "no mail\n");
		assertTrue(run("", ConverterTest.TB, eml.getPath(), out).startsWith("6 "));
		assertTrue(run("", new File(dir, "none.pdf").getPath(), out).matches("(?s)255 .*Input file not found.*"));
		String r = run("", ConverterTest.epub(dir, false), out);
		assertTrue(r.startsWith("255 ") && r.contains("Path to toolbox needs to be specified"), r);
		assertFalse(new File(out).exists());
	}
}
