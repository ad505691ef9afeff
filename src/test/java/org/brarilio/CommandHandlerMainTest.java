/*
 * Runs CommandHandler's main in-process through TestPdfs.runMain and feeds it a JSON command,
 * either on stdin (the argument "-") or as a file path. It checks the printed text and, when the
 * command succeeds, the PDF it wrote. A result starting with "0 " is read as success; failures
 * must not start that way.
 */
package org.brarilio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CommandHandlerMainTest {

	@TempDir
	Path dir;

	/**
	 * Passes exactly one argument plus the given stdin text, which is what each of the three cases
	 * below needs.
	 */
	private static String main(String arg, String stdin) throws Exception {
		return TestPdfs.runMain(CommandHandler.class, stdin, arg);
	}

	@Test
	public void stdinUnknownActionAndMissingFile() throws Exception {
		File in = TestPdfs.textPdf(dir.toFile(), "in.pdf", 3), out = dir.resolve("out.pdf").toFile();
		// Removing pages "1-2" from the three-page input must leave one page in out.pdf, as the
		// check below confirms.
		String r = main("-", "{\"action\":\"removePdfPages\",\"inputFile\":\"" + in + "\",\"outputFile\":\"" + out + "\",\"pages\":\"1-2\"}");
		assertTrue(r.startsWith("0 ") && r.contains("Done"), r);
		try (PDDocument doc = Loader.loadPDF(out)) {
			assertEquals(1, doc.getNumberOfPages());
		}

		// An unknown action must fail with its own message and must not also print the success
		// text.
		r = main("-", "{\"action\":\"noSuchAction\"}");
		assertFalse(r.startsWith("0 "), r);
		assertTrue(r.contains("Command handler not found") && !r.contains("Done"), r);

		// The path is resolved inside the temp directory but never created, so the message must
		// name exactly this path.
		File missing = dir.resolve("missing.json").toFile();
		r = main(missing.getPath(), "");
		assertFalse(r.startsWith("0 "), r);
		assertTrue(r.contains("File does not exist: " + missing), r);
	}
}
