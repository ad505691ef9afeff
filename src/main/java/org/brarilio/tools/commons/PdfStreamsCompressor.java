/*
 * Walks the document's object graph depth-first from the trailer and rewrites each stream it
 * reaches that has no Filter entry with Flate compression. An explicit stack takes the place of
 * recursion, and an identity set keeps each object from being handled twice, so shared objects are
 * compressed once and reference cycles end.
 */
package org.brarilio.tools.commons;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;

public class PdfStreamsCompressor {

	/** Flate-compresses every stream reachable from the trailer that has no filter. */
	public static void compress(PDDocument doc) throws IOException {
		// Identity, not equals, decides what counts as seen, so two distinct objects that compare
		// equal are both visited.
		Set<COSBase> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		Deque<COSBase> todo = new ArrayDeque<>();
		todo.push(doc.getDocument().getTrailer());
		while (!todo.isEmpty()) {
			COSBase o = todo.pop();
			// References are resolved before the seen check, so an object reached through several
			// references is processed once; one that resolves to null is skipped.
			if (o instanceof COSObject ref)
				o = ref.getObject();
			if (o == null || !seen.add(o))
				continue;
			if (o instanceof COSArray array)
				array.forEach(todo::push);
			else if (o instanceof COSDictionary dict) {
				dict.getValues().forEach(todo::push);
				// Streams that already have a Filter are left untouched, whatever that filter is.
				if (dict instanceof COSStream stream && !stream.containsKey(COSName.FILTER))
					deflate(stream);
			}
		}
	}

	private static void deflate(COSStream stream) throws IOException {
		byte[] data;
		// With no Filter the raw bytes are the content itself; they are read in full before the
		// output stream is opened, because opening it replaces the stream's data.
		try (InputStream in = stream.createRawInputStream()) {
			data = in.readAllBytes();
		}
		try (OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE)) {
			out.write(data);
		}
	}
}
