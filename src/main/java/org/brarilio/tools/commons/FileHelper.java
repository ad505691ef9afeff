/*
 * Ends the program when a file is missing, and matches file name endings without regard to case.
 */
package org.brarilio.tools.commons;

import java.io.File;

public class FileHelper {

	public static void ensureFileExistsExitIfNot(File file) {
		if (!file.exists()) {
			System.err.println("File does not exist: " + file);
			System.exit(-1);
		}
	}

	public static boolean hasSuffix(File file, String suffix) {
		return file != null && file.getName().toLowerCase().endsWith(suffix.toLowerCase());
	}
}
