package org.brarilio.tools.commons.einvoice;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** A file carried inside the invoice data. */
public class BinaryObject {

	private final byte[] data;

	BinaryObject(byte[] data) {
		this.data = data;
	}

	public void saveTo(File file) throws IOException {
		Files.write(file.toPath(), data);
	}
}
